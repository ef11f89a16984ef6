/*
 * Robolectric tests that drive the app's engagement notifications against a StandInBackend on port
 * 8089, started before each test and stopped after it. Accounts, posts, votes and comments come
 * from UserProfileTest's static helpers, and the tests read results back through
 * UserProfileManager's asynchronous listeners, waiting with Screens.idleUntil. Some tests bind row
 * models to holders directly, and others open the engagements list from MainActivity's
 * notifications menu and tap its rows. The rest push a badge while the process counts as
 * foreground, walk badge drawables down to their bitmaps, and rebuild the UserProfileManager
 * singleton by reflection so that the GamingApp application runs the user data migration.
 */
package com.elnovik;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.UserEngagement;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.strings.IStringHelper;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BadgeNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.EngagementNotificationModel;
import com.elnovik.views.BadgeDrawable;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elnovik.UserProfileTest.appLogin;
import static com.elnovik.UserProfileTest.appPost;
import static com.elnovik.UserProfileTest.http;
import static com.elnovik.UserProfileTest.openProfile;
import static com.elnovik.UserProfileTest.otherUser;
import static com.elnovik.UserProfileTest.postsOf;
import static com.elnovik.UserProfileTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17 the engagements, their rows and list, the unread count on the launcher; a badge won while a
 * screen is shown and the badges' pictures; J18 the gaming apps' user data migration.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class EngagementsTest {
    /**
     * Each test gets a fresh backend on the port that the app's requests in these tests reach, and
     * it is stopped in tearDown even when the test fails.
     */
    private StandInBackend backend;

    /** The app as one of the gaming packages. */
    public static class GamingApp extends ElnoVikApplication {
        @Override
        public String getPackageName() {
            return "com.briox.riversip.android.gaming.root";
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Asks UserProfileManager for the unread count and idles the looper until a listener fires.
     * onError stores the string "error", so the Integer cast on return throws ClassCastException
     * and fails the test rather than returning a number.
     */
    static int count() {
        AtomicReference<Object> result = new AtomicReference<>();
        UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).getNotificationsCount(new TaskListener<Integer>() {
            public void onSuccess(Integer n) { result.set(n); }
            public void onError() { result.set("error"); }
        });
        // The reference starts as null, so waiting for any non-null value means waiting for either
        // callback; if neither fires in time, idleUntil returns false and the assertion fails.
        assertTrue(Screens.idleUntil(() -> result.get() != null));
        return (Integer) result.get();
    }

    /**
     * Fetches the logged-in user's engagements using CommentsManager's current network name,
     * server key and user name, then returns the first one whose type matches. onError stores an
     * empty list, so a failed fetch ends in the AssertionError below instead of a hang.
     */
    static UserEngagement engagement(String type) {
        AtomicReference<ArrayList<UserEngagement>> result = new AtomicReference<>();
        UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).getUserEngagements(CommentsManager.getNetworkName(),
                CommentsManager.getServerKey(), CommentsManager.getUserName(), new TaskListener<ArrayList<UserEngagement>>() {
                    public void onSuccess(ArrayList<UserEngagement> list) { result.set(list); }
                    public void onError() { result.set(new ArrayList<>()); }
                });
        assertTrue(Screens.idleUntil(() -> result.get() != null));
        // Calling equals on the requested type keeps an engagement with a null type from throwing.
        // When several engagements share a type, the earliest in the server's list wins.
        for (UserEngagement e : result.get()) if (type.equals(e.getEngagementType())) return e;
        throw new AssertionError("no " + type + " engagement");
    }

    @Test
    public void engagementsCountRowsAndSeenClickedState() throws Exception {
        appLogin("en1", "Eng One", true);
        long id = appPost("Hello");
        assertEquals(2, count()); // the reader and superfan badges of the first post
        // A second user's up vote on the post adds one unread engagement, so the count goes from
        // the two first-post badges to 3.
        http("api/community/post/" + id + "/up_vote.json?topic=root", otherUser("en2", "Voter Two"));
        assertEquals(3, count());

        // The row models start activities from their host, so the profile activity opened here is
        // where the detail and profile intents below are recorded.
        UserProfileActivity host = openProfile(CommonUtilities.generateUserProfileIntent(host()));
        UserEngagement votes = engagement("UGC-ENTRY-VOTES");
        EngagementNotificationModel row = new EngagementNotificationModel(host, votes, new IStringHelper(host));
        EngagementNotificationModel.EngagementViewHolder holder = new EngagementNotificationModel.EngagementViewHolder(
                LayoutInflater.from(host).inflate(R.layout.list_item_engagement, new FrameLayout(host), false));
        // Position 0 is passed because the model carries its own engagement; the bound text must
        // include the post's title.
        row.onBindViewHolder(holder, 0);
        assertTrue(holder.text.getText().toString().contains("Hello"));
        // A votes row click opens SoapboxItemActivity for the voted post (-1 is only the default
        // for a missing extra) and records the engagement as clicked in UserProfileManager.
        holder.container.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(SoapboxItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getLongExtra("itemID", -1));
        assertTrue(UserProfileManager.getInstance(host).isEngagementClicked(votes));

        UserEngagement badge = engagement("BADGE-OBTAINED");
        BadgeNotificationModel badgeRow = new BadgeNotificationModel(host, badge, new IStringHelper(host), null);
        BadgeNotificationModel.BadgeEngagementViewHolder badgeHolder = new BadgeNotificationModel.BadgeEngagementViewHolder(
                LayoutInflater.from(host).inflate(R.layout.list_item_engagement, new FrameLayout(host), false));
        badgeRow.onBindViewHolder(badgeHolder, 0);
        assertTrue(badgeHolder.text.getText().toString().contains("Top "));
        // A badge row's click goes to the profile instead, with showBadges set so that it opens on
        // the badges.
        badgeHolder.container.performClick();
        Intent profile = shadowOf(host).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("showBadges", false));

        // Marking everything as seen brings the count to 0, although only some rows were clicked.
        UserProfileManager.getInstance(host).markEngagementsAsSeen();
        assertEquals(0, count());
    }

    /**
     * Gson's fromJson on a String reads leniently, so the single-quoted, unquoted-key strings in
     * the tests parse. Each call builds a new model and binds it at position 0 into the same
     * holder, imitating recycling.
     */
    static void bind(EngagementNotificationModel.EngagementViewHolder holder, String engagement) {
        new EngagementNotificationModel(host(), new Gson().fromJson(engagement, UserEngagement.class), new IStringHelper(host()))
                .onBindViewHolder(holder, 0);
    }

    /** One holder bound in turn to rows of other types, as the list recycles it. */
    @Test
    public void aRecycledRowShowsItsOwnAvatarAndText() {
        EngagementNotificationModel.EngagementViewHolder holder = new EngagementNotificationModel.EngagementViewHolder(
                LayoutInflater.from(host()).inflate(R.layout.list_item_engagement, new FrameLayout(host()), false));
        // The tail closes details and the outer object after a headline, adding a firstUser with a
        // network identity; appended to a row prefix, it completes a valid engagement.
        String dana = ",firstUser:{displayName:'Dana',networkName:'Twitter',networkUserId:'d1'}}}";
        String poll = "{engagementType:'POLL-VOTES',details:{headline:'Tea?',totalVotes:3}}";
        String tagged = "{engagementType:'TAGGED-AN-ITEM',details:{headline:'Rain',imageName:'pic_640_480.jpg'}}";
        // For each person-row type, the holder is first bound to a poll row and later to a
        // tagged-image row, and then to the person row again. The avatar must be visible and
        // rounded afterwards, so no state from the previous row type may survive a rebind.
        for (String row : new String[]{"GOT-REPLIES-ON-COMMENT", "UGC-ENTRY-DISCUSSION"}) {
            bind(holder, poll);
            bind(holder, "{engagementType:'" + row + "',details:{headline:'Snow'" + dana);
            assertEquals(row, View.VISIBLE, holder.image.getVisibility());
            bind(holder, tagged);
            bind(holder, "{engagementType:'" + row + "',details:{headline:'Snow'" + dana);
            assertTrue(row, holder.image.getCornerRadius() > 0);
        }
        // A reply row without a firstUser must still bind and show its own headline.
        bind(holder, "{engagementType:'GOT-REPLIES-ON-COMMENT',details:{headline:'Hail'}}");
        assertTrue(holder.text.getText().toString().contains("Hail"));
    }

    /** The launcher, once it shows the unread count; its tap on that count opens the engagements list. */
    static ActivityController<EngagementsActivity> openList(String count) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shows(main, count)));
        shadowOf(main).clickMenuItem(R.id.menu_notifications);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EngagementsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EngagementsActivity.class, intent).setup();
    }

    /** The list's row whose text holds the words. */
    static View row(EngagementsActivity list, String text) {
        // The return value of Screens.texts is discarded. The search covers only the
        // RecyclerView's current child views, so a row that is not laid out ends in the
        // AssertionError.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        Screens.texts(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.engagement_text);
            if (t != null && t.getText().toString().contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Counts the adapter's UserEngagement models that UserProfileManager reports as clicked; tests
     * use it to prove that a tap marks exactly one row.
     */
    static int clickedRows(EngagementsActivity list) {
        int n = 0;
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        for (UserEngagement e : ((BaseRecyclerViewAdapter) rows.getAdapter()).findAllWithModelClass(UserEngagement.class)) {
            if (UserProfileManager.getInstance(list).isEngagementClicked(e)) n++;
        }
        return n;
    }

    @Test
    public void launcherShowsTheCountAndOpensTheList_aTapOpensThePostAndMarksOnlyItsRow() throws Exception {
        appLogin("en3", "Eng Three", true);
        long id = appPost("Sunny");
        JsonObject other = otherUser("en4", "Voter Four");
        http("api/community/post/" + id + "/up_vote.json?topic=root", other);
        // Before commenting, the second user accepts the terms through the same credentials.
        // deepCopy leaves the vote's object untouched while the comment fields are added to the
        // copy.
        http("api3/accept_tos.json", other);
        JsonObject comment = other.deepCopy();
        comment.addProperty("commentType", 1);
        comment.addProperty("itemID", id);
        comment.addProperty("body", "Nice one");
        http("api3/post_comment.json", comment);

        // Four unread engagements are expected: the two first-post badges, the vote and the
        // comment.
        ActivityController<EngagementsActivity> controller = openList("Notifications (4)");
        EngagementsActivity list = controller.get();
        assertTrue(Screens.idleUntil(() -> shows(list, "Voter Four commented on your post Sunny")));
        assertTrue(shows(list, "1 people up voted your post Sunny"));
        assertTrue(shows(list, "You earned the Top Reader Bronze badge"));
        row(list, "up voted").performClick();
        Intent post = shadowOf(list).getNextStartedActivity();
        assertEquals(SoapboxItemActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(id, post.getLongExtra("itemID", -1));
        // Only the tapped votes row is marked as clicked; the comment and badge rows stay
        // unclicked.
        assertEquals(1, clickedRows(list));
        // Pausing the list is followed by an unread count of 0, so leaving the list clears the
        // unread state.
        controller.pause();
        assertEquals(0, count());
    }

    @Test
    public void aTapOnOneBadgeOfAFetchMarksOnlyThatBadge() throws Exception {
        appLogin("en5", "Eng Five", true);
        appPost("Rainy");
        // One post earns two badge engagements in a single fetch, hence "Notifications (2)".
        // Tapping one must leave the other unmarked.
        EngagementsActivity list = openList("Notifications (2)").get();
        assertTrue(Screens.idleUntil(() -> shows(list, "Top Superfan")));
        row(list, "Top Reader Bronze").performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, clickedRows(list));
    }

    @Test
    public void badgeWonWhileAScreenIsShownOpensWonBadge() {
        // The shadow ActivityManager lists this package's process with foreground importance, so
        // the pushed badge is treated as arriving while a screen is shown, and WonBadgeActivity is
        // started from MainActivity.
        Context context = host();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The payload's semicolon-separated fields become extras; level 2 must arrive as an int
        // extra and the type as a string.
        Pushes.push("collapse_key=badge_obtained;user_badge_type=reader;user_badge_level=2");
        // Idling the main looper lets the posted work from the push start the activity before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent won = shadowOf(main).getNextStartedActivity();
        assertEquals(WonBadgeActivity.class.getName(), won.getComponent().getClassName());
        assertEquals("reader", won.getStringExtra("badgeType"));
        assertEquals(2, won.getIntExtra("badgeLevel", 0));
    }

    /** The pictures of the badges under the view: the bitmaps of each badge's layers. */
    static List<List<Bitmap>> badgePictures(View view, List<List<Bitmap>> pictures) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BadgeDrawable) {
            List<Bitmap> bitmaps = new ArrayList<>();
            bitmaps(((ImageView) view).getDrawable(), bitmaps);
            pictures.add(bitmaps);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) badgePictures(((ViewGroup) view).getChildAt(i), pictures);
        }
        return pictures;
    }

    /**
     * Recurses through LayerDrawable layers in layer order and collects each BitmapDrawable's
     * bitmap as returned, including a null one. Drawables of other types add nothing.
     */
    static void bitmaps(Drawable d, List<Bitmap> bitmaps) {
        if (d instanceof LayerDrawable) {
            for (int i = 0; i < ((LayerDrawable) d).getNumberOfLayers(); i++) bitmaps(((LayerDrawable) d).getDrawable(i), bitmaps);
        } else if (d instanceof BitmapDrawable) {
            bitmaps.add(((BitmapDrawable) d).getBitmap());
        }
    }

    @Test
    public void badgesPageShowsPictures_theReaderBadgeWithItsSubsystemsLogo() throws Exception {
        appLogin("en7", "Eng Seven", true);
        appPost("Windy");
        Intent intent = CommonUtilities.generateUserProfileIntent(host());
        intent.putExtra("showBadges", true);
        UserProfileActivity a = openProfile(intent);
        // The scan repeats until the page shows four badge images; the list is then built once
        // more for the checks.
        assertTrue(Screens.idleUntil(() -> badgePictures(a.getWindow().getDecorView(), new ArrayList<>()).size() == 4));
        List<List<Bitmap>> pictures = badgePictures(a.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(2, pictures.get(0).size()); // the reader badge: its frame and the subsystem's logo
        // No layer may lack its bitmap: the list holds getBitmap's results directly.
        for (List<Bitmap> picture : pictures) assertFalse(picture.contains(null));
    }

    static android.app.Application host() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears UserProfileManager's private static mInstance by reflection, so the next getInstance
     * builds a new manager. If the field is renamed, getDeclaredField throws NoSuchFieldException
     * and the test fails.
     */
    static void resetProfileManager() throws Exception {
        Field instance = UserProfileManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The migration runs when the manager is first built (at the app's start), so this test builds it anew and drops it after. */
    @Test
    @Config(application = GamingApp.class)
    public void gamingAppMigratesTheUsersData() throws Exception {
        resetProfileManager();
        try {
            appLogin("mg1", "Mover", true);
            appPost("Old news");
            // Getting the manager after login and the post lets the migration find this user's
            // data.
            UserProfileManager.getInstance(host());
            // The migration sets a per-user flag, "subsys_migrate_" followed by the user name.
            // Once it is set, the post must have moved from the root topic to the gaming topic.
            assertTrue(Screens.idleUntil(() -> SharedPreference.readBoolean("subsys_migrate_mg1", false)));
            assertEquals(0, postsOf("root", "Facebook", "mg1").size());
            assertEquals(1, postsOf("gaming", "Facebook", "mg1").size());
        } finally {
            // Resetting again keeps later tests from reusing a manager built under GamingApp.
            resetProfileManager();
        }
    }
}
