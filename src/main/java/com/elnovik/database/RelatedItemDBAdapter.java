/*
 * Stores and reads RelatedItems rows and their Images through an OrmDatabaseHelper held by a
 * lazily created singleton. Most methods catch ORMLite's SQLException, send it to Crashlytics and
 * then return null, an empty or partial list, or nothing, so callers must handle missing results.
 * storeRelatedItems ties the pieces together: it links each item to its cluster, copies the read
 * flag from the item metadata store, inserts the item and then one Images row per extra image
 * name.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides correct access to database for CRUD operations
 */
public class RelatedItemDBAdapter {

	private static OrmDatabaseHelper helper;
	private static RelatedItemDBAdapter instance;
	private static Context context;

	/**
	 * The first call builds the instance and records the application context; later calls return
	 * that instance and ignore their argument.
	 */
	public static RelatedItemDBAdapter getInstance(Context ctx) {
		if (instance == null) {
			instance = new RelatedItemDBAdapter(ctx.getApplicationContext());
			context = ctx.getApplicationContext();
		}
		return instance;
	}

	/**
	 * Each construction assigns a new OrmDatabaseHelper to the static field that every instance
	 * reads through getHelper.
	 */
	public RelatedItemDBAdapter(Context ctx) {
		helper = new OrmDatabaseHelper(ctx);
	}

	private OrmDatabaseHelper getHelper() {
		return helper;
	}

	public void addRelatedItem(RelatedItems relatedItem) {
		try {
			getHelper().getRelatedItemsDao().create(relatedItem);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	
	public void updateRelatedItem(RelatedItems relatedItem) {
		try {
			getHelper().getRelatedItemsDao().update(relatedItem);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Updates the related item record by the item object parameter
	 * 
	 * @param item
	 *            RelatedItems object to update
	 */
	public void updateWishItem(RelatedItems item) {

		try {
			getHelper().getRelatedItemsDao().update(item);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}


	/**
	 * Removes every row whose itemID, not the local primary key, appears in ids, using a single IN
	 * condition, and logs how many rows were deleted.
	 */
	public void deleteRelatedItemWhere(List<Long> ids) {
		try {
            Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao(); 
			DeleteBuilder<RelatedItems, Integer> deleteBuilder = relatedItemsDao.deleteBuilder();
			deleteBuilder.where().in("itemID", ids);
			int deletedItems = relatedItemsDao.delete(deleteBuilder.prepare());
			LogUtils.LOGI("Total items deleted", " " + deletedItems);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Gets relatedItems by internal DB id parameter
	 * 
	 * @param itemId
	 *            internal DB id
	 * @return RelatedItems object if provided 'itemId' is valid id otherwise,
	 *         returns null
	 */
	public RelatedItems getRelatedItemsWithId(int itemId) {

		RelatedItems relatedItem = null;

		try {
			relatedItem = getHelper().getRelatedItemsDao().queryForId(itemId);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		return relatedItem;
	}

	/**
	 * Gets relatedItems by server id parameter
	 * 
	 * @param itemId
	 *            server item id
	 * @return RelatedItems object if provided 'itemId' is valid id otherwise,
	 *         returns null
	 */

	public RelatedItems getRelatedItemsWithServerId(int itemId) {

		RelatedItems item = null;
		List<RelatedItems> items = null;
		Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
		QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();
		Where<RelatedItems, Integer> where = queryBuilder.where();

		try {
			where.eq("itemID", itemId);
			items = relatedItemsDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		if (items != null && items.size() > 0) {
			item = items.get(0);
		}
		return item;
	}

	/**
	 * Selects rows of the given cluster whose durationSeconds is above 0, with the two conditions
	 * joined by AND. When the query fails it returns null rather than an empty list.
	 */
	public List<RelatedItems> getVideosItems(String clusterId) {

		List<RelatedItems> relatedItems = null;
		Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
		QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();
		Where<RelatedItems, Integer> where = queryBuilder.where();

		try {
			where.eq("clusters_id", clusterId);
			where.and();
			where.gt("durationSeconds", "0");
			relatedItems = relatedItemsDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		return relatedItems;
	}

	/**
	 * Gets the item IDs of all stored related items
	 * 
	 * @return list of item IDs
	 */

	public List<Long> getExistingRelatedItemsIds() {
		List<Long> ids = new ArrayList<Long>();
		List<RelatedItems> relatedItems = new ArrayList<RelatedItems>();
		Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao(); 
		QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();
		// Only itemID is selected, so the returned objects serve just to collect the ids;
		// duplicate ids are kept.
		queryBuilder.selectColumns("itemID");
		try {
			relatedItems = relatedItemsDao.query(queryBuilder.prepare());
			for (RelatedItems relatedItem : relatedItems) {
				ids.add(relatedItem.getItemID());
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return ids;
	}
	
	public void addImages(Images image) {
		try {
			 getHelper().getImagesDao().create(image);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public void storeRelatedItems(List<RelatedItems> relatedItems, Clusters cluster) {
		int itemsSize = relatedItems.size();
		// The map is keyed by itemID, and element 0 of each array becomes the item's read flag. An
		// item missing from the map, such as id 42 with no metadata, is stored as unread.
		HashMap<Long, boolean[]> readItem = ItemMetaDataDbAdapter.getInstance(ElnoVikApplication.getInstance().getAppContext()).getReadItemMap();
		for (int j = 0; j < itemsSize; j++) {
			RelatedItems singleItem = relatedItems.get(j);
			singleItem.setClusters(cluster);
			if(readItem.containsKey(singleItem.getItemID())){
				singleItem.setSourceRead(readItem.get(singleItem.getItemID())[0]);
			} else {
				singleItem.setSourceRead(false);
			}
			// The item is inserted before its images, so each Images row points to an item that is
			// already stored.
			addRelatedItem(singleItem);
			storeImages(singleItem.getMoreImageNames(), singleItem);
		}			
	}

	public void storeImages(List<String> images, RelatedItems item) {
		if (images != null && !images.isEmpty()) {
			int imagesSize = images.size();
			for (int k = 0; k < imagesSize; k++) {
				String singleImage = images.get(k);
				Images image = new Images();
				image.setImage(singleImage);
				image.setRelatedItem(item);
				addImages(image);
			}
		}
	}

	/**
	 * Maps itemID to local id from the two selected columns. When two rows share an itemID, the
	 * later row wins. A query failure is only printed, not sent to Crashlytics, and yields an
	 * empty map.
	 */
	public Map<Long, Integer> getExistingIds() {
		Dao<RelatedItems, Integer> dao = getHelper().getRelatedItemsDao();
		List<RelatedItems> list = new ArrayList<>();
		try {
			list = dao.queryBuilder()
					.selectColumns("id", "itemID")
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Map<Long, Integer> ids = new HashMap<>();
		for (RelatedItems item : list) {
			ids.put(item.getItemID(), item.getId());
		}
		return ids;
	}
}
