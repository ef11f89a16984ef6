/*
 * Keeps per-item read, read-later and tag state for news items in an ORMLite-backed table of
 * ItemMetadata rows, through one shared instance. Most lookups and writes match rows on the
 * current locale's language code, while a few methods span every locale. Two in-memory maps, keyed
 * by cluster id and by item id, each hold a {read, readLater} pair; generateMap builds them lazily
 * from all rows, and addReadItem then patches them. Other writes leave the maps unchanged.
 * Read-later queries fetch only id columns and, for full items, resolve each id through
 * RelatedItemDBAdapter.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemMetaDataDbAdapter {
	/**
	 * Shared by every instance; each constructor call replaces it.
	 */
	private static OrmDatabaseHelper helper;
	/**
	 * Application context used for RelatedItemDBAdapter lookups; only getInstance sets it.
	 */
	private static Context context;
	private static ItemMetaDataDbAdapter instance;
	/**
	 * Cluster id to {read, readLater}; null until generateMap first builds it.
	 */
	private HashMap<Long,boolean[]> readClusterMap;
	private HashMap<Long, boolean[]> readItemsMap;
	/**
	 * Item id to active tag name, rebuilt on every getVotedTags call.
	 */
	private LongSparseArray<String> votedTags;

	/**
	 * Creates the single instance lazily, without synchronization; once it exists, the context
	 * argument is ignored.
	 */
	public static ItemMetaDataDbAdapter getInstance(Context context) {
		if(instance == null){
			ItemMetaDataDbAdapter.context = context.getApplicationContext();
			instance = new ItemMetaDataDbAdapter(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Direct construction swaps the static helper for all instances but leaves the static context
	 * unset.
	 */
	public ItemMetaDataDbAdapter(Context context) {
		helper = new OrmDatabaseHelper(context);
	}

	private OrmDatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * Upserts the row matching cluster id, item id and current locale. An existing row gets only
	 * one flag copied: readLater when isFromReadLater is true, read otherwise. When no row exists,
	 * the passed object is stored whole.
	 */
	public void addReadItem(ItemMetadata itemMetadata, boolean isFromReadLater) {

		try {
			List<ItemMetadata> metadata = getReadItemByClusterAndItemId(itemMetadata.getClusterID(), itemMetadata.getItemId());

			if(metadata != null && !metadata.isEmpty())
			{
				if(isFromReadLater)
				{
					metadata.get(0).setReadLater(itemMetadata.isReadLater());
				}
				else
				{
					metadata.get(0).setRead(itemMetadata.isRead());
				}
				updateMetadata(metadata.get(0));
			}
			else
				getHelper().getItemMetadataDao().create(itemMetadata);
		}catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

        // Runs even when the database write failed. Missing maps are first built from all rows,
        // and the puts below then overwrite whatever the build loaded for these keys.
        if(readItemsMap == null || readClusterMap == null)
            generateMap();

        // Cluster id 0 is skipped here, though generateMap does record it. Both cached flags come
        // from the passed object, not from the merged stored row.
        if(itemMetadata.clusterID != 0)
            readClusterMap.put(itemMetadata.getClusterID(), new boolean[]{itemMetadata.isRead(),itemMetadata.isReadLater()});

        readItemsMap.put(itemMetadata.getItemId(), new boolean[]{itemMetadata.isRead(), itemMetadata.isReadLater()});

	}

	/**
	 * Sets the active tag on the first row for this item in the current locale, or clears it for a
	 * null tag. When no such row exists, a new row is created holding only the item id, tag and
	 * locale.
	 */
	public void setTag(Tag tag, long itemId) {
		try {
			List<ItemMetadata> metadataList = getReadItemByItemId(itemId);

			LogUtils.LOGI("TagsManager","Setting - " + tag + " for itemId = " + itemId);

			if(metadataList != null && !metadataList.isEmpty())
			{
				ItemMetadata metadata = metadataList.get(0);
				metadata.setActiveTag(tag != null ? tag.getName() : null);
				updateMetadata(metadata);
			}
			else
			{
				ItemMetadata metadata = new ItemMetadata();
				metadata.itemId = itemId;
				metadata.activeTag = tag != null ? tag.getName() : null;
				metadata.locale = getCurrentLocale();
				getHelper().getItemMetadataDao().create(metadata);
			}

		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches item id and current locale; returns null, not an empty list, when the query throws.
	 */
	public List<ItemMetadata> getReadItemByItemId(long itemId)
	{
		List<ItemMetadata> mReadNews = null;

		try {
			Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
			QueryBuilder<ItemMetadata, Integer> queryBuilder = readNewsDao.queryBuilder();

			Where<ItemMetadata, Integer> where = queryBuilder.where();
			where.eq("itemId", itemId).and().eq("locale", getCurrentLocale());

			PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
			mReadNews = readNewsDao.query(preparedQuery);

		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mReadNews;
	}

	/**
	 * Changes isReadLater on every row of the cluster, in all locales.
	 */
	private void updateReadLaterWithClusterId(long clusterId, boolean readLater)
	{
		UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();

		Where<ItemMetadata, Integer> where = updateBuilder.where();
		try {
			where.eq("clusterID", clusterId);

			updateBuilder.updateColumnValue("isReadLater", readLater);

			getHelper().getItemMetadataDao().update(updateBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}



	}

	public void updateMetadata(ItemMetadata metadata) {

		try {
			getHelper().getItemMetadataDao().update(metadata);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * All three conditions must match. Several rows can still match, and callers here use only the
	 * first.
	 */
	public List<ItemMetadata> getReadItemByClusterAndItemId(long clusterId, long itemId)
	{
		List<ItemMetadata> mReadNews = null;

		try {
			Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
			QueryBuilder<ItemMetadata, Integer> queryBuilder = readNewsDao.queryBuilder();

			Where<ItemMetadata, Integer> where = queryBuilder.where();
			where.eq("clusterID", clusterId).and().eq("itemId", itemId).and()
					.eq("locale", getCurrentLocale());

			PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
			mReadNews = readNewsDao.query(preparedQuery);

		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mReadNews;
	}

	/**
	 * No locale filter, so rows of every locale for the cluster come back; null on failure.
	 */
	public List<ItemMetadata> getReadItemByCluster(long clusterId)
	{
		List<ItemMetadata> mReadNews = null;

		try {
			Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
			QueryBuilder<ItemMetadata, Integer> queryBuilder = readNewsDao.queryBuilder();

			Where<ItemMetadata, Integer> where = queryBuilder.where();
			where.eq("clusterID", clusterId);

			PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
			mReadNews = readNewsDao.query(preparedQuery);

		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mReadNews;
	}

	public void deleteReadItem(ItemMetadata itemMetadata) {

		try {
			getHelper().getItemMetadataDao().delete(itemMetadata);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Deletes only the cluster's read-later rows, across all locales; rows that are only read
	 * stay. The cached maps are not updated.
	 */
	public void deleteReadItemByClusterId(long clusterId) {

		try {
			DeleteBuilder<ItemMetadata, Integer> deleteBuilder = getHelper().getItemMetadataDao().deleteBuilder();

			Where<ItemMetadata, Integer> where = deleteBuilder.where();
			where.eq("clusterID", clusterId);
			where.and().eq("isReadLater", true);

			getHelper().getItemMetadataDao().delete(deleteBuilder.prepare());

		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the passed object's fields from its stored row.
	 */
	public void refreshReadItem(ItemMetadata mItemMetadata) {

		try {
			getHelper().getItemMetadataDao().refresh(mItemMetadata);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every row in every locale, or null if the query fails.
	 */
	public List<ItemMetadata> getAllReadNews() {

		List<ItemMetadata> mList = null;
		try {
			mList = getHelper().getItemMetadataDao().queryForAll();

		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mList;
	}

	/**
	 * Both maps are replaced before querying, so a failed query leaves them empty rather than
	 * stale. In each {read, readLater} value, index 0 is read and index 1 is readLater. When
	 * several rows share an id, for example the same item in two locales, the last row listed
	 * wins.
	 */
	public void generateMap()
	{
		readClusterMap = new HashMap<>();
		readItemsMap = new HashMap<>();
		List<ItemMetadata> allMetadata = getAllReadNews();

		if(allMetadata != null && !allMetadata.isEmpty())
		{
			for (ItemMetadata itemMetadata : allMetadata)
			{
				readClusterMap.put(itemMetadata.getClusterID(),new boolean[]{itemMetadata.isRead(),itemMetadata.isReadLater()});

				readItemsMap.put(itemMetadata.getItemId(), new boolean[]{itemMetadata.isRead(), itemMetadata.isReadLater()});
			}
		}

	}

	/**
	 * Returns the live map, so callers see later addReadItem changes, and any edits a caller makes
	 * alter the cache.
	 */
	public HashMap<Long,boolean[]> getReadClusterMap(){
		if(readClusterMap == null) {
			generateMap();
		}
		return readClusterMap;
	}

	public HashMap<Long, boolean[]> getReadItemMap(){
		if(readItemsMap == null)
		{
			generateMap();
		}
		return readItemsMap;
	}


	/**
	 * Only the itemId column is selected, so the other fields of the fetched rows keep default
	 * values. Each id is cast to int for the RelatedItemDBAdapter lookup. Ids with no stored item
	 * are dropped, so the result can be shorter than the id list.
	 */
	public List<RelatedItems> getReadLaterItems() {
		List<RelatedItems> mItems = new ArrayList<>();

		Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();

		try {
			QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
			queryBuilder.selectColumns("itemId");
			queryBuilder.where().eq("isReadLater", Boolean.TRUE).and()
					.eq("locale", getCurrentLocale());

			List<ItemMetadata> itemsIds = itemMetadataDao.query(queryBuilder.prepare());
			for (ItemMetadata metadata : itemsIds) {

				RelatedItems item = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int) metadata.itemId);

				if(item != null)
					mItems.add(item);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mItems;
	}

	/**
	 * Runs the same query as getReadLaterItems but returns the raw ids, one per matching row, with
	 * no lookups.
	 */
	public List<Long> getReadLaterItemsIds() {
		List<Long> mItems = new ArrayList<>();

		Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();

		try {
			QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
			queryBuilder.selectColumns("itemId");
			queryBuilder.where().eq("isReadLater", Boolean.TRUE).and()
					.eq("locale", getCurrentLocale());

			List<ItemMetadata> itemsIds = itemMetadataDao.query(queryBuilder.prepare());
			for (ItemMetadata metadata : itemsIds) {

				mItems.add(metadata.itemId);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mItems;
	}

	/**
	 * Returns the cluster ids of read-later rows in the current locale, the same rows as
	 * getReadLaterItemsIds.
	 */
	public List<Long> getAllReadClustersIds() {
		// Holds one entry per matching row, so repeated cluster ids are kept. The list stays empty
		// when the query throws.
		List<Long> mItems = new ArrayList<>();

		Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();

		try {
			QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
			queryBuilder.selectColumns("clusterID");
			queryBuilder.where().eq("isReadLater", Boolean.TRUE).and()
					.eq("locale", getCurrentLocale());

			List<ItemMetadata> itemsIds = itemMetadataDao.query(queryBuilder.prepare());
			for (ItemMetadata metadata : itemsIds) {

				mItems.add(metadata.clusterID);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mItems;
	}

	/**
	 * Never returns null: a null or empty language becomes the empty string. Queries therefore
	 * compare against a concrete value, and rows stored with an empty locale match only while the
	 * language stays empty.
	 */
	private String getCurrentLocale()
	{
		String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
		if(TextUtils.isEmpty(lang))
			lang = "";

		return lang;
	}

	/**
	 * No where clause, so every row is rewritten to the given locale, whatever its current one.
	 */
	public void initReadNewsLocale(String locale)
	{
		try {
			UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();

			updateBuilder.updateColumnValue("locale", locale);
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like getReadLaterItems but without the locale filter, so read-later items of every locale
	 * are returned.
	 */
	public List<RelatedItems> getAllReadLaterItems() {
		List<RelatedItems> mItems = new ArrayList<>();

		Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();

		try {
			QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
			queryBuilder.selectColumns("itemId");
			queryBuilder.where().eq("isReadLater", Boolean.TRUE);

			List<ItemMetadata> itemsIds = itemMetadataDao.query(queryBuilder.prepare());
			for (ItemMetadata metadata : itemsIds) {

				RelatedItems item = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int) metadata.itemId);

				if(item != null)
					mItems.add(item);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return mItems;
	}

	/**
	 * Scans all locales for rows that carry a tag. When one item has tags in several locales, the
	 * last row read wins. On failure the array comes back empty.
	 */
	public LongSparseArray<String> getVotedTags() {
		votedTags = new LongSparseArray<String>();
		try {
			Dao<ItemMetadata, Integer> metadataDao = getHelper().getItemMetadataDao();
			QueryBuilder<ItemMetadata, Integer> queryBuilder = metadataDao.queryBuilder();
			queryBuilder.where().isNotNull("activeTag");
			List<ItemMetadata> metadatas = metadataDao.query(queryBuilder.prepare());

			for (ItemMetadata metadata : metadatas) {
				votedTags.put(metadata.itemId, metadata.activeTag);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return votedTags;
	}

	/**
	 * First clears activeTag on every row through a bound null argument, then reapplies each tag
	 * by its own item id via setTag, which may create rows in the current locale. A null list only
	 * clears. If the clearing update throws, no tags are reapplied.
	 */
	public void setVotedTags(List<Tag> tags) {
		try {
			UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
			SelectArg arg = new SelectArg();
			arg.setValue(null);
			updateBuilder.updateColumnValue("activeTag",arg);
			updateBuilder.update();

			if(tags != null)
			{
				for (Tag tag : tags) {
					setTag(tag, tag.getItemId());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
