/*
 * Persists Source rows through an ORMLite DAO taken from OrmDatabaseHelper, with lookup by name,
 * create, update, delete by name and bulk reads. Callers normally go through getInstance, which
 * builds one adapter on the application context and then keeps returning it. Every database call
 * catches SQLException, reports it to Crashlytics and prints the stack trace. Failures therefore
 * reach callers as fallback values, such as a default Source or an empty list, or as silent
 * no-ops, never as exceptions. Blocking a source stores a row with blocked status, and unblocking
 * deletes every row with that name.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elnovik.model.Source;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SourceDBAdapter {
    private List<Source> blockedSources;
    /**
     * Static, so each constructor call replaces the helper used by every adapter instance.
     */
    private static OrmDatabaseHelper helper;
    private static SourceDBAdapter instance;


    /**
     * Creates the shared adapter on the first call; later calls ignore ctx and return the same
     * object.
     */
    public static SourceDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            // The application context is used so the adapter does not keep an Activity alive.
            instance = new SourceDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    public SourceDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * get object by name, or a default source when none is stored
     */
    public Source getSourceByName(String name) {
        // Starts empty so that a failed query falls through to the default-source branch below.
        List<Source> src = new ArrayList<Source>();
        Dao<Source, Integer> mSourceDao = getHelper().getSourceDao();

        QueryBuilder<Source, Integer> queryBuilder = mSourceDao.queryBuilder();
        // Binding the name through SelectArg passes it as a query parameter rather than splicing
        // it into SQL, so quotes in a name do not break the statement.
        SelectArg selectArg = new SelectArg();
        selectArg.setValue(name);
        Where<Source, Integer> where = queryBuilder.where();
        try {
            where.eq("name", selectArg);
            src = mSourceDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // With no stored row or a failed query, a new unsaved Source with STATUS_DEFAULT is
        // returned; if several rows share the name, the first one the query returns wins.
        if (src == null || src.size() == 0){
            return new Source(name, Source.STATUS_DEFAULT);
        }else {
            return src.get(0);
        }
    }

    /**
     * add source obj
     */
    public void addSource(Source source) {
        try {
            getHelper().getSourceDao().create(source);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void updateSource(Source source) {
        try {
            getHelper().getSourceDao().update(source);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Always inserts a new row, so blocking the same name twice stores two rows;
     * removeBlockedSource later deletes both.
     */
    public void addBlockedSource(String sourceName) {
        Source src = new Source(sourceName);
        src.setStatus(Source.STATUS_BLOCKED);
        addSource(src);
    }

    /**
     * remove by name
     */
    public void removeBlockedSource(String sourceName) {
        try {
            // Deletes every row whose name column equals sourceName, whatever its status.
            DeleteBuilder<Source, Integer> deleteBuilder = getHelper().getSourceDao().deleteBuilder();
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(sourceName);
            deleteBuilder.where().eq("name", selectArg);
            getHelper().getSourceDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * return all sources
     */
    public List<Source> getAllSources() {
        // The queryForAll result replaces this list; on failure the empty list is returned.
        List<Source> mSources = new ArrayList<Source>();
        try {
            mSources = getHelper().getSourceDao().queryForAll();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mSources;
    }

    /**
     * get names of all stored sources
     */
    public List<String> getAllSourcesNames() {
        List<String> sourceNames = new ArrayList<String>();
        Dao<Source, Integer> sourceDao = getHelper().getSourceDao();


        try {
            // Each raw row comes back as a String array whose element 0 is the name column; if the
            // query fails the list stays empty.
            GenericRawResults<String[]> rawResults =
                    sourceDao.queryRaw("select name from Source");
            List<String[]> sources = rawResults.getResults();
            for (String[] row : sources) {
                sourceNames.add(row[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return sourceNames;
    }
}
