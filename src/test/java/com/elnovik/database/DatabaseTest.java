/*
 * Robolectric tests of the SQLite layer: OrmDatabaseHelper's version upgrades and the singleton
 * adapters for clusters, topics, sources, soapbox and comment metadata. Each upgrade test builds a
 * full version-13 schema, strips out what an older version lacked, lowers the stored version and
 * reopens at 13, which makes the helper run its upgrade from that old version. Success means the
 * later tables and columns are usable afterwards and no SQLException was thrown. Adapter tests get
 * each adapter through getInstance on the application context and check upsert and filtering
 * through the adapters' own read methods.
 */
package com.elnovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elnovik.data.DataManager;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.SoapboxMetadata;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeFromVersion10AddsTheLaterTablesAndColumns() {
        // Opening at version 13 creates the current schema, which the statements below cut back to
        // what version 10 lacked.
        OrmDatabaseHelper fresh = new OrmDatabaseHelper(context, "upgrade.db", 13);
        SQLiteDatabase db = fresh.getWritableDatabase();
        db.execSQL("drop table SoapboxMetadata");
        db.execSQL("alter table CommentMetadata drop column type");
        db.execSQL("alter table RelatedItems drop column proprietaryContent");
        // The assertions below expect the upgrade to bring back itemmetadata and to leave no table
        // under this name, which differs from it only in its first character.
        db.execSQL("alter table ItemMetadata rename to \u0131temmetadata");
        // This row exists before the type column is added back; reading 0 for it later shows the
        // re-added column gives existing rows 0.
        db.execSQL("insert into CommentMetadata (id, commentId, upVoted, downVoted) values (1, 5, 1, 0)");
        // setVersion stores the schema version, so reopening at 13 makes the helper upgrade from
        // 10 to 13.
        db.setVersion(10);
        fresh.close();

        OrmDatabaseHelper upgraded = new OrmDatabaseHelper(context, "upgrade.db", 13);
        db = upgraded.getWritableDatabase();
        assertTrue(upgraded.isTableExists(db, "SoapboxMetadata"));
        assertTrue(upgraded.isTableExists(db, "itemmetadata"));
        assertFalse(upgraded.isTableExists(db, "\u0131temmetadata"));
        try (Cursor cursor = db.rawQuery("select type from CommentMetadata where id = 1", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        }
        // There is no assertion here because execSQL throws if the upgrade did not add
        // proprietaryContent back.
        db.execSQL("update RelatedItems set proprietaryContent = 1");
        upgraded.close();
    }

    @Test
    public void upgradeFromVersion4CreatesCommentMetadataAndRunsTheLaterSteps() {
        OrmDatabaseHelper fresh = new OrmDatabaseHelper(context, "upgrade4.db", 13);
        SQLiteDatabase db = fresh.getWritableDatabase();
        db.execSQL("drop table CommentMetadata");
        db.execSQL("drop table SoapboxMetadata");
        db.execSQL("alter table ItemMetadata drop column activeTag");
        // The upgrade from version 4 has to cope with ItemMetadata stored under the name ReadNews
        // and still open without error.
        db.execSQL("alter table ItemMetadata rename to ReadNews");
        db.execSQL("alter table Topic drop column followed");
        db.execSQL("alter table RelatedItems drop column proprietaryContent");
        db.setVersion(4);
        fresh.close();

        OrmDatabaseHelper upgraded = new OrmDatabaseHelper(context, "upgrade4.db", 13);
        db = upgraded.getWritableDatabase();
        // Both updates throw unless the upgrade created CommentMetadata with its type column and
        // added proprietaryContent to RelatedItems.
        db.execSQL("update CommentMetadata set type = 1");
        db.execSQL("update RelatedItems set proprietaryContent = 1");
        upgraded.close();
    }

    @Test
    public void failedUpgradeKeepsTheOldVersionForTheNextOpen() {
        OrmDatabaseHelper fresh = new OrmDatabaseHelper(context, "failed.db", 13);
        // RelatedItems already has the column that the version 12 step adds, so that step fails.
        fresh.getWritableDatabase().setVersion(11);
        fresh.close();

        // SQLiteOpenHelper runs the upgrade inside a transaction and stores the new version only
        // if it commits, so the failure leaves 11 in place for the next open to retry.
        assertThrows(SQLException.class, () -> new OrmDatabaseHelper(context, "failed.db", 13).getWritableDatabase());
        // Opening the file directly with flags 0 (read-write) bypasses the helper, so reading the
        // version triggers no second upgrade.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("failed.db").getPath(), null, 0)) {
            assertEquals(11, db.getVersion());
        }
    }

    @Test
    public void clustersAreUpsertedAndBlockedTopicsLeftOut() {
        // A false second argument puts Sports on the blocked list, as getBlockedTopicName shows in
        // the next test.
        TopicDBAdapter.getInstance(context).updateOrCreate("Sports", false, 1);
        ClusterDBAdapter clusters = ClusterDBAdapter.getInstance(context);
        // The second call stores cluster 1 again; cluster 1 still has one related item and there
        // are still two ids, so storing upserts rather than duplicates.
        clusters.storeClusters(Arrays.asList(cluster(1, "World", 11), cluster(2, "Sports", 21)), "World");
        clusters.storeClusters(Collections.singletonList(cluster(1, "World", 11)), "World");

        // With false the Sports cluster is left out and one cluster is returned; with true both
        // are returned.
        List<Clusters> shown = clusters.getAllClustersByTopic("World", false);
        assertEquals(1, shown.size());
        assertEquals(1, shown.get(0).getClusterID());
        assertEquals(1, shown.get(0).getRelatedItems().size());
        assertEquals(2, clusters.getAllClustersByTopic("World", true).size());
        assertEquals(2, clusters.getExistingIds().size());

        // The JSON gives this cluster World as its topic and filed-under value; overwriting only
        // topicName with the blocked Sports still hides it, so the count stays 1.
        Clusters ownTopicBlocked = cluster(3, "World", 31);
        ownTopicBlocked.topicName = "Sports";
        clusters.storeClusters(Collections.singletonList(ownTopicBlocked), "World");
        assertEquals(1, clusters.getAllClustersByTopic("World", false).size());
    }

    @Test
    public void followedAndBlockedTopicsAndSources() {
        TopicDBAdapter topics = TopicDBAdapter.getInstance(context);
        topics.updateOrCreate("Science", true, 0);
        topics.updateOrCreate("Gossip", false, 4);
        assertTrue(topics.getBlockedTopicName().contains("Gossip"));
        assertFalse(topics.getBlockedTopicName().contains("Science"));
        // Deleting the row removes the topic from the blocked list as well.
        topics.deleteByTopicName("Gossip");
        assertFalse(topics.getBlockedTopicName().contains("Gossip"));

        SourceDBAdapter sources = SourceDBAdapter.getInstance(context);
        sources.addBlockedSource("Daily Rumour");
        assertTrue(sources.getAllSourcesNames().contains("Daily Rumour"));
        sources.removeBlockedSource("Daily Rumour");
        assertFalse(sources.getAllSourcesNames().contains("Daily Rumour"));
    }

    @Test
    public void interactionRecordsAreKeptPerItem() {
        SoapboxDBAdapter soapbox = SoapboxDBAdapter.getInstance(context);
        // Both calls target item 101 with type 1, so one record is kept and it holds the last
        // status set; blockingAwait waits for each write to finish.
        soapbox.setStatus(101, 1, SoapboxMetadata.STATUS_UPVOTED).blockingAwait();
        soapbox.setStatus(101, 1, SoapboxMetadata.STATUS_REPORTED).blockingAwait();
        List<SoapboxMetadata> metadatas = soapbox.getMetadatas().blockingFirst();
        assertEquals(1, metadatas.size());
        assertTrue(metadatas.get(0).isReported());

        CommentDBAdapter comments = CommentDBAdapter.getInstance(context);
        // getAll groups records by the second constructor argument and then by the first, so this
        // record sits at key 2 then 7; the second call replaces the first instead of adding a
        // record.
        comments.updateOrInsert(new CommentMetadata(7, 2, true));
        comments.updateOrInsert(new CommentMetadata(7, 2, false));
        assertTrue(comments.getAll().get(2).get(7).isDownVoted());
        // Key 1 maps to an empty group, so getAll returns that group even when it holds no
        // records.
        assertEquals(0, comments.getAll().get(1).size());

        SoapboxPost post = new SoapboxPost();
        post.postID = 55;
        post.mailbox = "general";
        // The post goes in through the content resolver and is read back by type 1, its mailbox
        // and its id.
        DataManager.getInstance().storeSoapboxEntry(context.getContentResolver(), post);
        assertNotNull(DataManager.getInstance().getSoapboxViewModel(1, "general", 55));

        DataManager.getInstance().storeSoapboxEntries("general", new ArrayList<>(Collections.singletonList(SoapboxViewModel.create(post))));
        List<SoapboxViewModel> held = DataManager.getInstance().getSoapboxFeedEntries("general").getData();
        // The list just read for the mailbox is stored back unchanged; a size of 1 afterwards
        // means nothing was lost or duplicated.
        DataManager.getInstance().storeSoapboxEntries("general", held);
        assertEquals(1, DataManager.getInstance().getSoapboxFeedEntries("general").getData().size());
    }

    /**
     * %2$s repeats the topic as the filed-under value and %3$d repeats the item id in the image
     * name. For example, cluster(2, "Sports", 21) yields cluster 2 in Sports, filed under Sports,
     * with item 21 and the image 21_300_200.jpg; the selected topic is always World.
     */
    private static Clusters cluster(long clusterId, String topic, long itemId) {
        return new Gson().fromJson(String.format("{\"clusterID\":%d,\"topicName\":\"%s\",\"selectedTopicName\":\"World\","
                + "\"filedUnder\":[{\"_1\":\"%2$s\"}],\"relatedItems\":[{\"itemID\":%d,\"moreImageNames\":[\"%3$d_300_200.jpg\"]}]}",
                clusterId, topic, itemId), Clusters.class);
    }
}
