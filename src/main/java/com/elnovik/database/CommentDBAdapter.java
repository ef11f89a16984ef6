/*
 * Stores and reads CommentMetadata rows through the comment metadata DAO of an OrmDatabaseHelper
 * kept in a static field. getAll groups rows first by type and then by comment id; the
 * updateOrInsert methods choose insert or update by looking up the primary key with get. SQL
 * errors are caught and printed, so get returns null and getAll leaves out any type whose query
 * failed.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.CommentMetadata;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class CommentDBAdapter {

    private static CommentDBAdapter instance;

    private static OrmDatabaseHelper helper;

    public CommentDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    public static CommentDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new CommentDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }


    public void insert(CommentMetadata metadata) {
        try {
            getHelper().getCommentMetadataDao().create(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void update(CommentMetadata metadata) {
        try {
            getHelper().getCommentMetadataDao().update(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails; updateOrInsert treats
     * either case as absent and inserts.
     */
    @Nullable
    public CommentMetadata get(int id) {
        CommentMetadata metadata = null;
        try {
            Dao<CommentMetadata, Integer> dao = getHelper().getCommentMetadataDao();
            metadata = dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return metadata;
    }

    /**
     * Runs one query per type, for types 0, 2, 1, 3 and 4 only, so rows of any other type are not
     * loaded. The outer array is keyed by type and the inner one by getCommentId; a repeated
     * comment id within a type keeps the last row. A type with no rows still gets an empty inner
     * array.
     */
    public SparseArray<LongSparseArray<CommentMetadata>> getAll() {
        SparseArray<LongSparseArray<CommentMetadata>> result = new SparseArray<>();
        List<Integer> types = Arrays.asList(0, 2, 1, 3, 4);
        Dao<CommentMetadata, Integer> mDao = getHelper().getCommentMetadataDao();
        for (Integer type : types) {
            try {
                List<CommentMetadata> list = mDao.queryForEq("type", type);
                LongSparseArray<CommentMetadata> metadatas = new LongSparseArray<>(list.size());
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        metadatas.put(list.get(i).getCommentId(), list.get(i));
                    }
                }
                result.put(type, metadatas);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Costs one lookup plus one write per call.
     */
    public void updateOrInsert(CommentMetadata metadata) {
        if (get(metadata.getId()) == null) {
            insert(metadata);
        } else {
            update(metadata);
        }
    }

    /**
     * Each element gets its own lookup and write with no batch around them, so a list of n items
     * issues 2n database calls.
     */
    public void updateOrInsertAll(List<CommentMetadata> metadatas) {
        for (int i = 0; i < metadatas.size(); i++) {
            CommentMetadata metadata = metadatas.get(i);
            if (get(metadata.getId()) == null) {
                insert(metadata);
            } else {
                update(metadata);
            }
        }
    }

}
