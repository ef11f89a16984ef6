/*
 * Stores and reads EngagementMetadata rows through the engagement metadata DAO of an
 * OrmDatabaseHelper kept in a static field. The updateOrInsert methods choose insert or update by
 * looking up the primary key with get, and clearOldEntries deletes rows whose time is at least 14
 * days old. SQL errors are caught and printed, some also sent to Crashlytics, so reads return null
 * or an empty list instead of throwing.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EngagementsDBAdapter {

    private static EngagementsDBAdapter instance;

    private static OrmDatabaseHelper helper;

    public EngagementsDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    public static EngagementsDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new EngagementsDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }


    public void insert(EngagementMetadata metadata) {
        try {
            getHelper().getEngagementMetadataDao().create(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void update(EngagementMetadata metadata) {
        try {
            getHelper().getEngagementMetadataDao().update(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails, which makes
     * updateOrInsert insert.
     */
    @Nullable
    public EngagementMetadata get(int id) {
        EngagementMetadata metadata = null;
        try {
            Dao<EngagementMetadata, Integer> dao = getHelper().getEngagementMetadataDao();
            metadata = dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return metadata;
    }

    /**
     * Returns an empty list on a query failure, never null, unlike get.
     */
    public List<EngagementMetadata> getAll() {
        Dao<EngagementMetadata, Integer> mDao = getHelper().getEngagementMetadataDao();
        List<EngagementMetadata> list;
        try {
            list = mDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Costs one lookup plus one write per call.
     */
    public void updateOrInsert(EngagementMetadata metadata) {
        if (get(metadata.getId()) == null) {
            insert(metadata);
        } else {
            update(metadata);
        }
    }

    /**
     * Each element gets its own lookup and write with no batch around them, so n items issue 2n
     * database calls.
     */
    public void updateOrInsertAll(List<EngagementMetadata> metadatas) {
        for (int i = 0; i < metadatas.size(); i++) {
            EngagementMetadata metadata = metadatas.get(i);
            if (get(metadata.getId()) == null) {
                insert(metadata);
            } else {
                update(metadata);
            }
        }
    }

    /**
     * Compares time in milliseconds since the epoch; 14 days is 1,209,600,000 ms. Because of le, a
     * row exactly that old is deleted while one 1 ms newer is kept. deleteBuilder.delete() runs
     * the delete directly and returns the row count.
     */
    public void clearOldEntries() {
        try {
            Dao<EngagementMetadata, Integer> dao = getHelper().getEngagementMetadataDao();
            DeleteBuilder<EngagementMetadata, Integer> deleteBuilder = dao.deleteBuilder();
            long twoWeeksAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14);
            deleteBuilder.where().le("time", twoWeeksAgo);
            int count = deleteBuilder.delete();
            LogUtils.LOGI("Database", String.format("Deleted %d EngagementMetadata entries", count));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
