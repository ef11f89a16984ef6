package com.elnovik;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.UserEngagement;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.strings.IStringHelper;
import com.elnovik.viewadapters.v2.recyclermodels.BadgeNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.EngagementNotificationModel;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static com.elnovik.UserProfileTest.appLogin;
import static com.elnovik.UserProfileTest.appPost;
import static com.elnovik.UserProfileTest.http;
import static com.elnovik.UserProfileTest.openProfile;
import static com.elnovik.UserProfileTest.otherUser;
import static com.elnovik.UserProfileTest.postsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 the engagements, their rows and the unread count; J18 the gaming apps' user data migration. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class EngagementsTest {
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

    static int count() {
        AtomicReference<Object> result = new AtomicReference<>();
        UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).getNotificationsCount(new TaskListener<Integer>() {
            public void onSuccess(Integer n) { result.set(n); }
            public void onError() { result.set("error"); }
        });
        assertTrue(Screens.idleUntil(() -> result.get() != null));
        return (Integer) result.get();
    }

    static UserEngagement engagement(String type) {
        AtomicReference<ArrayList<UserEngagement>> result = new AtomicReference<>();
        UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).getUserEngagements(CommentsManager.getNetworkName(),
                CommentsManager.getServerKey(), CommentsManager.getUserName(), new TaskListener<ArrayList<UserEngagement>>() {
                    public void onSuccess(ArrayList<UserEngagement> list) { result.set(list); }
                    public void onError() { result.set(new ArrayList<>()); }
                });
        assertTrue(Screens.idleUntil(() -> result.get() != null));
        for (UserEngagement e : result.get()) if (type.equals(e.getEngagementType())) return e;
        throw new AssertionError("no " + type + " engagement");
    }

    @Test
    public void engagementsCountRowsAndSeenClickedState() throws Exception {
        appLogin("en1", "Eng One", true);
        long id = appPost("Hello");
        assertEquals(2, count()); // the reader and superfan badges of the first post
        http("api/community/post/" + id + "/up_vote.json?topic=root", otherUser("en2", "Voter Two"));
        assertEquals(3, count());

        UserProfileActivity host = openProfile(CommonUtilities.generateUserProfileIntent(host()));
        UserEngagement votes = engagement("UGC-ENTRY-VOTES");
        EngagementNotificationModel row = new EngagementNotificationModel(host, votes, new IStringHelper(host));
        EngagementNotificationModel.EngagementViewHolder holder = new EngagementNotificationModel.EngagementViewHolder(
                LayoutInflater.from(host).inflate(R.layout.list_item_engagement, new FrameLayout(host), false));
        row.onBindViewHolder(holder, 0);
        assertTrue(holder.text.getText().toString().contains("Hello"));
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
        badgeHolder.container.performClick();
        Intent profile = shadowOf(host).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("showBadges", false));

        UserProfileManager.getInstance(host).markEngagementsAsSeen();
        assertEquals(0, count());
    }

    static android.app.Application host() {
        return RuntimeEnvironment.getApplication();
    }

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
            UserProfileManager.getInstance(host());
            assertTrue(Screens.idleUntil(() -> SharedPreference.readBoolean("subsys_migrate_mg1", false)));
            assertEquals(0, postsOf("root", "Facebook", "mg1").size());
            assertEquals(1, postsOf("gaming", "Facebook", "mg1").size());
        } finally {
            resetProfileManager();
        }
    }
}
