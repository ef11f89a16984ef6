/*
 * Robolectric tests of a mailbox's feed page in MainActivity, against a backend started on port
 * 8089 for each test. Users and first posts come from the Community helpers. Later posts go
 * straight through NetworkService.communityCreate, using an identity built by hand from the server
 * key that logIn returned, so the app's own login stays on the viewer. The tests refetch in three
 * ways: the language-change broadcast, calling SwipeRefreshLayout's private listener through
 * reflection, and moving CommunityListFragment's private fetchTime back past an hour. Names carry
 * a nanoTime suffix, except for the "tech" mailbox of the empty-state test.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import backend.StandInBackend;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.DataManager;
import com.elnovik.fragments.CommunityListFragment;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.api.SoapboxApiHelper;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the community feed of a mailbox on the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFeedTest {
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void feedShowsPostedEntriesRefetchesAndHidesBlockedAuthors() throws Exception {
        String run = "j1" + System.nanoTime();
        String box = "box" + run;
        String annKey = Community.logIn("ann" + run, "Ann " + run);
        Community.post("Hello from Ann", "First post", box);
        Community.logIn("cy" + run, "Cy " + run);
        Community.post("Cy was here", "Soon blocked", box);
        Community.logIn("me" + run, "Me " + run);
        // The block comes before the activity starts, so the first load must already hide Cy's
        // entry.
        CommentsManager.getInstance(ElnoVikApplication.getInstance()).blockUser("cy" + run, "Cy " + run);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Community.page(activity, box);
        List<String> shown = Screens.texts(page);
        // The message shows the page's texts when the check fails.
        assertTrue(shown.toString(), shown.contains("Hello from Ann"));
        assertFalse(shown.contains("Cy was here"));

        // Ann's other device posts (a tip among them) while the feed is on screen; a language change refetches it.
        JsonObject ann = new JsonObject();
        // Ann's network, user name and server key let the backend take the post as hers while the
        // app stays logged in as "me".
        ann.addProperty("networkName", "Google");
        ann.addProperty("userName", "ann" + run);
        ann.addProperty("serverKey", annKey);
        NetworkService network = ElnoVikApplication.getInstance().getAppComponent().provideNetworkService();
        String subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        network.communityCreate(SoapboxApiHelper.createPost(ann, "Second from Ann", "More").getJsonObject(),
                subsystem, "post", box).blockingGet();
        network.communityCreate(SoapboxApiHelper.createPost(ann, "[TIP]Water early", "Tip").getJsonObject(),
                subsystem, "post", box).blockingGet();
        // This broadcast makes the shown feed fetch again.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event_language_changed"));
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Second from Ann") != null));

        // And so does swipe-to-refresh.
        network.communityCreate(SoapboxApiHelper.createPost(ann, "Third from Ann", "Still more").getJsonObject(),
                subsystem, "post", box).blockingGet();
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_view);
        // mListener is private; calling its onRefresh runs the refresh a swipe would start, with
        // no gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Third from Ann") != null));
        // Advances the main looper's clock a second before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets removed rows animate out
        shown = Screens.texts(page);
        // After two refetches, Ann's first post is still shown exactly once.
        assertEquals(1, shown.stream().filter("Hello from Ann"::equals).count());
        assertFalse(shown.contains("Cy was here"));
        // The refresh spinner must stop once the fetch is done.
        assertTrue(Screens.idleUntil(() -> !swipe.isRefreshing()));
    }

    /** J1: a page shown again more than an hour after its last fetch fetches anew. */
    @Test
    public void returningToAPageAfterAnHourRefetches() throws Exception {
        String run = "h" + System.nanoTime();
        String box = "box" + run;
        String annKey = Community.logIn("ann" + run, "Ann " + run);
        Community.post("Morning", "First", box);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Community.page(activity, box);
        assertTrue(Community.row(page, "Morning") != null);

        JsonObject ann = new JsonObject();
        ann.addProperty("networkName", "Google");
        ann.addProperty("userName", "ann" + run);
        ann.addProperty("serverKey", annKey);
        ElnoVikApplication.getInstance().getAppComponent().provideNetworkService().communityCreate(
                SoapboxApiHelper.createPost(ann, "Evening", "Later").getJsonObject(),
                LocaleManager.getInstance().getCurrentLocale().getSubsystem(), "post", box).blockingGet();
        // Its neighbour's page, so that this page is kept, not built anew, while away.
        TabLayout tabs = Community.find(activity.getWindow().getDecorView(), TabLayout.class);
        // Picks the previous tab, or tab 1 when the first one is selected.
        int at = tabs.getSelectedTabPosition();
        Community.page(activity, String.valueOf(tabs.getTabAt(at == 0 ? 1 : at - 1).getText()));
        // An hour and more passes: the page's last fetch is moved back by that much.
        Field fetchTime = CommunityListFragment.class.getDeclaredField("fetchTime");
        fetchTime.setAccessible(true);
        CommunityListFragment fragment = Community.listFragment(activity, box);
        // 61 minutes puts the last fetch just past the hour.
        fetchTime.setLong(fragment, fetchTime.getLong(fragment) - TimeUnit.MINUTES.toMillis(61));
        // Coming back yields the same view, so the fragment was kept, and its new fetch then
        // brings in "Evening".
        assertTrue(Community.page(activity, box) == page);
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Evening") != null));
    }

    @Test
    public void mailboxWithoutEntriesShowsTheEmptyState() {
        String run = "e" + System.nanoTime();
        Community.logIn("ann" + run, "Ann " + run);
        // The post goes to this run's mailbox, so it does not land in "tech".
        Community.post("Elsewhere", "Not in tech", "box" + run);
        // The feed cache is a singleton that other tests may have filled for this mailbox.
        DataManager.getInstance().storeSoapboxEntries("tech", new ArrayList<>());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Community.page(activity, "tech");
        // The page must show the empty-state text and nothing else.
        assertEquals(Collections.singletonList(activity.getString(R.string.empty_state_live)), Screens.texts(page));
    }
}
