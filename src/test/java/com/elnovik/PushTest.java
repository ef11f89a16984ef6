/*
 * Covers push kinds that take their own path: article pushes with a picture and their share and
 * read-later actions, badge pushes whose handling depends on whether the app is in the foreground,
 * follower pushes that need a logged-in user, and payloads that must be dropped. Pushes.push runs
 * GCMIntentService on a worker thread and waits for that thread to end, so each assertion after it
 * sees finished handling. Screens.idleUntil waits for work that continues in the background, such
 * as login and the share report.
 */
package com.elnovik;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the pushes that take their own path, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // The port must match the item link expected in the share text.
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void articleWithPictureOffersShareAndReadLater() throws Exception {
        // Twitter is installed last but is expected first in the chooser.
        Pushes.installShareApps("com.example.mail", "com.twitter.android");
        // With imageURL and uri set, the notification is expected to carry a picture and two
        // actions.
        Pushes.push("alert=Big news;item_id=77;imageURL=sail1_640_480.jpg;uri=https://news.example.org/solar-sails");

        Notification notification = Pushes.posted(77);
        assertNotNull(notification);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, notification.actions.length);
        // The first action opens a chooser whose main intent carries the shared text.
        Intent chooser = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", first.getPackage());
        // The text is the title, then the backend item link for id 77, not the uri from the
        // payload.
        assertTrue(first.getStringExtra(Intent.EXTRA_TEXT).startsWith("Big news\nhttp://127.0.0.1:8089/s/api3/android/get_item/77.html"));
        Intent readLater = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(SaveReadLaterService.class.getName(), readLater.getComponent().getClassName());
        // The read-later action targets SaveReadLaterService with the item id as a long, so
        // reading it with a long default matters.
        assertEquals(77L, readLater.getLongExtra("itemID", 0));
    }

    @Test
    public void anArticleSavedFromItsPushOpensSavedAndOneTapTakesItOffTheList() throws Exception {
        Pushes.installShareApps("com.example.mail");
        Pushes.push("alert=Light;item_id=78;imageURL=sail2_640_360.jpg;uri=https://news.example.org/light-push");
        Notification notification = Pushes.posted(78);
        List<Intent> opens = Pushes.opens(notification);
        // Runs the read-later action's intent straight through the service.
        save(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        ItemMetaDataDbAdapter store = ItemMetaDataDbAdapter.getInstance(context);
        // Counting occurrences also catches a duplicate entry, not just presence.
        assertEquals(1, Collections.frequency(store.getReadLaterItemsIds(), 78L));

        // Opens the article with the intent that a tap on the notification delivers last.
        Activity activity = Robolectric.buildActivity(ItemViewActivity.class, opens.get(opens.size() - 1)).setup().get();
        // The read_on_web label appearing is taken as the sign that the screen has finished
        // loading.
        assertTrue(Screens.idleUntil(() -> Screens.texts(activity.getWindow().getDecorView())
                .contains(context.getString(R.string.read_on_web))));
        ImageView icon = (ImageView) activity.findViewById(R.id.imageViewReadLaterIcon);
        assertTrue("marked saved", shows(icon, R.drawable.icon_read_later_normal));
        // The click starts the service again, and the next line runs the intent it started.
        icon.performClick();
        save(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(store.getReadLaterItemsIds().contains(78L));
        // Lets the screen handle what was posted to the main looper before the icon is checked
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("marked not saved", shows(icon, R.drawable.icon_read_later_disabled));
    }

    /**
     * Calls onHandleIntent on the test thread, so the database change is complete when this
     * returns.
     */
    private static void save(Intent intent) {
        Robolectric.buildService(SaveReadLaterService.class).create().get().onHandleIntent(intent);
    }

    /**
     * Each load yields a new drawable instance, so the shared constant states are compared
     * instead.
     */
    private boolean shows(ImageView icon, int drawable) {
        return icon.getDrawable().getConstantState().equals(context.getDrawable(drawable).getConstantState());
    }

    @Test
    public void badgeIsBroadcastInTheForegroundAndNotifiedInTheBackground() {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("EVENT_WON_BADGE"));
        // Reports the app's own process as running in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        Pushes.push("collapse_key=badge_obtained;user_badge_type=reader;user_badge_level=2");
        assertEquals(1, heard.size());
        assertEquals("reader", heard.get(0).getStringExtra("badgeType"));
        assertEquals(2, heard.get(0).getIntExtra("badgeLevel", 0));
        // In the foreground, the badge is expected only as a local broadcast, with no notification
        // posted.
        assertEquals(0, Pushes.count());

        // After the process is marked cached, the same push is expected to post notification 4
        // instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Pushes.push("collapse_key=badge_obtained;user_badge_type=reader;user_badge_level=2");
        List<Intent> opens = Pushes.opens(Pushes.posted(4));
        assertEquals(MainActivity.class.getName(), opens.get(0).getComponent().getClassName());
        // A tap opens WonBadgeActivity above MainActivity and passes the badge level along.
        assertEquals(WonBadgeActivity.class.getName(), opens.get(1).getComponent().getClassName());
        assertEquals(2, opens.get(1).getIntExtra("badgeLevel", 0));
    }

    @Test
    public void aNewFollowerOpensTheFollowersOfTheLoggedInUser() {
        String follow = "collapse_key=user_followed_me;networkName=Facebook;userName=u1;displayName=U One";
        Pushes.push(follow);
        // While logged out, nothing is posted under the id that is the hash of the follower's user
        // name.
        assertNull("shown while logged out", Pushes.posted("u1".hashCode()));

        CommentsManager.getInstance(context).login("Twitter", "ann", "Ann", "token-1", "secret-1");
        // Login finishes in the background, so the test waits until the name and the network are
        // both set.
        assertTrue(Screens.idleUntil(() -> CommentsManager.isLoggedIn() && "ann".equals(CommentsManager.getUserName())
                && "Twitter".equals(CommentsManager.getNetworkName())));
        Pushes.push(follow);

        Notification notification = Pushes.posted("u1".hashCode());
        assertTrue(Pushes.shown(notification).contains("U One is now following you"));
        Intent target = Pushes.opens(notification).get(1);
        assertEquals(FollowersFollowingActivity.class.getName(), target.getComponent().getClassName());
        // bundle_id describes the logged-in user, ann on Twitter, not the follower u1 on Facebook.
        LoginIdentity shown = target.getParcelableExtra("bundle_id");
        assertEquals("ann", shown.userName);
        assertEquals("Twitter", shown.networkName);
    }

    @Test
    public void nothingIsShownForABadIdOrWhenNotificationsAreOff() {
        // These payloads have a missing post_id, letters in poll_id or question_id, or an empty
        // item_id, and each is expected to post nothing.
        Pushes.push("collapse_key=post_vote;post_vote=My post;upvotes=4");
        Pushes.push("collapse_key=poll_vote;poll_vote=Best?;poll_id=abc;total_votes=5");
        Pushes.push("collapse_key=question_answered;question_answered=How?;mailbox=general;question_id=x303");
        Pushes.push("collapse_key=followed_user_posted;networkName=Twitter;userName=u2;displayName=U Two;"
                + "comment_type=post;item_id=;mailbox=general");
        assertEquals(0, Pushes.count());

        // With both switches off, the article, post-vote and comment-reply pushes show nothing.
        SharedPreference.writeBoolean("notificationsEnabled", false);
        SharedPreference.writeBoolean("comments_reply_not", false);
        Pushes.push("alert=Big news;item_id=77");
        Pushes.push("collapse_key=post_vote;post_vote=My post;post_id=101;upvotes=4");
        Pushes.push("comments_alert=Nice!;author=Ann;item_id=101;comment_id=9001;comment_type=post");
        assertEquals(0, Pushes.count());
        // The answer-selected push still shows, so neither switch gates it.
        Pushes.push("collapse_key=answer_selected;answer_selected=Do X;mailbox=general;question_id=303");
        assertEquals(1, Pushes.count());
    }
}
