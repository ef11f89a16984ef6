/*
 * Tests native ads in the community feed, an entry screen and an article. Billing is installed by
 * Billing, and a backend on port 8089 serves an ads configuration that some tests change through
 * backend.state before the app reads it. Posts come from another device over plain HTTP, so the
 * feed has rows for ads to fall between. Each test finds an ad by its text among the screen's
 * texts. Tests that expect no ad idle for a fixed time before checking, since an absent ad cannot
 * be waited for.
 */
package com.elnovik.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elnovik.MainActivity;
import com.elnovik.Screens;
import com.elnovik.ItemViewActivity;
import com.elnovik.SoapboxItemActivity;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J25: native ads, configured by the stand-in's ads configuration, in the community feed, the
 * entry screen and the article, none past the day's cap and none once ad removal is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    /**
     * The text a Facebook native ad row shows; its index among the screen's texts gives the ad's
     * position.
     */
    private static final String AD = "Facebook ad";
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String post(String path, String body) throws Exception {
        // POSTs raw JSON to the content host and returns the reply body. There is no error-stream
        // branch, so a status of 400 or more throws from getInputStream.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/c/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Another person's device posts "Post 1".."Post n" to the general mailbox; returns the first id. */
    private static long postsByAnotherDevice(int n) throws Exception {
        // The subsystem follows the app's current locale, so the posts land where the app's feed
        // reads them.
        String sub = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        JsonObject login = new JsonParser().parse(post("api3/login_for_comments.json",
                "{\"networkName\":\"AndroidDevice\",\"userID\":\"dev-2\",\"displayName\":\"Bo\",\"subsystem\":\"" + sub + "\"}")).getAsJsonObject();
        // The author block carries the serverKey from the login answer, which lets the create call
        // post as dev-2.
        String author = "{\"networkName\":\"AndroidDevice\",\"userName\":\"dev-2\",\"serverKey\":\"" + login.get("serverKey").getAsString() + "\"}";
        long first = -1;
        for (int i = 1; i <= n; i++) {
            JsonObject created = new JsonParser().parse(post("api/community/" + sub + "/post/create.json?mailbox=general",
                    "{\"post\":{\"title\":\"Post " + i + "\",\"body\":\"Body " + i + "\"},\"author\":" + author + "}")).getAsJsonObject();
            // Only the first id is kept. Post 1 is the oldest, so in a newest-first feed it sits
            // in the last row.
            if (i == 1) first = created.get("postID").getAsLong();
        }
        return first;
    }

    private static List<String> shown(Activity activity) {
        return Screens.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void feedShowsAnAdInTheFifthRow() throws Exception {
        Billing.install(Billing.unpaid());
        AdsRemovalTest.logIn();
        // With five posts, Post 5 to Post 2 fill rows one to four, which puts the ad in the fifth
        // row and Post 1 after it.
        postsByAnotherDevice(5);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(main).contains(AD)));
        List<String> texts = shown(main);
        // Newest first: Post 5..Post 2, the ad, Post 1.
        assertTrue(texts.indexOf("Post 2") < texts.indexOf(AD));
        assertTrue(texts.indexOf(AD) < texts.indexOf("Post 1"));
        // indexOf equal to lastIndexOf means the ad appears exactly once.
        assertEquals(texts.indexOf(AD), texts.lastIndexOf(AD));
    }

    @Test
    public void firstStartShowsAdsOnceTheSilentLoginIsDone() throws Exception {
        Billing.install(Billing.unpaid());
        postsByAnotherDevice(5);
        // A first start: no login stored, the managers are built anew and log in silently.
        for (Field instance : new Field[]{CommentsManager.class.getDeclaredField("instance"),
                UserProfileManager.class.getDeclaredField("mInstance")}) {
            // Clearing the singletons' static fields by reflection makes the next accesses build
            // fresh instances.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Activity main;
        // The stand-in answers nothing while its state is held: billing connects before the login answers.
        synchronized (backend.state) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Inside the lock, the silent login must still be pending while the screen is built
            // and the main looper idled.
            assertFalse(CommentsManager.isLoggedInSilently());
        }
        // Only after the lock is released can the login finish, and only then does the ad show.
        assertTrue(Screens.idleUntil(() -> shown(main).contains(AD)));
        assertTrue(CommentsManager.isLoggedInSilently());
    }

    @Test
    public void entryScreenShowsAnAdAfterTheEntry() throws Exception {
        Billing.install(Billing.unpaid());
        AdsRemovalTest.logIn();
        long id = postsByAnotherDevice(1);
        // As AppNavigator.startDetailedSoapbox builds it for a post.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoapboxItemActivity.class)
                .putExtra("itemID", id).putExtra("mailbox", "general").putExtra("bundle_sp_entry_type", 1)
                .putExtra("bundle_scroll_comments", false).putExtra("bundle_comment_id", -1L);
        Activity entry = Robolectric.buildActivity(SoapboxItemActivity.class, intent).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(entry).contains(AD)));
        // The ad must come after the entry's body text.
        assertTrue(shown(entry).indexOf("Body 1") < shown(entry).indexOf(AD));
    }

    @Test
    public void articleShowsAnAd() throws Exception {
        Billing.install(Billing.unpaid());
        AdsRemovalTest.logIn();
        // As GCMIntentService builds it for an article push.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("itemID", 77L).putExtra("bundle_key_id", new long[]{77}).putExtra("bundle_rel_item_id", 77L);
        Activity article = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        // The ad is checked only once the article from item 77 has loaded.
        assertTrue(Screens.idleUntil(() -> shown(article).stream().anyMatch(t -> t.contains("Solar sails reach"))));
        assertTrue(Screens.idleUntil(() -> shown(article).contains(AD)));
    }

    @Test
    public void feedShowsNoAdOnceTheDaysCapIsReached() throws Exception {
        // A capLimit of 1 on the community unit allows a single impression. It is set before the
        // app starts, so the app reads the lowered cap.
        backend.state.news.getAsJsonObject("config").getAsJsonObject("nfa").getAsJsonObject("units")
                .getAsJsonObject("community").addProperty("capLimit", 1);
        Billing.install(Billing.unpaid());
        AdsRemovalTest.logIn();
        postsByAnotherDevice(5);
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(first).contains(AD)));
        first.finish();
        // The one impression of the day is spent: the feed opened again shows none.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(again).contains("Post 1")));
        // An absent ad cannot be awaited, so the test idles for three seconds before checking that
        // none was placed.
        long until = System.currentTimeMillis() + 3000;
        Screens.idleUntil(() -> System.currentTimeMillis() > until);
        assertFalse(shown(again).contains(AD));
    }

    @Test
    public void noAdsOnceRemovalIsBought() throws Exception {
        Billing.install(Billing.paid());
        AdsRemovalTest.logIn();
        postsByAnotherDevice(5);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdsRemovalHelper helper = AdsRemovalHelper.getInstance(main);
        // purchasedAdRemoval turns true once billing reports ads_removal as owned, as Billing.paid
        // does.
        assertTrue(Screens.idleUntil(() -> helper.purchasedAdRemoval() && shown(main).contains("Post 1")));
        long until = System.currentTimeMillis() + 3000;
        Screens.idleUntil(() -> System.currentTimeMillis() > until);
        assertFalse(shown(main).contains(AD));
    }

    @Test
    public void feedKeepsDfpWhenTheSettingChoosesIt() throws Exception {
        // The stored setting chooses DFP, so the feed shows the DFP ad text and not the native ad.
        SharedPreference.writeBoolean("IOS_CONFIG_USE_DFP", true);
        Billing.install(Billing.unpaid());
        AdsRemovalTest.logIn();
        postsByAnotherDevice(5);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(main).contains("DFP ad")));
        assertFalse(shown(main).contains(AD));
    }

    @Test
    public void anAdThatFindsNoNetworkFailsOnce() throws Exception {
        // The community unit's Facebook placement is empty: its ad fails, is retried once, then gives up.
        backend.state.news.getAsJsonObject("config").getAsJsonObject("nfa").getAsJsonObject("units").getAsJsonObject("community")
                .getAsJsonArray("networks").get(0).getAsJsonObject().getAsJsonObject("customFields").addProperty("placementID", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is built directly on a plain Activity. Its networks load asynchronously, so
        // the test waits until network 0 is Facebook.
        NativeAdsManager manager = new NativeAdsManager(activity, 1);
        assertTrue(Screens.idleUntil(() -> "Facebook".equals(manager.getNetworksAt(0).getNetworkName())));
        NativeAd ad = new NativeAd(activity, manager, manager.getNetworksAt(0));
        int[] failures = {0};
        ad.setListener(failed -> failures[0]++);
        ad.setAdType(1);
        ad.loadAd();
        // Runs the main looper tasks scheduled within five seconds, so a delayed retry has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ad.isLoaded());
        // After the retry, the listener must have been called exactly once.
        assertEquals(1, failures[0]);
    }
}
