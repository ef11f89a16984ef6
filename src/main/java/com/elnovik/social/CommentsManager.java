/*
 * Keeps the login with the comments backend and the app's comment actions. The login state lives
 * in shared preferences, and the static getters read it from there. The singleton instance holds
 * the in-memory comment stores, the hidden and blocked sets and the listeners. Requests mostly run
 * one at a time on a single background executor. Two exceptions: identity linking uses its own
 * asynchronous client, and changeDisplayName runs on the caller's thread. Answers are written back
 * to preferences or the stores, and events are posted to listeners on the main thread. Post,
 * reply, vote and report apply their effect locally before the server answers. When one of them is
 * refused for the login, it is kept as pendingAction and rerun after the terms are accepted.
 */
package com.elnovik.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.R;
import com.elnovik.connection.BaseResponse;
import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.soapbox.api.ErrorCodeMapper;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.SoapboxComments;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Login of the app with its comments backend (server key, display name, identities, terms of
 * service), and the comments themselves: the in-memory store of article and soapbox comments,
 * posting, replying, voting, reporting, deleting and blocking authors. Events reach the
 * registered CommentsListeners on the main thread.
 */
public class CommentsManager {
    public static final String TAG = CommentsManager.class.getSimpleName();

    /** Network name of the anonymous (device) identity. */
    public static final String NETWORK_ANONYMOUS = "AndroidDevice";

    /**
     * These are mutable statics shared by every instance and thread. They are set when the class
     * loads and again on each updateURLs call, so requests go to the host of whichever locale was
     * current at the last rebuild.
     */
    public static String URL_BASE;
    public static String URL_LOGIN;
    public static String URL_CHANGE_DISPLAY_NAME;
    public static String URL_ACCEPT_TOS;
    public static String URL_LINK_IDENTITY;
    public static String URL_POST_COMMENT;
    public static String URL_VOTE_COMMENT;
    public static String URL_REPORT_COMMENT;
    public static String URL_DELETE_COMMENT;
    public static String URL_BLOCK_USER;

    /**
     * This is the content type of every okhttp3 request built in execute; the link request builds
     * its own equal one for the older client.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * These are the preference keys of the login state; keeping it in preferences lets the static
     * getters answer without an instance.
     */
    private static final String PREF_NETWORK_NAME = "cm_network_name";
    private static final String PREF_USER_NAME = "cm_user_name";
    private static final String PREF_SERVER_KEY = "cm_server_key";
    private static final String PREF_DISPLAY_NAME = "cm_display_name";
    private static final String PREF_ACCESS_TOKEN = "cm_access_token";
    private static final String PREF_ACCESS_SECRET = "cm_access_secret";
    /**
     * This flag separates the app's own device login from a login the user made. isLoggedIn and
     * isLoggedInSilently both need a server key and differ only on this flag.
     */
    private static final String PREF_SILENT = "cm_silent";
    private static final String PREF_TOS_ACCEPTED = "cm_tos_accepted";
    private static final String PREF_ANONYMOUS_NICKNAME = "cm_anonymous_nickname";
    private static final String PREF_LINKED_NETWORK = "cm_linked_network";
    private static final String PREF_IDENTITIES = "cm_identities";
    /**
     * The blocked authors are stored as one string, joined with newlines by saveBlockedUsers and
     * split again by splitBlocked.
     */
    private static final String PREF_BLOCKED_USERS = "cm_blocked_users";
    private static final String PREF_DEVICE_ID = "cm_device_id";

    static {
        // Runs once, when the class is first loaded, so the URLs exist before any instance or
        // static call uses them.
        updateURLs();
    }

    private static CommentsManager instance;

    private final Context context;
    /**
     * Every listener event is posted through this handler, so listeners always run on the main
     * thread whatever thread produced the result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the queued requests in submission order. For example, the silent login
     * queued by the constructor runs before any request queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * This is a copy-on-write list, so listeners can be added or removed from any thread while the
     * main thread iterates a snapshot of it.
     */
    private final List<CommentsListener> listeners = new CopyOnWriteArrayList<>();
    // Comment actions carry the server key, so a 403 is recovered by logging in again.
    private final OkHttpClient client;
    // Login calls go without the recovery interceptor, so a failed login never logs in again.
    private final OkHttpClient loginClient;
    /**
     * This is the older OkHttp client, used only by linkWithSocial; its call is enqueued
     * asynchronously and passes through no recovery interceptor.
     */
    private final com.squareup.okhttp.OkHttpClient linkClient;
    private final Gson gson = new Gson();

    /**
     * Keyed by cluster id. Reads and writes lock on this map itself.
     */
    private final LongSparseArray<ClusterComments> clusterComments = new LongSparseArray<>();
    /**
     * Keyed by item id. soapboxTypes is changed under this map's lock too, so the two stay in
     * step.
     */
    private final LongSparseArray<SoapboxComments> soapboxComments = new LongSparseArray<>();
    /**
     * The outer key is the comment type and the inner key is the comment id. It is loaded from the
     * database once, in the constructor, and guarded by synchronized on itself.
     */
    private final SparseArray<LongSparseArray<CommentMetadata>> metadatas;
    private final LongSparseArray<Integer> soapboxTypes = new LongSparseArray<>();
    /**
     * Holds the ids of hidden comments together with their replies' ids. These sets live in memory
     * only; nothing in this class writes them to storage.
     */
    private final Set<Long> deletedIds = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> reportedIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * This is a synchronized set, but iterating it still needs a lock on the set, which is why
     * saveBlockedUsers takes one.
     */
    private final Set<String> blockedUsers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Maps an item id to the trimmed text last posted to it successfully; isValidComment reads it.
     */
    private final LongSparseArray<String> lastPostedBodies = new LongSparseArray<>();

    // The social sign-in waiting for the link answer.
    private String pendingAccessToken;
    /**
     * Cleared by linkIdentity once it has saved this secret as part of the login.
     */
    private String pendingAccessSecret;
    // An action refused for a login error, run again once the terms of service are accepted.
    private Runnable pendingAction;

    private CommentsManager(Context context) {
        // The application context is kept so the long-lived singleton doesn't hold an Activity.
        this.context = context.getApplicationContext();
        // Comment actions use this client. Login calls go through loginClient instead.
        client = new OkHttpClient.Builder()
                .addInterceptor(new ServerKeyRecoveryInterceptor(this.context))
                .build();
        loginClient = new OkHttpClient();
        linkClient = new com.squareup.okhttp.OkHttpClient();
        // Reads all stored vote metadata on the thread that first calls getInstance.
        metadatas = CommentDBAdapter.getInstance(this.context).getAll();
        // Restores the blocked authors saved in preferences before any comments are filtered.
        blockedUsers.addAll(splitBlocked(SharedPreference.readString(PREF_BLOCKED_USERS, "")));
        // With comments enabled and no server key stored, the device identity logs in in the
        // background, so later requests have credentials.
        if (isEnabled() && TextUtils.isEmpty(getServerKey())) {
            loginSilently();
        }
    }

    /**
     * Synchronized, so the first caller creates the instance; later calls return it whatever
     * context they pass.
     */
    public static synchronized CommentsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommentsManager(context);
        }
        return instance;
    }

    /**
     * Rebuilds the backend URLs from the current locale's content host.
     */
    public static void updateURLs() {
        // The paths below are appended with no separator, so the content host value must carry its
        // own trailing slash.
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_LOGIN = URL_BASE + "api3/login_for_comments.json";
        URL_CHANGE_DISPLAY_NAME = URL_BASE + "api3/change_display_name.json";
        URL_ACCEPT_TOS = URL_BASE + "api3/accept_tos.json";
        URL_LINK_IDENTITY = URL_BASE + "api3/link_identity.json";
        URL_POST_COMMENT = URL_BASE + "api3/post_comment.json";
        URL_VOTE_COMMENT = URL_BASE + "api3/vote_comment.json";
        URL_REPORT_COMMENT = URL_BASE + "api3/report_comment.json";
        URL_DELETE_COMMENT = URL_BASE + "api3/delete_comment.json";
        URL_BLOCK_USER = URL_BASE + "api3/block_user.json";
    }

    /**
     * Comments live on the content host, so they are off when the locale has none.
     */
    public static boolean isEnabled() {
        // Reads the current locale on every call rather than URL_BASE, so it reflects a locale
        // change even before updateURLs runs.
        return !TextUtils.isEmpty(LocaleManager.getInstance().getCurrentLocale().getContentHost());
    }

    // ---------------------------------------------------------------------------------------
    // Login state

    public static String getNetworkName() {
        // Each getter reads the preference on every call and returns an empty string when nothing
        // is stored.
        return SharedPreference.readString(PREF_NETWORK_NAME, "");
    }

    public static String getUserName() {
        return SharedPreference.readString(PREF_USER_NAME, "");
    }

    public static String getServerKey() {
        return SharedPreference.readString(PREF_SERVER_KEY, "");
    }

    public static String getCurrentDisplayName() {
        return SharedPreference.readString(PREF_DISPLAY_NAME, "");
    }

    public static String getAccessToken() {
        return SharedPreference.readString(PREF_ACCESS_TOKEN, "");
    }

    public static String getAccessSecret() {
        return SharedPreference.readString(PREF_ACCESS_SECRET, "");
    }

    /**
     * The nickname typed for the anonymous identity.
     */
    public static String getAnonymousNickname() {
        return SharedPreference.readString(PREF_ANONYMOUS_NICKNAME, "");
    }

    public static LoginIdentity getCurrentUserIdentity() {
        // The identity is built fresh from the stored fields on each call, so changing it does not
        // change the login.
        LoginIdentity identity = new LoginIdentity(getUserName(), getNetworkName(), getCurrentDisplayName());
        identity.serverKey = getServerKey();
        return identity;
    }

    /**
     * Logged in by the user's own action, with a social network or with a nickname.
     */
    public static boolean isLoggedIn() {
        // Example: after a silent device login there is a server key and the silent flag is true,
        // so this is false while isLoggedInSilently is true.
        return !TextUtils.isEmpty(getServerKey()) && !SharedPreference.readBoolean(PREF_SILENT, false);
    }

    /**
     * Logged in only by the app itself, with the device identity.
     */
    public static boolean isLoggedInSilently() {
        return !TextUtils.isEmpty(getServerKey()) && SharedPreference.readBoolean(PREF_SILENT, false);
    }

    public static boolean isLoggedInAnonymously() {
        return isLoggedIn() && NETWORK_ANONYMOUS.equals(getNetworkName());
    }

    public static boolean isLoggedInToSocialNetwork() {
        // A user login with any network name other than the anonymous one counts as social.
        return isLoggedIn() && !TextUtils.isEmpty(getNetworkName()) && !NETWORK_ANONYMOUS.equals(getNetworkName());
    }

    public static boolean isAnonymousLinkedToSocial() {
        // Any non-empty linked network counts; the value itself is written by saveLogin and
        // linkIdentity.
        return !TextUtils.isEmpty(SharedPreference.readString(PREF_LINKED_NETWORK, ""));
    }

    /**
     * 0 when the user may act, 2 when not logged in (own profile: sign in), 4 when the terms of
     * service are not accepted yet.
     */
    public static int getLoginErrorCode() {
        // The login check comes before the terms check. For example, a silent login with the terms
        // flag set still gives 2, and a user login without the terms gives 4.
        if (!isLoggedIn()) {
            return 2;
        }
        if (!SharedPreference.readBoolean(PREF_TOS_ACCEPTED, false)) {
            return 4;
        }
        return 0;
    }

    public static boolean isCurrentUser(String userName) {
        // An empty author never matches, even when no user name is stored.
        return !TextUtils.isEmpty(userName) && userName.equals(getUserName());
    }

    public static boolean isCommentOwner(Comment comment) {
        // Unlike isCommentOwnerOfAnyNetwork, both the author id and the author's network must
        // match the current login.
        return comment != null && isCurrentUser(comment.authorNetworkID)
                && getNetworkName().equals(comment.authorNetwork);
    }

    /**
     * True when the comment was written by the current user or by any identity linked to it.
     */
    public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
        if (comment == null || TextUtils.isEmpty(comment.authorNetworkID)) {
            return false;
        }
        if (isCurrentUser(comment.authorNetworkID)) {
            return true;
        }
        // Linked identities are matched on user name alone; their network is not compared.
        for (LoginIdentity identity : readIdentities()) {
            if (comment.authorNetworkID.equals(identity.userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The credentials sent with every community request; empty when there is no login.
     */
    public static JsonObject getBaseJsonObject() {
        // A new object is returned on each call, so callers add their own fields to it. With no
        // server key it stays empty and the request goes out without credentials.
        JsonObject jsonObject = new JsonObject();
        if (!TextUtils.isEmpty(getServerKey())) {
            jsonObject.addProperty("networkName", getNetworkName());
            jsonObject.addProperty("userName", getUserName());
            jsonObject.addProperty("serverKey", getServerKey());
            jsonObject.addProperty("displayName", getCurrentDisplayName());
        }
        return jsonObject;
    }

    public static void addTZAndLocale(JsonObject jsonObject) {
        // This is the Java time-zone id of the device, not an offset.
        jsonObject.addProperty("timeZone", TimeZone.getDefault().getID());
        jsonObject.addProperty("locale", LocaleManager.getInstance().getCurrentLocale().getLang());
    }

    public JsonObject getLoginJsonObject(String networkName, String accessToken, String accessSecret) {
        // This public overload sends the stored user name and display name with the given network
        // and tokens.
        return getLoginJsonObject(networkName, accessToken, accessSecret, getUserName(), getCurrentDisplayName());
    }

    private JsonObject getLoginJsonObject(String networkName, String accessToken, String accessSecret,
                                          String userID, String displayName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("accessToken", accessToken);
        // A null secret or display name becomes "", so the JSON always carries every field.
        jsonObject.addProperty("accessSecret", accessSecret == null ? "" : accessSecret);
        jsonObject.addProperty("userID", userID);
        jsonObject.addProperty("displayName", displayName == null ? "" : displayName);
        // The subsystem and language come from the current locale, so a login sent after a locale
        // switch goes out with the new values.
        jsonObject.addProperty("subsystem", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        addTZAndLocale(jsonObject);
        return jsonObject;
    }

    public void saveNetworkFieldsOnLogin(String userName, String serverKey, String networkName,
                                         String accessToken, String accessSecret, boolean isSilent) {
        SharedPreference.writeString(PREF_USER_NAME, userName);
        SharedPreference.writeString(PREF_SERVER_KEY, serverKey);
        SharedPreference.writeString(PREF_NETWORK_NAME, networkName);
        SharedPreference.writeString(PREF_ACCESS_TOKEN, accessToken == null ? "" : accessToken);
        SharedPreference.writeString(PREF_ACCESS_SECRET, accessSecret == null ? "" : accessSecret);
        SharedPreference.writeBoolean(PREF_SILENT, isSilent);
    }

    /**
     * The stored login no longer works: it is dropped and listeners hear of the logout.
     */
    public void dispatchBadCredentials() {
        LogUtils.LOGW(TAG, "Bad credentials, logging out");
        // Empty strings and a false silent flag leave no server key, so isLoggedIn and
        // isLoggedInSilently both turn false. The terms flag and the stored identities stay as
        // they were.
        saveNetworkFieldsOnLogin("", "", "", "", "", false);
        SharedPreference.writeString(PREF_DISPLAY_NAME, "");
        handler.post(() -> {
            for (CommentsListener listener : listeners) {
                listener.onLogout();
            }
        });
    }

    /**
     * Logs in again with the stored Google credentials, in the background.
     */
    public void reviveGoogleLogin() {
        // These values are read before the task is queued, so the request carries the stored
        // network and tokens as they are at the time of the call.
        final String networkName = getNetworkName();
        final String accessToken = getAccessToken();
        final String accessSecret = getAccessSecret();
        final boolean silent = SharedPreference.readBoolean(PREF_SILENT, false);
        final JsonObject request = getLoginJsonObject(networkName, accessToken, accessSecret);
        executor.execute(() -> {
            try {
                // loginClient has no recovery interceptor, so a refusal here ends in the logout
                // below rather than another login.
                JsonObject answer = execute(loginClient, URL_LOGIN, request);
                if (answer != null && isSuccess(answer)) {
                    // On success only the key fields are rewritten and the silent flag is kept. No
                    // listener event is sent.
                    saveNetworkFieldsOnLogin(answer.get("userName").getAsString(),
                            answer.get("serverKey").getAsString(), networkName, accessToken, accessSecret, silent);
                    return;
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Reviving the Google login failed", e);
            }
            // This is reached for a non-2xx answer, for success false and for any exception,
            // including a missing userName or serverKey; each of them ends the login.
            dispatchBadCredentials();
        });
    }

    // ---------------------------------------------------------------------------------------
    // Login flows

    /**
     * The device's own id, made once and kept.
     */
    public static String getDeviceId() {
        String deviceId = SharedPreference.readString(PREF_DEVICE_ID, "");
        // The id is created on the first call and reused afterwards, so the device identity stays
        // stable across logins.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPreference.writeString(PREF_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    private static String getDeviceToken() {
        // The device identity sends this prefixed id as its access token.
        return "device-" + getDeviceId();
    }

    private void loginSilently() {
        // The device id is the user id and the display name is empty, so no nickname is sent.
        final JsonObject request = getLoginJsonObject(NETWORK_ANONYMOUS, getDeviceToken(), "", getDeviceId(), "");
        executor.execute(() -> {
            try {
                JsonObject answer = execute(loginClient, URL_LOGIN, request);
                // A login made by the user meanwhile is kept.
                if (answer != null && isSuccess(answer) && TextUtils.isEmpty(getServerKey())) {
                    // Stored with the silent flag set. Listeners get onLogin with isSilent true
                    // and no identities.
                    saveLogin(answer, NETWORK_ANONYMOUS, getDeviceToken(), "", true);
                    dispatchLogin(true, false, null);
                }
            } catch (Exception e) {
                // A failure is only logged; nothing here retries it, and the constructor runs once
                // per process.
                LogUtils.LOGW(TAG, "Silent login failed: " + e.getMessage());
            }
        });
    }

    /**
     * Logs in with the nickname the user typed, as the anonymous device identity.
     */
    public void loginAnonymously(String nickname) {
        // The device id stands as the user id and the typed nickname as the display name; login
        // stores the nickname once the server accepts it.
        login(NETWORK_ANONYMOUS, getDeviceId(), nickname, getDeviceToken(), "");
    }

    /**
     * Logs in with a network the user signed in to. When the user is logged in with a nickname,
     * the anonymous identity is linked to the social one instead.
     */
    public void login(final String networkName, final String userID, final String displayName,
                      final String accessToken, final String accessSecret) {
        // Only a social login made while a nickname login is active takes the linking path. A
        // silent login is not counted as anonymous here, so it logs in normally.
        if (!NETWORK_ANONYMOUS.equals(networkName) && isLoggedInAnonymously()) {
            linkWithSocial(networkName, userID, displayName, accessToken, accessSecret);
            return;
        }
        // The previous network is captured on the caller's thread, before saveLogin overwrites it,
        // so the migration check below compares the old network with the new one.
        final String previousNetwork = getNetworkName();
        final JsonObject request = getLoginJsonObject(networkName, accessToken, accessSecret, userID, displayName);
        executor.execute(() -> {
            try {
                JsonObject answer = execute(loginClient, URL_LOGIN, request);
                if (answer == null) {
                    // A null answer means a non-2xx response; -1 is the generic error code.
                    dispatchError(-1);
                    return;
                }
                if (!isSuccess(answer)) {
                    // The display name goes into the payload so a "name in use" error (code 3) can
                    // show the refused name.
                    dispatchError(errorCodeOf(answer), errorPayload(answer, displayName));
                    return;
                }
                saveLogin(answer, networkName, accessToken, accessSecret, false);
                // The nickname is kept only once the server took it, as a later link sends it on.
                if (NETWORK_ANONYMOUS.equals(networkName)) {
                    SharedPreference.writeString(PREF_ANONYMOUS_NICKNAME, displayName);
                }
                // onMigrate fires only when a social login replaces a different social network.
                // Moving from anonymous, from the device login or from no login doesn't count, and
                // neither does logging into the same network again.
                if (isLoggedInToSocialNetwork() && !TextUtils.isEmpty(previousNetwork)
                        && !NETWORK_ANONYMOUS.equals(previousNetwork) && !previousNetwork.equals(networkName)) {
                    final SocialNetwork network = SocialManager.getInstance().getSocial(networkName);
                    handler.post(() -> {
                        for (CommentsListener listener : listeners) {
                            listener.onMigrate(network);
                        }
                    });
                }
                // With more than one identity, listeners get the list and the user picks one
                // through chooseIdentity. Otherwise the current login is announced as chosen
                // automatically.
                ArrayList<LoginIdentity> identities = readIdentities();
                if (identities.size() > 1) {
                    dispatchLogin(false, true, identities);
                } else {
                    dispatchLogin(false, true, null);
                    dispatchIdentityChosen(getCurrentUserIdentity(), true);
                }
            } catch (Exception e) {
                // Exceptions thrown by saveLogin land here too, for example when the answer lacks
                // userName or serverKey.
                LogUtils.LOGE(TAG, "Login failed", e);
                dispatchError(-1);
            }
        });
    }

    private void saveLogin(JsonObject answer, String networkName, String accessToken, String accessSecret,
                           boolean isSilent) {
        // When userName or serverKey is missing, get returns null and the call throws; the
        // callers' catch blocks handle that.
        saveNetworkFieldsOnLogin(answer.get("userName").getAsString(), answer.get("serverKey").getAsString(),
                networkName, accessToken, accessSecret, isSilent);
        SharedPreference.writeString(PREF_DISPLAY_NAME, getString(answer, "displayName"));
        // A missing tosAccepted is taken as not accepted, so getLoginErrorCode then returns 4.
        SharedPreference.writeBoolean(PREF_TOS_ACCEPTED,
                answer.has("tosAccepted") && answer.get("tosAccepted").getAsBoolean());
        // The server's blocked authors are added to the local set and never replace it, so locally
        // blocked authors stay blocked.
        if (answer.has("blockedUsers") && answer.get("blockedUsers").isJsonArray()) {
            for (JsonElement element : answer.getAsJsonArray("blockedUsers")) {
                blockedUsers.add(element.getAsString());
            }
            saveBlockedUsers();
        }
        // The identities are kept as raw JSON for readIdentities to parse. An answer without an
        // array stores "[]", which clears the earlier identities.
        JsonArray identities = answer.has("identities") && answer.get("identities").isJsonArray()
                ? answer.getAsJsonArray("identities") : new JsonArray();
        SharedPreference.writeString(PREF_IDENTITIES, identities.toString());
        // linked is true when any identity has another network than the one just used. Example:
        // identities of AndroidDevice and one social network after an anonymous login give true,
        // and the stored linked network becomes AndroidDevice.
        boolean linked = false;
        for (LoginIdentity identity : readIdentities()) {
            if (!networkName.equals(identity.networkName)) {
                linked = true;
            }
        }
        SharedPreference.writeString(PREF_LINKED_NETWORK, linked ? networkName : "");
    }

    private void linkWithSocial(String networkName, String userID, String displayName,
                                String accessToken, String accessSecret) {
        // The tokens are kept in fields because the link answer arrives later, in
        // LinkIdentityCallback; linkIdentity saves them as the new login's tokens.
        pendingAccessToken = accessToken;
        pendingAccessSecret = accessSecret;
        // The anonymous side is sent with the stored credentials and the stored nickname, not the
        // current display name.
        JsonObject anonymous = new JsonObject();
        anonymous.addProperty("networkName", NETWORK_ANONYMOUS);
        anonymous.addProperty("userName", getUserName());
        anonymous.addProperty("serverKey", getServerKey());
        anonymous.addProperty("displayName", getAnonymousNickname());
        JsonObject request = new JsonObject();
        request.add("anonymous", anonymous);
        request.add("social", getLoginJsonObject(networkName, accessToken, accessSecret, userID, displayName));
        // The call is built for the older client and enqueued, so its answer arrives on OkHttp's
        // own thread, not on the executor.
        com.squareup.okhttp.Request linkRequest = new com.squareup.okhttp.Request.Builder()
                .url(URL_LINK_IDENTITY)
                .post(com.squareup.okhttp.RequestBody.create(
                        com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8"), request.toString()))
                .build();
        linkClient.newCall(linkRequest).enqueue(new LinkIdentityCallback(this, SocialManager.getInstance().getSocial(networkName)));
    }

    /**
     * The anonymous identity is now linked to the social one, which becomes the login; the
     * nickname stays the display name.
     */
    public void linkIdentity(LoginIdentity anonymousIdentity, LoginIdentity socialIdentity) {
        // The social identity becomes a user (non-silent) login, using the tokens saved by
        // linkWithSocial.
        saveNetworkFieldsOnLogin(socialIdentity.userName, socialIdentity.serverKey, socialIdentity.networkName,
                pendingAccessToken, pendingAccessSecret, false);
        // The nickname replaces the display name only when it is non-empty; otherwise the earlier
        // display name stays.
        if (!TextUtils.isEmpty(anonymousIdentity.displayName)) {
            SharedPreference.writeString(PREF_DISPLAY_NAME, anonymousIdentity.displayName);
        }
        socialIdentity.displayName = getCurrentDisplayName();
        // The stored identities become exactly these two, anonymous first, replacing whatever the
        // last login stored.
        JsonArray identities = new JsonArray();
        identities.add(gson.toJsonTree(anonymousIdentity));
        identities.add(gson.toJsonTree(socialIdentity));
        SharedPreference.writeString(PREF_IDENTITIES, identities.toString());
        SharedPreference.writeString(PREF_LINKED_NETWORK, socialIdentity.networkName);
        pendingAccessToken = null;
        pendingAccessSecret = null;
        final String from = anonymousIdentity.networkName;
        final String to = socialIdentity.networkName;
        // Both events go through the same main-thread handler, so listeners see onIdentityLinked
        // before the onLogin queued just after it.
        handler.post(() -> {
            for (CommentsListener listener : listeners) {
                listener.onIdentityLinked(from, to);
            }
        });
        dispatchLogin(false, true, null);
    }

    /**
     * Makes one of the identities the login returned the current one.
     */
    public void chooseIdentity(LoginIdentity identity) {
        // A social identity keeps the stored tokens; the anonymous one gets the device token and
        // an empty secret, as at its first login.
        String accessToken = getAccessToken();
        String accessSecret = getAccessSecret();
        if (NETWORK_ANONYMOUS.equals(identity.networkName)) {
            accessToken = getDeviceToken();
            accessSecret = "";
        }
        // Stored as a user login (not silent). The terms flag and the identity list are left
        // unchanged.
        saveNetworkFieldsOnLogin(identity.userName, identity.serverKey, identity.networkName,
                accessToken, accessSecret, false);
        SharedPreference.writeString(PREF_DISPLAY_NAME, identity.displayName == null ? "" : identity.displayName);
        dispatchIdentityChosen(identity, false);
    }

    public static ArrayList<LoginIdentity> readIdentities() {
        // A new list is returned on each call, and it is empty when no identities are stored.
        ArrayList<LoginIdentity> identities = new ArrayList<>();
        String stored = SharedPreference.readString(PREF_IDENTITIES, "");
        if (!TextUtils.isEmpty(stored)) {
            Gson gson = new Gson();
            for (JsonElement element : new JsonParser().parse(stored).getAsJsonArray()) {
                identities.add(gson.fromJson(element, LoginIdentity.class));
            }
        }
        return identities;
    }

    /**
     * Sends the acceptance of the terms of service; after it, onAccepted runs on the main thread
     * together with the action that was refused for it.
     */
    public void acceptTermsOfService(@Nullable final Runnable onAccepted) {
        // The credentials are captured on the caller's thread, before the request is queued.
        final JsonObject request = getBaseJsonObject();
        executor.execute(() -> {
            JsonObject answer = post(URL_ACCEPT_TOS, request);
            if (answer != null && isSuccess(answer)) {
                SharedPreference.writeBoolean(PREF_TOS_ACCEPTED, true);
                // The pending action is taken and cleared on the executor, then run on the main
                // thread before onAccepted. The action calls its own method again, which re-checks
                // the login.
                final Runnable action = pendingAction;
                pendingAction = null;
                handler.post(() -> {
                    if (action != null) {
                        action.run();
                    }
                    if (onAccepted != null) {
                        onAccepted.run();
                    }
                });
            } else {
                // On failure the pending action stays, so a later successful acceptance can still
                // run it.
                dispatchError(answer == null ? -1 : errorCodeOf(answer));
            }
        });
    }

    /**
     * Runs on the caller's (background) thread.
     */
    public void changeDisplayName(String newDisplayName) {
        // Only a missing login stops the change; unaccepted terms (code 4) still let the request
        // go out. The request blocks this thread, so the caller must not be the main thread.
        int errorCode = getLoginErrorCode();
        if (errorCode == 2) {
            dispatchError(errorCode);
            return;
        }
        JsonObject request = getBaseJsonObject();
        request.addProperty("newDisplayName", newDisplayName);
        JsonObject answer = post(URL_CHANGE_DISPLAY_NAME, request);
        if (answer == null) {
            dispatchError(-1);
        } else if (isSuccess(answer)) {
            // The server's returned name is preferred, and the requested one is used only when the
            // answer has none.
            final String displayName = answer.has("displayName") ? getString(answer, "displayName") : newDisplayName;
            SharedPreference.writeString(PREF_DISPLAY_NAME, displayName);
            // While logged in with a nickname, the stored nickname follows the change, so a later
            // link sends the new one.
            if (isLoggedInAnonymously()) {
                SharedPreference.writeString(PREF_ANONYMOUS_NICKNAME, displayName);
            }
            handler.post(() -> {
                for (CommentsListener listener : listeners) {
                    listener.onDisplayNameChanged(displayName);
                }
            });
        } else {
            dispatchError(errorCodeOf(answer), errorPayload(answer, newDisplayName));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    public void addListener(CommentsListener listener) {
        // Null and duplicate listeners are ignored, so each registered listener hears each event
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CommentsListener listener) {
        listeners.remove(listener);
    }

    /**
     * The args are handed to onError unchanged; errorPayload builds them for codes 3 and 5.
     */
    private void dispatchError(final int errorCode, final Object... args) {
        LogUtils.LOGIP(TAG, "Dispatching error %d", errorCode);
        handler.post(() -> {
            for (CommentsListener listener : listeners) {
                listener.onError(errorCode, args);
            }
        });
    }

    private void dispatchLogin(final boolean isSilent, final boolean isUserLogin,
                               @Nullable final ArrayList<LoginIdentity> identities) {
        handler.post(() -> {
            // The ads-removal check skips while nobody is logged in, and its answer is per user.
            AdsRemovalHelper.getInstance(context).checkAdRemovalStatus();
            for (CommentsListener listener : listeners) {
                listener.onLogin(isSilent, isUserLogin, identities);
            }
        });
    }

    private void dispatchIdentityChosen(final LoginIdentity identity, final boolean isAutoLogin) {
        handler.post(() -> {
            for (CommentsListener listener : listeners) {
                listener.onLoginIdentityChosen(identity, isAutoLogin);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Comments store

    public void addClusterComments(ClusterComments comments) {
        // This replaces any comments already stored for the same cluster.
        synchronized (clusterComments) {
            clusterComments.put(comments.getClusterID(), comments);
        }
    }

    @Nullable
    public ClusterComments getClusterComments(long clusterID) {
        synchronized (clusterComments) {
            return clusterComments.get(clusterID);
        }
    }

    /**
     * The type is kept so refilter can filter these comments with it later.
     */
    public void addSoapboxComments(SoapboxComments comments, long id, int type) {
        synchronized (soapboxComments) {
            soapboxComments.put(id, comments);
            soapboxTypes.put(id, type);
        }
    }

    @Nullable
    public SoapboxComments getSoapboxComments(long id) {
        synchronized (soapboxComments) {
            return soapboxComments.get(id);
        }
    }

    /**
     * The newest comment of a cluster with the cluster's comment count, or null when its comments
     * are not loaded.
     */
    @Nullable
    public LatestComment getLatestComment(long clusterID) {
        // Null means the cluster's comments were never added to the store.
        ClusterComments comments = getClusterComments(clusterID);
        if (comments == null) {
            return null;
        }
        LatestComment latestComment = new LatestComment();
        if (comments.comments != null) {
            // Only the count is filled in, as the sum of flatten() sizes of the top-level
            // comments.
            for (Comment comment : comments.comments) {
                latestComment.maxCommentsInCluster += comment.flatten().size();
            }
        }
        return latestComment;
    }

    /**
     * True when the filter hides some of the cluster's totalComments comments.
     */
    public boolean hasAnyFilteredComments(int type, long clusterID, int totalComments) {
        // Example: totalComments 10 with 8 comments left after filtering gives true. A cluster
        // that isn't stored gives false.
        ClusterComments comments = getClusterComments(clusterID);
        if (comments == null) {
            return false;
        }
        return comments.getAllCommentsFiltered().size() < totalComments;
    }

    @Nullable
    public CommentMetadata getMetadata(int type, long commentId) {
        synchronized (metadatas) {
            // Null is returned when the type has no map yet or the comment has no entry.
            LongSparseArray<CommentMetadata> ofType = metadatas.get(type);
            return ofType == null ? null : ofType.get(commentId);
        }
    }

    /**
     * In memory only; the vote is stored once the server took it.
     */
    private void putMetadata(int type, long commentId, @Nullable CommentMetadata metadata) {
        synchronized (metadatas) {
            LongSparseArray<CommentMetadata> ofType = metadatas.get(type);
            if (ofType == null) {
                ofType = new LongSparseArray<>();
                metadatas.put(type, ofType);
            }
            // Passing null removes the entry; vote relies on this to roll back to "no vote".
            if (metadata == null) {
                ofType.remove(commentId);
            } else {
                ofType.put(commentId, metadata);
            }
        }
    }

    /**
     * Rebuilds the filtered lists of every stored item after a delete, report or block.
     */
    private void refilter() {
        // Stored clusters are filtered as type 0. Each map is locked separately, on the caller's
        // thread.
        synchronized (clusterComments) {
            for (int i = 0; i < clusterComments.size(); i++) {
                clusterComments.valueAt(i).filter(this, 0);
            }
        }
        synchronized (soapboxComments) {
            for (int i = 0; i < soapboxComments.size(); i++) {
                Integer type = soapboxTypes.get(soapboxComments.keyAt(i));
                // A soapbox entry without a stored type is filtered as type 1.
                soapboxComments.valueAt(i).filter(this, type == null ? 1 : type);
            }
        }
    }

    /**
     * Removes, in place, deleted and reported comments, the comments of blocked users, and the
     * replies under any of them.
     */
    public void filterComments(ArrayList<Comment> comments, int type) {
        // The ids are collected first and removed in a second pass with the iterator, because
        // removing inside a for-each would throw ConcurrentModificationException. Example: with a
        // flat list holding A, blocked B and B's reply C, both B and C go.
        Set<Long> removed = new HashSet<>();
        for (Comment comment : comments) {
            if (isFilteredOut(comment, type)) {
                for (Comment cmt : comment.flatten()) {
                    removed.add(cmt.id);
                }
            }
        }
        Iterator<Comment> iterator = comments.iterator();
        while (iterator.hasNext()) {
            if (removed.contains(iterator.next().id)) {
                iterator.remove();
            }
        }
    }

    private boolean isFilteredOut(Comment comment, int type) {
        // A comment is hidden when its id was deleted or reported, or when its author is blocked.
        return deletedIds.contains(comment.id) || reportedIds.contains(comment.id)
                || isCommentingUserBlocked(comment.authorNetworkID);
    }

    public boolean isCommentingUserBlocked(String authorNetworkID) {
        // A null author is never blocked.
        return authorNetworkID != null && blockedUsers.contains(authorNetworkID);
    }

    public boolean isValidCommentContent(String comment) {
        // A whitespace-only text counts as empty.
        return comment != null && !comment.trim().isEmpty();
    }

    /**
     * Valid content that is not the text just posted to the same item.
     */
    public boolean isValidComment(String body, long id) {
        if (!isValidCommentContent(body)) {
            return false;
        }
        synchronized (lastPostedBodies) {
            // get returns null for an item nothing was posted to, which never equals the text.
            // Example: after posting "hi " to item 5, "hi" is refused for item 5 but accepted for
            // item 6.
            return !body.trim().equals(lastPostedBodies.get(id));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Comment actions

    public void post(final CommentPostData postData) {
        send(postData, false);
    }

    public void reply(final CommentPostData postData) {
        send(postData, true);
    }

    private void send(final CommentPostData postData, final boolean isReply) {
        // On a login refusal the call is kept as the only pending action, replacing any earlier
        // one.
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            pendingAction = () -> send(postData, isReply);
            dispatchError(errorCode);
            return;
        }
        // Invalid content gives the generic error and isn't kept as pending.
        if (!isValidCommentContent(postData.comment)) {
            dispatchError(-1);
            return;
        }
        final JsonObject request = getBaseJsonObject();
        request.addProperty("body", postData.comment);
        request.addProperty("commentType", postData.type);
        request.addProperty("type", postData.getStringType());
        request.addProperty("itemID", postData.id);
        request.addProperty("clusterID", postData.clusterId);
        // Top-level comments, and replies without a parent, send inReplyTo 0.
        request.addProperty("inReplyTo", isReply && postData.parent != null ? postData.parent.id : 0);
        executor.execute(() -> {
            JsonObject answer = post(URL_POST_COMMENT, request);
            if (answer == null) {
                dispatchError(-1);
                return;
            }
            if (!isSuccess(answer)) {
                dispatchError(errorCodeOf(answer), errorPayload(answer, null));
                return;
            }
            // The stored comment is the server's version from the answer, not the text that was
            // sent.
            final Comment comment = gson.fromJson(answer.get("comment"), Comment.class);
            synchronized (lastPostedBodies) {
                // The body is recorded only after the server accepts it, so a failed post can be
                // sent again unchanged.
                lastPostedBodies.put(postData.id, postData.comment.trim());
            }
            // The store is updated on the executor thread before listeners hear of the new
            // comment.
            final int position = addToStore(postData, comment);
            handler.post(() -> {
                for (CommentsListener listener : listeners) {
                    if (isReply) {
                        listener.onReplied(comment, position, postData.id);
                    } else {
                        listener.onPosted(comment, position, postData.id);
                    }
                }
            });
        });
    }

    /**
     * Puts a new comment into the stored comments of its item (a reply after its parent's
     * replies, a comment at the end) and returns its position in the item's filtered list.
     */
    private int addToStore(CommentPostData postData, Comment comment) {
        // Type 0 is stored per cluster under clusterId; every other type is stored per item under
        // postData.id, with its type kept for refiltering.
        if (postData.type == 0) {
            synchronized (clusterComments) {
                ClusterComments stored = clusterComments.get(postData.clusterId);
                // A new object replaces the stored one, but only the top-level list is copied. A
                // reply is added to the parent Comment object, which the earlier list shares.
                ClusterComments updated = new ClusterComments();
                updated.clusterID = postData.clusterId;
                updated.comments = withComment(stored == null ? null : stored.comments, comment);
                updated.assureFlatten();
                updated.filter(this, 0);
                clusterComments.put(postData.clusterId, updated);
                // indexOf gives -1 when the new comment is not in the filtered list, and Math.max
                // turns that into position 0.
                return Math.max(0, updated.getAllCommentsFiltered().indexOf(comment));
            }
        }
        synchronized (soapboxComments) {
            SoapboxComments stored = soapboxComments.get(postData.id);
            SoapboxComments updated = new SoapboxComments(withComment(stored == null ? null : stored.comments, comment));
            updated.assureFlatten();
            updated.filter(this, postData.type);
            soapboxComments.put(postData.id, updated);
            soapboxTypes.put(postData.id, postData.type);
            return Math.max(0, updated.getAllCommentsFiltered().indexOf(comment));
        }
    }

    private static List<Comment> withComment(@Nullable List<Comment> comments, Comment comment) {
        List<Comment> result = comments == null ? new ArrayList<Comment>() : new ArrayList<>(comments);
        // The parent is searched in every top comment's flatten(). When no parent with the
        // inReplyTo id is found, the reply is appended at the top level.
        if (comment.inReplyTo != 0) {
            for (Comment top : result) {
                for (Comment cmt : top.flatten()) {
                    if (cmt.id == comment.inReplyTo) {
                        if (cmt.replies == null) {
                            cmt.replies = new ArrayList<>();
                        }
                        cmt.replies.add(comment);
                        return result;
                    }
                }
            }
        }
        result.add(comment);
        return result;
    }

    public void vote(final Comment comment, final int type, final boolean upVote, final long itemId) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            pendingAction = () -> vote(comment, type, upVote, itemId);
            dispatchError(errorCode);
            return;
        }
        // Voting on one's own comment, from any linked identity, gives code 7.
        if (isCommentOwnerOfAnyNetwork(comment)) {
            dispatchError(7);
            return;
        }
        CommentMetadata metadata = getMetadata(type, comment.id);
        // Repeating the same vote gives code 8 locally. Switching from up to down, or the other
        // way, is allowed.
        if (metadata != null && ((upVote && metadata.isUpVoted()) || (!upVote && metadata.isDownVoted()))) {
            dispatchError(8);
            return;
        }
        // The vote shows at once and is taken back when the server refuses it.
        final CommentMetadata previous = metadata;
        final int previousUp = comment.upVotes;
        final int previousDown = comment.downVotes;
        // The earlier vote is taken back before the new one is added. Example: up 10, down 2 with
        // an earlier up vote, then a down vote, gives up 9, down 3.
        if (previous != null && previous.isUpVoted()) {
            comment.upVotes--;
        } else if (previous != null && previous.isDownVoted()) {
            comment.downVotes--;
        }
        if (upVote) {
            comment.upVotes++;
        } else {
            comment.downVotes++;
        }
        final CommentMetadata voted = new CommentMetadata(comment.id, type, upVote);
        putMetadata(type, comment.id, voted);

        final JsonObject request = getBaseJsonObject();
        request.addProperty("commentID", comment.id);
        request.addProperty("commentType", type);
        request.addProperty("itemID", itemId);
        request.addProperty("vote", upVote ? "up_vote" : "down_vote");
        executor.execute(() -> {
            JsonObject answer = post(URL_VOTE_COMMENT, request);
            // The result is -1 for no answer, 0 for success, and otherwise the mapped error code.
            int code = answer == null ? -1 : isSuccess(answer) ? 0 : errorCodeOf(answer);
            if (code == 0) {
                // On success the server's counts replace the locally adjusted ones.
                if (answer.has("upVotes")) {
                    comment.upVotes = answer.get("upVotes").getAsInt();
                }
                if (answer.has("downVotes")) {
                    comment.downVotes = answer.get("downVotes").getAsInt();
                }
            }
            if (code == 0 || code == 8) {
                // The server has this vote (a second one is refused but stays shown).
                CommentDBAdapter.getInstance(context).updateOrInsert(voted);
            } else {
                // The rollback restores the counts and the earlier metadata; a null earlier
                // metadata removes the entry.
                comment.upVotes = previousUp;
                comment.downVotes = previousDown;
                putMetadata(type, comment.id, previous);
            }
            // The error is dispatched before onVoted. onVoted is sent in every case, carrying the
            // restored counts after a failure.
            if (code != 0) {
                dispatchError(code, errorPayload(answer, null));
            }
            handler.post(() -> {
                for (CommentsListener listener : listeners) {
                    listener.onVoted(comment, upVote, itemId);
                }
            });
        });
    }

    /**
     * Hides the comment (and its replies) for this user and reports it. False when the user has to
     * log in or accept the terms first.
     */
    public boolean report(final Comment comment, final int type, final CommentPostData postData) {
        // A refusal keeps this report as the pending action and returns false.
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            pendingAction = () -> report(comment, type, postData);
            dispatchError(errorCode);
            return false;
        }
        // The replies' ids are hidden too, so a reply under the reported comment disappears with
        // it.
        for (Comment cmt : comment.flatten()) {
            reportedIds.add(cmt.id);
        }
        // Hiding happens before the request and isn't undone if the server fails.
        refilter();

        final JsonObject request = getBaseJsonObject();
        request.addProperty("commentID", comment.id);
        request.addProperty("commentType", type);
        request.addProperty("itemID", postData.id);
        request.addProperty("clusterID", postData.clusterId);
        executor.execute(() -> {
            JsonObject answer = post(URL_REPORT_COMMENT, request);
            if (answer != null && isSuccess(answer)) {
                handler.post(() -> {
                    for (CommentsListener listener : listeners) {
                        listener.onReported(comment, postData.id);
                    }
                });
            } else {
                // Without an answer the code is -1 and errorPayload gives an empty array.
                dispatchError(answer == null ? -1 : errorCodeOf(answer), errorPayload(answer, null));
            }
        });
        return true;
    }

    /**
     * Deletes an own comment with its replies. False when it is not the user's or the user has to
     * log in first.
     */
    public boolean delete(final Comment comment, final CommentPostData postData) {
        // Unlike send, vote and report, a refused delete isn't kept as pending.
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            dispatchError(errorCode);
            return false;
        }
        // Deleting someone else's comment returns false with only a log entry and no listener
        // error.
        if (!isCommentOwnerOfAnyNetwork(comment)) {
            LogUtils.LOGW(TAG, "Called delete without ownership of the comment");
            return false;
        }
        // The comment and its replies are hidden at once, and a failed request only reports an
        // error.
        for (Comment cmt : comment.flatten()) {
            deletedIds.add(cmt.id);
        }
        refilter();
        final JsonObject request = getBaseJsonObject();
        request.addProperty("commentID", comment.id);
        request.addProperty("commentType", postData.type);
        request.addProperty("itemID", postData.id);
        request.addProperty("clusterID", postData.clusterId);
        executor.execute(() -> {
            JsonObject answer = post(URL_DELETE_COMMENT, request);
            if (answer == null || !isSuccess(answer)) {
                dispatchError(answer == null ? -1 : errorCodeOf(answer), errorPayload(answer, null));
            }
        });
        return true;
    }

    public boolean blockUser(String authorNetworkID, String displayName) {
        // Blocking without an entry sends item 0 and type -1.
        return blockUser(authorNetworkID, 0, -1, displayName);
    }

    /**
     * Hides everything by the author from now on. False for an empty author, the user himself, or
     * when the user is not logged in.
     */
    public boolean blockUser(final String authorNetworkID, long entryID, int entryType, String displayName) {
        // An empty author or the current user is refused before any login check.
        if (TextUtils.isEmpty(authorNetworkID) || isCurrentUser(authorNetworkID)) {
            return false;
        }
        int errorCode = getLoginErrorCode();
        // Only a missing login stops a block; unaccepted terms don't.
        if (errorCode == 2) {
            dispatchError(errorCode);
            return false;
        }
        // The block is stored and applied locally, and listeners are told, before the server is
        // asked. A server failure is only logged.
        blockedUsers.add(authorNetworkID);
        saveBlockedUsers();
        refilter();
        final JsonObject request = getBaseJsonObject();
        request.addProperty("blockedUser", authorNetworkID);
        request.addProperty("blockedDisplayName", displayName == null ? "" : displayName);
        request.addProperty("itemID", entryID);
        request.addProperty("commentType", entryType);
        handler.post(() -> {
            for (CommentsListener listener : listeners) {
                listener.onUserBlocked(authorNetworkID);
            }
        });
        executor.execute(() -> {
            JsonObject answer = post(URL_BLOCK_USER, request);
            if (answer == null || !isSuccess(answer)) {
                LogUtils.LOGW(TAG, "Block of " + authorNetworkID + " was not stored on the server");
            }
        });
        return true;
    }

    private void saveBlockedUsers() {
        // Iterating a synchronized set needs a lock on the set itself, and join iterates it.
        synchronized (blockedUsers) {
            SharedPreference.writeString(PREF_BLOCKED_USERS, TextUtils.join("\n", blockedUsers));
        }
    }

    private static List<String> splitBlocked(String stored) {
        List<String> users = new ArrayList<>();
        // The empty check matters because splitting "" gives one empty element, which would be
        // added as a blocked author.
        if (!TextUtils.isEmpty(stored)) {
            Collections.addAll(users, stored.split("\n"));
        }
        return users;
    }

    /**
     * The owner sees delete; everyone else sees report and block.
     */
    public void updateBottomSheetVisibilities(LinearLayout bottomSheetView, final Comment comment,
                                              final CommentViewActionListener listener) {
        // The layout must contain these three ids, or findViewById returns null and the calls
        // below throw.
        View report = bottomSheetView.findViewById(R.id.action_report);
        View delete = bottomSheetView.findViewById(R.id.action_delete);
        View block = bottomSheetView.findViewById(R.id.action_block);

        // The click listeners are set again on every call, so they always act on the comment
        // passed in.
        report.setOnClickListener(v -> listener.onReportPressed(comment));
        delete.setOnClickListener(v -> listener.onDeletePressed(comment));
        block.setOnClickListener(v -> listener.onBlockPressed(comment));

        // Ownership covers linked identities, so the user's comments from another network also
        // show delete.
        if (isCommentOwnerOfAnyNetwork(comment)) {
            delete.setVisibility(View.VISIBLE);
            report.setVisibility(View.GONE);
            block.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.GONE);
            report.setVisibility(View.VISIBLE);
            block.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    @Nullable
    private JsonObject post(String url, JsonObject body) {
        // Only IOException becomes null here; other exceptions, such as a body that isn't JSON,
        // propagate to the caller.
        try {
            return execute(client, url, body);
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Request to " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null for an answer that isn't 2xx.
     */
    @Nullable
    private static JsonObject execute(OkHttpClient httpClient, String url, JsonObject body) throws IOException {
        // The call blocks until the answer arrives. Android throws NetworkOnMainThreadException on
        // the main thread, so callers run this in the background.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                LogUtils.LOGW(TAG, String.format("%s answered %d", url, response.code()));
                return null;
            }
            // getAsJsonObject throws when the body is valid JSON but not an object.
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    private static boolean isSuccess(JsonObject answer) {
        // A missing success field counts as failure.
        return answer.has("success") && answer.get("success").getAsBoolean();
    }

    private static String getString(JsonObject answer, String key) {
        JsonElement element = answer.get(key);
        // A missing key or a JSON null gives "".
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * The error codes of BaseErrorHandler for the server's error text.
     */
    static int errorCodeOf(@NonNull JsonObject answer) {
        // The server's text must match one of these strings exactly. Any other text, or "unknown"
        // when it is empty, goes through ErrorCodeMapper, and an exception there gives -1.
        String error = getString(answer, "error");
        switch (error) {
            case "Terms of service not accepted":
                return 4;
            case "User is banned":
                return 5;
            case "Display name already in use":
                return 3;
            case "Can't vote on own comment":
                return 7;
            case "No such user":
            case "Not logged in":
                return 2;
            default:
                BaseResponse response = new BaseResponse();
                response.error = TextUtils.isEmpty(error) ? "unknown" : error;
                try {
                    return new ErrorCodeMapper<BaseResponse>().apply(response).errorCode;
                } catch (Exception e) {
                    return -1;
                }
        }
    }

    /**
     * The payload BaseErrorHandler and the dialogs read: the ban's end for a ban, the refused
     * name for a name in use.
     */
    private static Object[] errorPayload(@Nullable JsonObject answer, @Nullable String name) {
        // No answer means no payload. An error answer is mapped again here to choose the payload.
        if (answer == null) {
            return new Object[0];
        }
        int code = errorCodeOf(answer);
        if (code == 5) {
            // A ban answer without banTime gives a payload holding null.
            Long banTime = answer.has("banTime") ? answer.get("banTime").getAsLong() : null;
            return new Object[]{banTime};
        }
        if (code == 3) {
            return new Object[]{name};
        }
        return new Object[0];
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Events of the comments backend, delivered on the main thread.
     */
    public interface CommentsListener {
        void onDisplayNameChanged(String displayName);

        /**
         * The codes used here: -1 for no answer or a generic failure, 2 not logged in, 3 name in
         * use, 4 terms not accepted, 5 banned, 7 own comment, 8 repeated vote, plus any code
         * ErrorCodeMapper returns.
         */
        void onError(int what, Object... args);

        /**
         * isSilentLogin is true only for the device login and isNFLogin true for logins the user
         * made. identities is non-null only when the login returned more than one.
         */
        void onLogin(boolean isSilentLogin, boolean isNFLogin, @Nullable ArrayList<LoginIdentity> identities);

        void onLogout();

        void onMigrate(SocialNetwork toNetwork);

        void onVoted(Comment comment, boolean isUpVote, long itemId);

        void onIdentityLinked(String fromNetwork, String toNetwork);

        /**
         * The position is the reply's index in the item's filtered list, and 0 when it isn't
         * there.
         */
        void onReplied(Comment comment, int position, long itemId);

        void onUserBlocked(String authorNetworkID);

        /**
         * isAutoLogin is true when a login had one identity or fewer and picked the current one
         * itself, and false when it comes from chooseIdentity.
         */
        void onLoginIdentityChosen(@NonNull LoginIdentity identity, boolean isAutoLogin);

        void onPosted(Comment comment, int position, long itemId);

        void onReported(Comment comment, long itemId);
    }

    /**
     * The no-op listener, under the name the screens use; BaseCommentsListener is the one
     * implementation.
     */
    public static class BaseCommentListener extends BaseCommentsListener {
    }
}
