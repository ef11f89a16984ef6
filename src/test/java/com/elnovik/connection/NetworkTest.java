/*
 * Robolectric tests of push-token registration and of recovering a stale comment-login key, run
 * against a local HTTP backend that each test starts on port 8089 and stops afterwards. Tests seed
 * the backend through send, which posts JSON the way a second device would. They then run app code
 * and poll with Screens.idleUntil until shared preferences or backend.state reach the expected
 * values. The deviceTokens map in backend.state is keyed by device hash, and the assertions read
 * it to tell whether a token is registered.
 */
package com.elnovik.connection;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elnovik.MainActivity;
import com.elnovik.Screens;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import backend.StandInBackend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The Robolectric application context, used both for the default shared preferences and for
     * the app classes under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // The port must match the one written into send's URL; tearDown stops the backend so the
        // next test can bind the same port again.
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A plain HTTP call to the stand-in, as another device of the person would make it. */
    static JsonObject send(String method, String path, String json) throws Exception {
        // Every call carries a JSON body, whatever the method, and the reply must be a JSON object
        // or getAsJsonObject throws; try-with-resources closes the response.
        Request request = new Request.Builder().url("http://127.0.0.1:8089" + path)
                .method(method, RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    @Test
    public void unregisteringThePushTokenDeletesItAtTheOldHost() throws Exception {
        // The backend holds token reg-1 under hash 42, and the preferences written next mirror
        // that, so the app sees itself as an already registered device.
        send("POST", "/c/api7/root/add_android_device_token.do", "{\"deviceHash\":42,\"deviceToken\":\"reg-1\"}");
        // commit writes synchronously, so the task started below reads these values rather than
        // older ones.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("dev_hash", 42).putString("gcm_reg_id", "reg-1").putString("noti_dev_hash", "42").commit();
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();

        // The task runs asynchronously against the current locale's content host and subsystem, so
        // the test polls for its effects instead of checking right away.
        new DeleteRegistrationTaskV7(context).execute(locale.getContentHost(), locale.getSubsystem());

        // An emptied noti_dev_hash is the sign the task has finished; only after that is the
        // backend checked for hash 42.
        assertTrue(Screens.idleUntil(() -> SharedPreference.readString("noti_dev_hash", "").isEmpty()));
        assertFalse(backend.state.deviceTokens.containsKey(42L));
        // Nothing is left to delete at the next switch.
        assertEquals(-1, SharedPreference.readLong("dev_hash", -1));
        assertEquals("", SharedPreference.readString("gcm_reg_id", ""));
    }

    @Test
    public void aStartRegistersThePushTokenAndTheStartAfterALanguageSwitchRegistersItAgain() throws Exception {
        // setup takes MainActivity through create, start and resume, which is expected to register
        // a token and store its hash.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Screens.idleUntil(() -> !SharedPreference.readString("noti_dev_hash", "").isEmpty()));
        long hash = SharedPreference.readLong("dev_hash", -1);
        String token = SharedPreference.readString("gcm_reg_id", "");
        // noti_dev_hash holds the hash as a decimal string, so a hash of 42 is stored as "42".
        assertEquals(String.valueOf(hash), SharedPreference.readString("noti_dev_hash", ""));
        assertEquals(token, backend.state.deviceTokens.get(hash));
        LocaleManager locales = LocaleManager.getInstance();
        try {
            // The switch is expected to delete the token at the backend and clear noti_dev_hash;
            // the next activity start must then register the same token under the same hash.
            locales.setLocale("de", context);
            assertTrue(Screens.idleUntil(() -> backend.state.deviceTokens.isEmpty()
                    && SharedPreference.readString("noti_dev_hash", "").isEmpty()));

            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Screens.idleUntil(() -> token.equals(backend.state.deviceTokens.get(hash))
                    && !SharedPreference.readString("noti_dev_hash", "").isEmpty()));
        } finally {
            // Running in finally restores "en" even if an assertion above failed, so later tests
            // start in the default locale.
            locales.setLocale("en", context);
            // The switch back deletes the token again; let that end here, not in the next test.
            Screens.idleUntil(() -> SharedPreference.readString("noti_dev_hash", "").isEmpty());
        }
    }

    @Test
    public void aStaleServerKeyIsRecoveredByLoggingInAgain() throws Exception {
        CommentsManager comments = CommentsManager.getInstance(context);
        // Login is asynchronous; the poll below waits until the logged-in flag, user name and
        // network name have all been set.
        comments.login("Twitter", "ann", "Ann", "token-1", "secret-1");
        assertTrue(Screens.idleUntil(() -> CommentsManager.isLoggedIn() && "ann".equals(CommentsManager.getUserName())
                && "Twitter".equals(CommentsManager.getNetworkName())));
        String staleKey = CommentsManager.getServerKey();
        // The person logs in on another device: the backend hands out a new key, this one is stale.
        send("POST", "/c/api3/login_for_comments.json", "{\"networkName\":\"Twitter\",\"userID\":\"ann\"}");
        ServerKeyRecoveryInterceptor.onLocaleChanged(); // recovery is allowed once per locale

        AtomicBoolean accepted = new AtomicBoolean();
        // The call runs with the stale key; the test expects its callback to fire only once the
        // app has logged in again and the request has gone through.
        comments.acceptTermsOfService(() -> accepted.set(true));

        assertTrue(Screens.idleUntil(accepted::get));
        assertTrue(CommentsManager.isLoggedIn());
        assertNotEquals(staleKey, CommentsManager.getServerKey());
        // tosAccepted comes back true for the same user, so the acceptance was recorded at the
        // backend under the person and not lost with the stale key.
        JsonObject again = send("POST", "/c/api3/login_for_comments.json", "{\"networkName\":\"Twitter\",\"userID\":\"ann\"}");
        assertEquals(true, again.get("tosAccepted").getAsBoolean());
    }
}
