/*
 * Persists and queries cluster records, with their related items and images, through ORMLite DAOs
 * taken from an OrmDatabaseHelper kept in a static field. getInstance hands out one shared
 * instance and stores the application context, which later calls use to reach TopicDBAdapter,
 * RelatedItemDBAdapter and ItemMetaDataDbAdapter. storeClusters upserts clusters and their related
 * items in one batch, then creates image rows for the newly created items in a second batch.
 * clearDatabase prunes clusters, items and images that are not kept for read-later. SQL errors are
 * caught and printed, some also sent to Crashlytics, so callers get null, an empty list, false or
 * nothing instead of an exception.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class ClusterDBAdapter {

    private static ClusterDBAdapter instance;

    /**
     * Static, so each call to the public constructor replaces the helper used by every instance.
     */
    private static OrmDatabaseHelper helper;

    /**
     * Assigned only inside getInstance; the calls that reach the other adapters pass this context
     * to them.
     */
    private static Context context;

    public ClusterDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    /**
     * Only the first call creates the instance and records the context; later calls ignore ctx and
     * return that same object.
     */
    public static ClusterDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            context = ctx.getApplicationContext();
            instance = new ClusterDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /* Use these methods for performing CRUD operation for Clusters */

    public void addCluster(Clusters cluster) {
        try {
            getHelper().getClustersDao().create(cluster);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().update(mClusters);
            LogUtils.LOGI("DB total items", mClusters.getId() + "has updated");
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Marks as read every row whose clusterID column matches, whereas updateCluster(Clusters)
     * writes one row chosen by its primary key id.
     */
    public void updateCluster(long clusterId) {
        try {
            UpdateBuilder<Clusters, Integer> updateBuilder = getHelper().getClustersDao().updateBuilder();
            updateBuilder.updateColumnValue("isClusterRead", true);
            updateBuilder.where().eq("clusterID", clusterId);
            getHelper().getClustersDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void deleteCluster(Clusters cluster) {
        try {
            getHelper().getClustersDao().delete(cluster);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes only rows that match both the topic and the clusterID. The topic is bound through a
     * SelectArg, so it is sent as a query parameter; its value is set after the where clause is
     * built and before prepare.
     */
    public void deleteClustersByTopic(long clusterId, String mSelectedTopic, int clusterRefId) {
        try {
            SelectArg topicArg = new SelectArg();

            DeleteBuilder<Clusters, Integer> deleteBuilder = getHelper().getClustersDao().deleteBuilder();
            Where<Clusters, Integer> where = deleteBuilder.where();
            where.eq("selectedTopicName", topicArg).and().eq("clusterID", clusterId);
            topicArg.setValue(mSelectedTopic);

            getHelper().getClustersDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the fields of the given object from its stored row, matched by its primary key.
     */
    public void refreshCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().refresh(mClusters);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /* Use these methods for getting the Clusters */

    public Clusters getClustersWithId(int clustersId) {
        // Looks up by primary key id, not by clusterID; returns null when no row exists or the
        // query fails.
        Clusters mClusters = null;
        try {
            mClusters = getHelper().getClustersDao().queryForId(clustersId);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mClusters;
    }

    /**
     * With isFromDelete, returns every cluster of the topic unfiltered, because mTopicNames stays
     * null and removeBlockedClusters then returns the list unchanged. Otherwise the query also
     * excludes rows whose topicName is blocked, and the final pass drops clusters filed under a
     * blocked topic. Example: blocked {"X"} and a cluster with topicName "Y" filed under "Z" and
     * "X": it passes the query but is removed by the final pass. Returns null if the query fails.
     */
    public List<Clusters> getAllClustersByTopic(String mSelectedTopic, boolean isFromDelete) {
        List<Clusters> clusters = null;
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> queryBuilder = clusterDao.queryBuilder();

        List<SelectArg> blockedArgs = new ArrayList<>();
        SelectArg topicsArgs = new SelectArg();
        topicsArgs.setValue(mSelectedTopic);

        Where<Clusters, Integer> where = queryBuilder.where();
        try {
            List<String> mTopicNames = null;
            if(isFromDelete) {
                // the deleted topic will not be blocked
                where.eq("selectedTopicName", topicsArgs);
            } else {

            // always query against the mSelectedTopicName
                mTopicNames = TopicDBAdapter.getInstance(context).getBlockedTopicName();
                for (String topicName : mTopicNames) {
                    blockedArgs.add(new SelectArg(topicName));
                }
                where.eq("selectedTopicName", topicsArgs).and().notIn("topicName", blockedArgs);
            }
            clusters = clusterDao.query(queryBuilder.prepare());
            // one final check to remove any cluster that is categorized under blocked topics
            // this is not covered in the db query
            clusters = removeBlockedClusters(clusters, mTopicNames);

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return clusters;
    }

    /**
     * Returns the rows whose clusterID is in ids, or an empty list if the query fails;
     * where.query() runs the built query directly.
     */
    public List<Clusters> getClustersByIds(List<Long> ids) {
        List<Clusters> clusters = new ArrayList<>();
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> queryBuilder = clusterDao.queryBuilder();
        Where<Clusters, Integer> where = queryBuilder.where();
        try {
            where.in("clusterID", ids);
            clusters = where.query();

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return clusters;
    }

    /**
     * Edits the given list in place through its iterator and returns that same list; the HashSet
     * copy makes each topic lookup constant time. Null or empty inputs skip the pass.
     */
    private static List<Clusters> removeBlockedClusters(List<Clusters> clusters, List<String> blockedTopics) {
        if (clusters != null && !clusters.isEmpty() && blockedTopics != null && !blockedTopics.isEmpty()) {
            HashSet<String> set = new HashSet<>(blockedTopics);
            ListIterator<Clusters> iter = clusters.listIterator();
            while (iter.hasNext()) {
                if (isClusterBlocked(iter.next(), set)) {
                    iter.remove();
                }
            }
        }
        return  clusters;
    }

    /**
     * True as soon as any FileUnder entry's get_1() value is in the set; false for an empty or
     * null set, or a cluster with no FileUnder entries.
     */
    public static boolean isClusterBlocked(Clusters cluster, Set<String> blockedTopics) {
        if (blockedTopics != null && !blockedTopics.isEmpty()) {
            List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
            if (filedUnder != null && !filedUnder.isEmpty()) {
                for (Clusters.FileUnder cur : filedUnder) {
                  if (blockedTopics.contains(cur.get_1()))
                      return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies no topic filtering: it fetches the rows whose clusterID is in the given strings,
     * then removes repeated clusterIDs, keeping the first. TreeSet.add returns false for a value
     * already present, so clusterIDs 5, 7, 5 become 5, 7.
     */
    public List<Clusters> getClustersByIdsWithBlockedTopics(List<String> strClusterIds) {
        List<Clusters> mClusters = new ArrayList<>();
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> queryBuilder = clusterDao.queryBuilder();
        Where<Clusters, Integer> where = queryBuilder.where();
        try {
            where.in("clusterID", strClusterIds);
            mClusters = clusterDao.query(queryBuilder.prepare());
            if (mClusters.size() > 0) {
                TreeSet<Long> existingIDs = new TreeSet<>();
                ListIterator<Clusters> iter = mClusters.listIterator();
                while (iter.hasNext()) {
                    // Removes duplicates
                    if (!existingIDs.add(iter.next().clusterID)) {
                        iter.remove();
                    }
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mClusters;
    }

    /**
     * Runs a COUNT query for the topic; on an error count stays 0, so the result is false.
     */
    public boolean isClustersAvailable(String mSelectedTopic) {
        long count = 0L;
        try {
            Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
            QueryBuilder<Clusters, Integer> queryBuilder = clusterDao.queryBuilder();
            queryBuilder.where().eq("selectedTopicName", mSelectedTopic);
            queryBuilder.setCountOf(true);
            count = clusterDao.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return count > 0;
    }


    /**
     * Loads clusterID→id and itemID→id maps up front, so each cluster or item already stored is
     * updated on its existing row and the rest are created. Related items take their parent
     * cluster and read flag first. Only the created items are collected for the second batch,
     * which adds their image rows.
     */
    public void storeClusters(final List<Clusters> clusters, String mSelectedTopic) {

        LogUtils.LOGI("TASK"," DB STORE");
        final List<RelatedItems> allRelatedItems = new ArrayList<>();

        final Map<Long,Integer> existingClusters = getExistingIds();
        //existing items
        final Map<Long,Integer> existingRelatedItems = RelatedItemDBAdapter.getInstance(context).getExistingIds();



        try {
        // Keyed by item id; only element [0] of each array is used below, as the item's sourceRead
        // flag.
        final HashMap<Long,boolean[] > readItem = ItemMetaDataDbAdapter.getInstance(ElnoVikApplication.getInstance().getAppContext())
                                                        .getReadItemMap();

            LogUtils.LOGI("TASK"," COUNT "+getHelper().getClustersDao().countOf());

        // An exception thrown inside the callable leaves callBatchTasks and lands in the outer
        // catch, so the image batch below is then skipped.
        getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // This will be executed in a single transaction.
                    for (Clusters cluster : clusters) {
                        if (existingClusters.containsKey(cluster.getClusterID())) {
                            int id = existingClusters.get(cluster.getClusterID());
                            // update matches by primary key, so the stored id must be copied onto
                            // the incoming object first or the write would not reach the existing
                            // row.
                            cluster.setId(id);
                            getHelper().getClustersDao().update(cluster);
                        } else {
                            getHelper().getClustersDao().create(cluster);
                        }



                        for (RelatedItems relatedItems : cluster.getRelatedItems()) {
                            // The cluster has already been created or updated above, so it carries
                            // an id for the item's foreign-key column.
                            relatedItems.setClusters(cluster);
                            if (readItem.containsKey(relatedItems.getItemID())) {
                                relatedItems.setSourceRead(readItem.get(relatedItems.getItemID())[0]);
                            } else {
                                relatedItems.setSourceRead(false);
                            }



                            //update if exists or then create and add to img list.
                            if (existingRelatedItems.containsKey(relatedItems.getItemID())) {
                                int id = existingRelatedItems.get(relatedItems.getItemID());
                                relatedItems.setId(id);
                                getHelper().getRelatedItemsDao().update(relatedItems);
                            } else {
                                getHelper().getRelatedItemsDao().create(relatedItems);
                                // Only created items are queued for images, so items that are only
                                // updated do not get their image rows added again.
                                allRelatedItems.add(relatedItems);
                            }
                        }
                    }
                    return null;
            }
        });

    // Runs after the first batch, when every queued item has been created and has an id to use as
    // the image's foreign key.
    getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            for (RelatedItems relatedItems: allRelatedItems) {
                List<String> images = relatedItems.getMoreImageNames();

                if (images != null) {
                    for (String img : images) {
                        Images image = new Images();
                        image.setImage(img);
                        image.setRelatedItem(relatedItems);

                        getHelper().getImagesDao().create(image);
                    }
                }

            }
            return null;
        }
    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Use these methods for refresh the Clusters */

    public void refreshClusters(List<Clusters> clusters, String mSelectedTopic)
    {
        storeClusters(clusters,mSelectedTopic);
    }

    /**
     * Collects the sibling items of clusters that own read-later items, and the clusters listed by
     * getAllReadClustersIds, before deleting anything. It then deletes clusters not marked
     * isReadLater, related items outside the kept clusters and read-later items, and images not
     * linked to either item list. Each step logs its deleted and remaining counts, and the total
     * time is logged at the end.
     */
    public void clearDatabase() {
        long start = System.currentTimeMillis();
        List<RelatedItems> readItems = ItemMetaDataDbAdapter.getInstance(context).getAllReadLaterItems();
        ArrayList<RelatedItems> allItems =  new ArrayList<RelatedItems>();
        for (RelatedItems ri : readItems) {
            Clusters clusters = ri.clusters;
            if (clusters != null) {
                List<RelatedItems> innerItems = clusters.getRelatedItems();
                if (innerItems != null) {
                    allItems.addAll(innerItems);
                }
            }
        }


        // Fetched before the deletes run, so the delete conditions below use these rows as they
        // were stored.
        List<Long> ids = ItemMetaDataDbAdapter.getInstance(context).getAllReadClustersIds();
        List<Clusters> clusters = getClustersByIds(ids);
        try {

            DeleteBuilder<Clusters, Integer> deleteBuilder = getHelper().getClustersDao().deleteBuilder();
            deleteBuilder.where().eq("isReadLater", false);
           int deletedCount =  getHelper().getClustersDao().delete(deleteBuilder.prepare());
            LogUtils.LOGI("TASK DB","Total clusters deleted "+deletedCount);
            LogUtils.LOGI("TASK DB","Total clusters left "+getHelper().getClustersDao().countOf());

            DeleteBuilder<RelatedItems, Integer> itemDeleteBuilder = getHelper().getRelatedItemsDao().deleteBuilder();
            itemDeleteBuilder.where().notIn("clusters_id",clusters).and().notIn("itemID", readItems);
            deletedCount = getHelper().getRelatedItemsDao().delete(itemDeleteBuilder.prepare());
            LogUtils.LOGI("TASK DB","Total items deleted "+deletedCount);
            LogUtils.LOGI("TASK DB","Total items left "+getHelper().getRelatedItemsDao().countOf());

            DeleteBuilder<Images, Integer> imagesDeleteBuilder = getHelper().getImagesDao().deleteBuilder();
            imagesDeleteBuilder.where().notIn("relatedItems_id",allItems).and().notIn("relatedItems_id", readItems);
            deletedCount = getHelper().getImagesDao().delete(imagesDeleteBuilder.prepare());
            LogUtils.LOGI("TASK DB","Total images deleted "+deletedCount);
            LogUtils.LOGI("TASK DB","Total images left "+getHelper().getImagesDao().countOf());


        } catch (SQLException e) {
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        LogUtils.LOGI("TASK DB","Total delete time "+(end-start));
    }

    /**
     * Delegates entirely to RelatedItemDBAdapter.storeRelatedItems with the same arguments.
     */
    public void updateRelatedItems(List<RelatedItems> relatedItem, Clusters mCluster) {
        RelatedItemDBAdapter.getInstance(context).storeRelatedItems(relatedItem,mCluster);
    }

    /**
     * Selects only the clusterID and id columns, so other fields on the fetched objects stay
     * unset; the map links each clusterID to its primary key, for example id 3 with clusterID 900
     * gives {900: 3}. A repeated clusterID keeps the last row read, and a failed query yields an
     * empty map.
     */
    public Map<Long, Integer> getExistingIds() {
        Dao<Clusters,Integer> clustersDao = getHelper().getClustersDao();
        List<Clusters> list = new ArrayList<>();
        try {
            list = clustersDao.queryBuilder()
                    .selectColumns("clusterID","id")
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Map<Long,Integer> ids = new HashMap<>();
        for (Clusters clusters : list) {
            ids.put(clusters.getClusterID(),clusters.getId());
        }
        return ids;
    }


}
