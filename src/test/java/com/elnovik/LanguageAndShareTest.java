/*
 * Checks two features against a local backend on port 8089. The first is the language switch,
 * which is expected to move the service hosts to their per-language form, remove the push token
 * from the backend and broadcast event_language_changed. The second is sharing, which is expected
 * to order share apps and report the share to the backend. The language test works through the
 * shared LocaleManager instance and the static CommentsManager.URL_LOGIN, so it switches back to
 * English in a finally block before its last checks.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.StandInBackend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 the language and host switch, J28 sharing an item or the app. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndShareTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh backend runs for each test, and the assertions read its deviceTokens and shares
     * maps.
     */
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // The port must match the host written into every expected URL in this class.
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        // Stops the server so that the next setUp can bind port 8089 again.
        backend.stop();
    }

    @Test
    public void switchingTheLanguageMovesEveryHostAndUnregistersThePushTokenAtTheOldOne() throws Exception {
        // Registers token reg-7 for device hash 7 at the plain /c/ host, so the backend holds a
        // token that the switch is expected to remove.
        Request register = new Request.Builder().url("http://127.0.0.1:8089/c/api7/root/add_android_device_token.do")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"deviceHash\":7,\"deviceToken\":\"reg-7\"}")).build();
        new OkHttpClient().newCall(register).execute().close();
        // Stores the same hash and token under the app's preference keys, matching the
        // registration above.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("dev_hash", 7).putString("gcm_reg_id", "reg-7").commit();
        List<Intent> heard = new ArrayList<>();
        // LocalBroadcastManager delivers on the main looper, so this list only grows while that
        // looper is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("event_language_changed"));
        LocaleManager locales = LocaleManager.getInstance();
        // An unknown code is expected to leave English selected, and the count of one at the later
        // check shows it sent no broadcast.
        locales.setLocale("xx", context);
        assertEquals("en", locales.getCurrentLocale().getLang());
        try {
            locales.setLocale("de", context);

            // Idles the main looper for up to ten seconds until the backend no longer holds token
            // 7.
            assertTrue(Screens.idleUntil(() -> !backend.state.deviceTokens.containsKey(7L)));
            assertEquals(1, heard.size());
            assertTrue(locales.isForeignLanguage());
            // The community host becomes /c-de/, and news URLs move to the /s-de/ host with de in
            // the path.
            assertTrue(CommentsManager.URL_LOGIN.startsWith("http://127.0.0.1:8089/c-de/"));
            assertTrue(locales.getAllNewsURL(0, 10, -1).startsWith("http://127.0.0.1:8089/s-de/api6/de/"));
            Request retrofit = new Request.Builder().url("http://127.0.0.1:8089/c/api/community/x.json").build();
            // A request built for the default /c/ host is rewritten to /c-de/ with its path and
            // file kept.
            assertEquals("http://127.0.0.1:8089/c-de/api/community/x.json", locales.interceptURL(retrofit, retrofit.url()).toString());
            // Login must still complete while the foreign language is active.
            CommentsManager.getInstance(context).login("Twitter", "ben", "Ben", "token-2", "secret-2");
            assertTrue(Screens.idleUntil(() -> CommentsManager.isLoggedIn() && "ben".equals(CommentsManager.getUserName())));
            // The community pushes are not shown in a foreign language.
            Pushes.push("collapse_key=question_answered;question_answered=How?;mailbox=general;question_id=303");
            assertEquals(0, Pushes.count());
        } finally {
            // Runs even when an assertion fails, so the German hosts held by the singleton and the
            // static URL_LOGIN do not outlast the test.
            locales.setLocale("en", context);
        }
        // Delivers the broadcast from the switch back to English before the count of two is
        // checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(2, heard.size());
        assertFalse(locales.isForeignLanguage());
        assertTrue(CommentsManager.URL_LOGIN.startsWith("http://127.0.0.1:8089/c/"));
    }

    @Test
    public void sharingAnItemListsTheCommonAppsFirstAndTellsTheBackend() throws Exception {
        Pushes.installShareApps("com.example.notes", "com.whatsapp", "com.twitter.android");
        // The shared link is the backend's item page for id 77, not the article's https address.
        String link = "http://127.0.0.1:8089/s/api3/android/get_item/77.html";

        new ShareLogic(context, "https://news.example.org/solar-sails", "Solar sails", 77)
                .share(EventParameter.from("Shared from", "Article"));

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        List<Intent> apps = new ArrayList<>();
        // The chooser's main intent comes first, then its initial intents, so the list holds every
        // app offered.
        apps.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) apps.add((Intent) p);
        // The notes app comes third, behind the two common apps, although it was installed first.
        assertEquals("com.example.notes", apps.get(2).getPackage());
        // Apps other than Twitter get a fixed lead line before the link, while Twitter gets the
        // title.
        assertEquals("Shared from ElnoVik\n" + link, apps.get(2).getStringExtra(Intent.EXTRA_TEXT));
        // The order of the two common apps is not fixed, so Twitter is taken from whichever of the
        // first two slots holds it.
        Intent twitter = apps.get(apps.get(0).getPackage().equals("com.twitter.android") ? 0 : 1);
        assertEquals("Solar sails\n" + link, twitter.getStringExtra(Intent.EXTRA_TEXT));
        // The share is reported in the background, hence the wait for a count of one.
        assertTrue(Screens.idleUntil(() -> backend.state.shares.getOrDefault(77L, 0) == 1));

        // Shares the app itself, with no item.
        new ShareLogic(context).showShareAppList();
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Index 1 of the initial intents is the notes app again, because the main intent sits
        // outside this array.
        Intent notes = (Intent) app.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        assertEquals("com.example.notes", notes.getPackage());
        assertEquals("Read the news and join the discussion: " + com.elnovik.utilities.CommonUtilities.getLandingPage(context), notes.getStringExtra(Intent.EXTRA_TEXT));
    }
}
