/*
 * Stores Topic rows through ORMLite and scopes most reads and deletes to the language
 * LocaleManager currently reports. updateOrCreate is the main write path: it looks a topic up by
 * name, then updates that row or creates a new one, stamping the current locale either way. The
 * queries filter by name, type, a set of types or the followed flag, each combined with the
 * locale, except getTopicsByName, which matches on name only. Errors are caught, so callers get
 * null, an empty list or an unchanged table instead of an exception, depending on the method.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * saves topic to db
 */
public class TopicDBAdapter {
    /**
     * Static, so each new adapter replaces the helper seen by every instance.
     */
    private static OrmDatabaseHelper helper;
    private static TopicDBAdapter instance;

    public TopicDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Builds one adapter from the application context on the first call and reuses it afterwards.
     */
    public static TopicDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new TopicDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * add topic to db
     */
    public void addTopic(Topic mTopic) {
        try {
            getHelper().getTopicDao().create(mTopic);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Example: updateOrCreate("x", true, 2) when a row named "x" exists under another locale moves
     * that row to the current locale and sets followed and type on it, instead of adding a second
     * row.
     */
    public void updateOrCreate(String topicName, boolean isFollowed, int type){
        // The lookup is by name alone, across every locale.
        Topic topic = getTopicsByName(topicName);
        if(topic != null){
            // The locale is rewritten on update too, so a row carries whichever locale was active
            // when it was last written.
            topic.setLocale(getCurrentLocale());
            topic.setFollowed(isFollowed);
            topic.setTopicType(type);
            updateTopic(topic);
        }else {
            Topic newTopic = new Topic();
            newTopic.setTopicName(topicName);
            newTopic.setFollowed(isFollowed);
            newTopic.setTopicType(type);
            newTopic.setLocale(getCurrentLocale());
            addTopic(newTopic);
        }
    }

    /**
     * update topic in db
     */
    public void updateTopic(Topic mTopic) {
        try {
            getHelper().getTopicDao().update(mTopic);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * remove from db by name for the current locale
     */
    public void deleteByTopicName(String topic) {
        // Removes only rows whose name and locale both match; rows with the same name under other
        // locales stay.
        try {
            DeleteBuilder<Topic, Integer> deleteBuilder = getHelper().getTopicDao().deleteBuilder();
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(topic);
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            deleteBuilder.where().eq("topicName", selectArg).and().eq("locale", localeArg);
            getHelper().getTopicDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row with this name in any locale, or null when none exists or the query
     * fails.
     */
    public Topic getTopicsByName(String topicName) {
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        try {


            SelectArg nameArg = new SelectArg();
            nameArg.setValue(topicName);

            queryBuilder.where().eq("topicName", nameArg);
            List<Topic> mTopics = mTopicDao.query(queryBuilder.prepare());
            if (mTopics != null && !mTopics.isEmpty()) {
                return mTopics.get(0);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return list of topics for the current locale
     */
    public List<Topic> getAllTopics() {
        // Stays null if the query throws, so callers must handle a null list as well as an empty
        // one.
        List<Topic> mTopics = null;
        try {
            Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
            QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            queryBuilder.where().eq("locale", localeArg);
            mTopics = getHelper().getTopicDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mTopics;
    }

    public List<Topic> getTopicsByType(int iTopicType) {
        // Like getAllTopics, this returns null rather than an empty list when the query fails.
        List<Topic> mTopics = null;
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.eq("topicType", iTopicType).and().eq("locale", getCurrentLocale());
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Matches any type in iTopicTypes within the current locale; unlike getTopicsByType, a failure
     * yields an empty list and is not reported to Crashlytics.
     */
    public List<Topic> getTopicsByTypeIn(List<Integer> iTopicTypes) {
        List<Topic> mTopics = new ArrayList<Topic>();
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.in("topicType", iTopicTypes).and().eq("locale", getCurrentLocale());
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Returns followed topics for the current locale only; a failure yields an empty list and is
     * printed, not reported to Crashlytics.
     */
    public List<Topic> getFollowedTopics() {
        List<Topic> mTopics = new ArrayList<Topic>();
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.eq("followed", true).and().eq("locale", getCurrentLocale());
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopics;
    }


    public List<String> getBlockedTopicName() {
        List<String> mTopicNames = new ArrayList<String>();
        Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
        try {
            // Selects names of rows whose topicType is 1 or 4 in the current locale, with the
            // locale bound to the ? placeholder; element 0 of each row is topicName.
            GenericRawResults<String[]> rawResults =
                    topicDao.queryRaw("select topicName from Topic where topicType in(1, 4) and locale = ?", getCurrentLocale());
            List<String[]> topics = rawResults.getResults();
            for (String[] row : topics) {
                mTopicNames.add(row[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopicNames;
    }

    /**
     * TextUtils.isEmpty also catches null, so a null language becomes "" and the locale filters
     * compare against a string, never null.
     */
    private String getCurrentLocale(){
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        if(TextUtils.isEmpty(lang)){
            lang = "";
        }
        return lang;
    }

    /**
     * Sets the locale column to the given value on every Topic row, since this update has no where
     * clause.
     */
    public void initTopicsLocale(String locale){
        try {
            Dao<Topic, Integer> topicIntegerDao = getHelper().getTopicDao();
            UpdateBuilder<Topic, Integer> updateBuilder = topicIntegerDao.updateBuilder();
            updateBuilder.updateColumnValue("locale", locale);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares without regard to order: sizes must match and every element of listA must be in
     * listB by Topic.equals. Either list being null counts as the same. Duplicates are not
     * counted, so A=[t,t] and B=[t,u] have equal sizes, t is found both times, and true is
     * returned.
     */
    public static boolean sameTopicLists(List<Topic> listA, List<Topic> listB){
        if(listA == null || listB == null){
            return true;
        }
        if(listA.size() != listB.size()){
            return false;
        }
        for(Topic aTopic : listA){
            if(!listB.contains(aTopic)){
                return false;
            }
        }
        return true;
    }
}
