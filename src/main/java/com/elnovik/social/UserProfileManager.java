/*
 * Loads, parses and caches a signed-in user's profile, engagement feed and badges, and keeps a set
 * of the users that identity follows. One shared instance comes from getInstance. Its constructor
 * loads stored engagement metadata and the badge-name config asset, may start a one-time data
 * migration, and fetches the current identity's follows. Profile and engagement requests go
 * through HTTPSConnection callbacks to static URLs that updateURLs builds from the current locale.
 * Follow requests go through RxJava on the IO scheduler. Engagement seen/clicked flags are kept
 * both in memory and in EngagementsDBAdapter, and they decide the notification count.
 */
package com.elnovik.social;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.connection.NetworkService;
import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.follow.GetFollowingFollowersResponse;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.InFeed;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.BadgeDrawable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.elnovik.utilities.CommonUtilities.encodeParam;
import static com.elnovik.utilities.LogUtils.LOGI;

/**
 * This class represents a Manager for fetching the Users profile data,
 *
 */
public class UserProfileManager {

    public static final String TAG = UserProfileManager.class.getCanonicalName();

    public static String URL_BASE;      // Base System's host
    public static String URL_BASE_HTTPS;

    // slug of current system
    public static String URL_PERSONAL_ENG;

    // all systems
    public static String URL_PERSONAL_PROFILE;

    // one system
    public static String URL_PERSONAL_PROFILE_SUBSYSTEM;

    /**
     * Unlike the other URLs, this one is a format template: the first slot takes the destination
     * subsystem and the second takes the source subsystem (filled in
     * migrateUserDataFromSubsystem).
     */
    public static String URL_UPDATE_PERSONAL_PROFILE;
    public static String URL_MIGRATE_USER_DATA_FROM_SUBSYS;

    static {
        // initialize those constants
        updateURLs();
    }


    /**
     * Replaced as a whole by parseUserEngagementResponse on the HTTP callback thread, and read by
     * markEngagementsAsSeen. It holds the most recently parsed feed, in reversed order. It starts
     * as an empty list, so marking before any fetch does nothing.
     */
    private volatile List<UserEngagement> lastEngagementQueried;

    /**
     * In-memory copy of the stored engagement metadata. After construction it is read and changed
     * only inside synchronized methods. Lookups use contains and indexOf, so they depend on
     * EngagementMetadata's equality.
     */
    private List<EngagementMetadata> metadataList;
    private HTTPSConnection mClient;


    /**
     * Asset whose JSON is parsed into Config; it supplies badge names, topic names and subsystem
     * colors.
     */
    private static final String CONFIG_PATH = "up_config.json";
    private static UserProfileManager mInstance = null;

    /**
     * The application context, so the singleton does not hold on to the caller's activity context.
     */
    private final Context mCon;
    /**
     * Holds only userName strings, so two identities on different networks with the same userName
     * count as one.
     */
    private final Set<String> followedUsers;
    /**
     * Can be null when parsing yields nothing. Every reader checks for that, directly or through
     * getConfigNames and hasValidConfig.
     */
    private Config config;

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context argument.
     */
    public static UserProfileManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(context);
        }
        return mInstance;
    }

    /**
     * Private constructor
     */
    private UserProfileManager(Context context) {
        mCon = context.getApplicationContext();
        mClient = new HTTPSConnection(mCon);
        // Old rows are pruned before getAll, so pruned engagements never enter metadataList.
        EngagementsDBAdapter.getInstance(mCon).clearOldEntries();
        metadataList = EngagementsDBAdapter.getInstance(mCon).getAll();
        lastEngagementQueried = new ArrayList<>();
        // Filled on an IO thread and read on the UI thread.
        followedUsers = Collections.synchronizedSet(new HashSet<>());

        long start = System.currentTimeMillis();
        String data = CommonUtilities.loadFromAsset(mCon, CONFIG_PATH);
        Type type = new TypeToken<Config>() {
        }.getType();
        // The TypeToken gives Gson the full target type. The result is the nested
        // Config/Names/BadgeNames object graph.
        config = new Gson().fromJson(data, type);
        LOGI(TAG, "Config took " + DateTimeUtil.millisSince(start));

        // Runs after mClient is assigned, because the migration posts through it.
        maybeDoUserDataMigration();

        // When a session already exists at construction, an identity is built from the stored
        // session fields so the follow set is filled without waiting for a login event.
        if (CommentsManager.isLoggedIn()) {
            Crashlytics.setUserName(CommentsManager.getCurrentDisplayName());
            LoginIdentity loginIdentity = new LoginIdentity();
            loginIdentity.serverKey = CommentsManager.getServerKey();
            loginIdentity.networkName = CommentsManager.getNetworkName();
            loginIdentity.userName = CommentsManager.getUserName();
            loginIdentity.displayName = CommentsManager.getCurrentDisplayName();
            updateFollowing(loginIdentity);
        }
        // A later user login or identity choice fetches the follows of that identity.
        CommentsManager.getInstance(mCon).addListener(new CommentsManager.BaseCommentListener() {
            @Override
            public void onLoginIdentityChosen(@NonNull LoginIdentity identity, boolean isAutoLogin) {
                updateFollowing(identity);
            }
        });
    }

    /**
     * Updated the tagline that is used in getUserProfile
     *
     * @param tagline  updated tagline
     * @param listener The task listener
     */
    public void updateUserTagline(String tagline, final TaskListener<String> listener) {
        // With an empty tagline or no logged-in user, nothing is sent and the listener is never
        // called. The request body is the session's base object plus a "tagline" field.
        if (!TextUtils.isEmpty(tagline) && CommentsManager.isLoggedIn()) {
            JsonObject obj = CommentsManager.getBaseJsonObject();
            obj.addProperty("tagline", tagline);
            mClient.postDataAsync(URL_UPDATE_PERSONAL_PROFILE, obj.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listener != null) {
                        listener.onError();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply is reported as an error, the same as a network failure. Both
                    // callbacks run on the HTTP client's thread, not the UI thread.
                    if (response.isSuccessful()) {
                        LOGI(TAG, "Tagline updated to " + tagline);
                        if (listener != null) {
                            listener.onSuccess(tagline);
                        }
                    } else if (listener != null) {
                        listener.onError();
                    }
                }
            });
        }
    }

    /**
     * Posts to the current subsystem's profile URL. The listener is called without a null check,
     * so it is required. Callbacks arrive on the HTTP thread.
     */
    public void getUserProfile(String networkName, String serverKey, String userName, final TaskListener<UserProfile> listener) {
        JsonObject jsonObject = getUserProfileJsonObject(networkName, serverKey, userName);
        mClient.postDataAsync(URL_PERSONAL_PROFILE_SUBSYSTEM, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    listener.onError();
                    return;
                }
                String body = response.body().string();

                // A null result covers an empty body, success=false and malformed JSON, and each
                // of these is reported through onError.
                final UserProfile userProfile = parseUserProfileResponse(body);
                if (userProfile == null) {
                    listener.onError();
                    return;
                } else if (userProfile.badges != null) {
                    fillMissingBadges(userProfile);
                }

                listener.onSuccess(userProfile);
            }
        });
    }

    /**
     * Expects an object of the form {"success": bool, "details": {...}}. Badges are post-processed
     * in order: gaming duplicates are removed, placeholders are added, and everything is sorted.
     * Sorting comes last so placeholders are ordered together with real badges.
     */
    public UserProfile parseUserProfileResponse(String response) {
        if (TextUtils.isEmpty(response)) return null;
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonResponse = parser.parse(response).getAsJsonObject();
            boolean success = jsonResponse.get("success").getAsBoolean();
            if (success) {
                JsonObject details = jsonResponse.getAsJsonObject("details");
                UserProfile p = new Gson().fromJson(details, UserProfile.class);
                fixGamingBadges(p);
                fillMissingBadges(p);
                sortBadgesByLevel(p);
                return p;
            }
            return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Sorts in descending weight. For example, compare(lhs weight 1, rhs weight 3) returns 3 - 1 =
     * 2, so the heavier badge goes first. Null profiles and null badge lists are left untouched.
     */
    public static void sortBadgesByLevel(UserProfile userProfile) {
        if (userProfile==null) return;
        if (userProfile.badges==null) return;

        Collections.sort(userProfile.badges, new Comparator<Badge>() {
            @Override
            public int compare(Badge lhs, Badge rhs) {
                return rhs.getWeight() - lhs.getWeight();
            }
        });
    }

    @NonNull
    public JsonObject getUserProfileJsonObject(String networkName, String serverKey, String userName) {
        // Builds the request body shared by the profile and engagement calls. For example, ("net",
        // "", "bob") gives {"networkName":"net","userName":"bob"}, because an empty serverKey is
        // left out.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("userName", userName);
        if (!TextUtils.isEmpty(serverKey)) {
            jsonObject.addProperty("serverKey", serverKey);
        }
        return jsonObject;
    }

    public void getUserEngagements(String networkName, String serverKey, String userName, final TaskListener<ArrayList<UserEngagement>> listener) {
        JsonObject jsonObject = getUserProfileJsonObject(networkName, serverKey, userName);
        // Adds timezone and locale fields to the shared body before posting to the current
        // subsystem's engagement feed URL.
        CommentsManager.addTZAndLocale(jsonObject);
        mClient.postDataAsync(URL_PERSONAL_ENG, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    listener.onError();
                    return;
                }
                // Any exception while reading or parsing turns into onError. A reply whose success
                // flag is false parses to null and reaches onSuccess as null.
                try {
                    String body = response.body().string();
                    ArrayList<UserEngagement> ans = UserProfileManager.this.parseUserEngagementResponse(body);
                    listener.onSuccess(ans);
                } catch (Exception e) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * A null listener is logged and the call is dropped. A logged-out user gets 0 immediately,
     * with no request.
     */
    public void getNotificationsCount(final TaskListener<Integer> listener) {
        if (listener == null) {
            LogUtils.LOGW(TAG, "listener is null,skipping getNotificationsCount() ");
            return;
        }
        if (!CommentsManager.isLoggedIn()) {
            listener.onSuccess(0);
            return;
        }
        getUserEngagements(CommentsManager.getNetworkName(),
                CommentsManager.getServerKey(), CommentsManager.getUserName(),
                new TaskListener<ArrayList<UserEngagement>>() {
                    @Override
                    public void onSuccess(ArrayList<UserEngagement> result) {

                        // A null result list throws inside the loop, and the catch turns it into
                        // onError. Each engagement adds 1 only when
                        // shouldIncreaseNotificationCount accepts it.
                        try {
                            int count = 0;
                            for (UserEngagement e : result) {
                                if (shouldIncreaseNotificationCount(e)) ++count;
                            }
                            LOGI(TAG, String.format("getNotificationsCount - %d", count));
                            listener.onSuccess(count);
                        } catch (Exception e) {
                            listener.onError();
                        }

                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }
                });
    }


    /**
     * Reads the "engagements" array of a success reply, reverses the order it was received in, and
     * stores that same list as lastEngagementQueried. A later markEngagementsAsSeen therefore
     * marks exactly what this call returned. Empty input, success=false and malformed JSON all
     * return null.
     */
    public ArrayList<UserEngagement> parseUserEngagementResponse (String response){
        if (TextUtils.isEmpty(response)) return null;
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonResponse = parser.parse(response).getAsJsonObject();
            boolean success = jsonResponse.get("success").getAsBoolean();
            if (success) {
                JsonArray engagementsArray = jsonResponse.getAsJsonArray("engagements");
                Type listType = new TypeToken<ArrayList<UserEngagement>>() {}.getType();
                ArrayList<UserEngagement> ans = new Gson().fromJson(engagementsArray, listType);
                Collections.reverse(ans);

                lastEngagementQueried = ans;
                return ans;
            }
            return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Same envelope as the engagement parser, but reads "infeeds". The list is neither reversed
     * nor stored. Empty input, a false success flag and malformed JSON all return null.
     */
    public ArrayList<InFeed> parseInFeedsResponse (String response){
        if (TextUtils.isEmpty(response)) return null;
        ArrayList<InFeed> infeeds = null;
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonResponse = parser.parse(response).getAsJsonObject();
            boolean success = jsonResponse.get("success").getAsBoolean();
            if (success) {
                JsonArray inFeedsArray = jsonResponse.getAsJsonArray("infeeds");
                Type listType = new TypeToken<ArrayList<InFeed>>() {}.getType();
                 infeeds = new Gson().fromJson(inFeedsArray, listType);
            }
        } catch (JsonSyntaxException ignored) {}
        return infeeds;
    }


    /**
     * Some rules to validate if we should actually increase Notification badge
     * 1.User's eng is new and still not seen
     * 2.User's Eng is not older than two weeks
     * 3.if User has TAGGED-AN-ITEM, the eng. is high priority if someone upvoted to my tag
     *
     * @param engagement The current engagement we want to display
     * @return true if would like badge to be increased
     */
    public boolean shouldIncreaseNotificationCount(UserEngagement engagement) {
        // The cheap type check runs first and short-circuits before the synchronized metadata
        // lookup. For example, a TAGGED-AN-ITEM engagement with upvotesAfterMe 0 is rejected
        // whatever its seen state or age.
        return isHighPriority(engagement) &&
                !isEngagementSeen(engagement) &&
                !isOlderThanTwoWeeks(engagement);
    }


    private boolean isOlderThanTwoWeeks(UserEngagement engagement) {
        // Fourteen days is 1,209,600,000 ms. An engagement exactly that old is not counted as
        // older, because the test is strictly greater.
        return DateTimeUtil.millisSince(engagement.getTime()) > TimeUnit.DAYS.toMillis(14);
    }


    /**
     * Shares its name with the public UserEngagement overload below. This one takes the metadata
     * key and persists the change.
     */
    private synchronized void markEngagementAsClicked(EngagementMetadata metadata) {
        metadata.setClicked(true);
        if (!metadataList.contains(metadata)) {
            metadataList.add(metadata);

        } else {
            // item already exists,update
            metadata = metadataList.get(metadataList.indexOf(metadata));
            // When an entry already exists, the list's own instance is updated and persisted
            // instead of the fresh key. That way, a seen flag set earlier stays in the stored row.
            metadata.setClicked(true);

        }
        EngagementsDBAdapter.getInstance(mCon).updateOrInsert(metadata);
    }

    /**
     * Builds a lookup key from the engagement. An engagement with no stored metadata counts as
     * unseen.
     */
    private synchronized boolean isEngagementSeen(UserEngagement engagement) {
        EngagementMetadata metadata = new EngagementMetadata(engagement);

        int indexOf = metadataList.indexOf(metadata);
        if (indexOf<0) return false;// avoid exception
        return metadataList.get(indexOf).isSeen();

    }

    /**
     * Same lookup as isEngagementSeen, reading the clicked flag instead. Engagements that were
     * never stored count as not clicked.
     */
    public synchronized boolean isEngagementClicked(UserEngagement engagement) {
        EngagementMetadata metadata = new EngagementMetadata(engagement);
        int indexOf = metadataList.indexOf(metadata);
        if (indexOf<0) return false;// avoid exception
        return metadataList.get(indexOf).isClicked();

    }

    public void markEngagementAsClicked(UserEngagement engagement ) {
        EngagementMetadata metadata = new EngagementMetadata(engagement);
        markEngagementAsClicked(metadata);
    }

    /**
     * Used by markEngagementsAsSeen to turn each engagement into its metadata key.
     */
    private void markEngagementAsSeen(UserEngagement engagement) {
        EngagementMetadata metadata = new EngagementMetadata(engagement);
        markEngagementAsSeen(metadata);
    }

    /**
     * Mirror of markEngagementAsClicked. An existing entry keeps its clicked flag because the
     * list's instance, not the fresh key, is written to the database.
     */
    public synchronized void markEngagementAsSeen(EngagementMetadata metadata) {
        metadata.setSeen(true);
        if (!metadataList.contains(metadata)) {
            // new item,just add
            metadataList.add(metadata);

        } else {
            // item already exists,update
            metadata = metadataList.get(metadataList.indexOf(metadata));
            metadata.setSeen(true);

        }
        EngagementsDBAdapter.getInstance(mCon).updateOrInsert(metadata);

    }


    private void dump() {
        LOGI(TAG, "-- new dump -- \n");
        List<EngagementMetadata> all = EngagementsDBAdapter.getInstance(mCon).getAll();
        for (EngagementMetadata m : all) {
            LOGI(TAG, m.toString());
        }
        LOGI(TAG, "-- end of dump -- \n");
    }


    /**
     * Every engagement type other than TAGGED-AN-ITEM is high priority. A tag needs at least one
     * upvote after the user's own to count.
     */
    public static boolean isHighPriority(UserEngagement engagement) {
        return !engagement.getEngagementType().equals("TAGGED-AN-ITEM") || engagement.getDetails().upvotesAfterMe >= 1;
    }

    /**
     * Each call writes one database update per engagement in the last parsed feed, so the
     * notification count drops to zero for those items.
     */
    public void markEngagementsAsSeen() {
        if (lastEngagementQueried == null) return;
        // mark every engagement of the last query as seen so it no longer increases the badge count
        for (UserEngagement userEngagement : lastEngagementQueried) {
            markEngagementAsSeen(userEngagement);
        }
    }

    /**
     * Keeps only badges of the given type and puts badges of the current app's subsystem at the
     * front. Because each one is inserted at index 0, later matches come before earlier ones. For
     * example, [A(this app), B(other), C(this app)] gives [C, A, B].
     */
    public static List<Badge> groupBadgesByType(String badgeType, List<Badge> allBadges) {
        List<Badge> ans = new ArrayList<>();
        for (Badge b : allBadges) {
            if (!b.badgeType.equals(badgeType)) continue;

            if (b.badgeType.equals(Badge.TYPE_READER) && !canAddBadge(b)) continue;


            if (isBadgeOfThisApp(b)) {
                ans.add(0, b);
            } else {
                ans.add(b);
            }

        }
        return ans;
    }

    /**
     * equals is called on the locale's subsystem, so a badge with a null subsystem simply compares
     * false.
     */
    public static boolean isBadgeOfThisApp(Badge b) {
        return LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(b.getSubsystem());
    }

    private static boolean canAddBadge(Badge badge) {
        return Badge.TYPE_COMMENTER.equals(badge.badgeType) ||
                Badge.TYPE_READER.equals(badge.badgeType) ||
                Badge.TYPE_EDITOR.equals(badge.badgeType);
    }

    /**
     * Returns the human-readable name of a given Topic/for a given subsystem,helps to create Reader Badge name.
     * For example,if system is Africa Headlines Then "Africa Headlines"
     * When the currently selected app language is not supported/enabled,fallback to default language's config
     *
     * @param subsystem currently selected Subsystem
     * @return human-readable name of a given Topic when present in a valid config,otherwise app name
     */
    public String getTopicName(String subsystem) {
        // With a valid config but no entry for the subsystem, the map lookup gives null and that
        // null is returned. The app name is used only when the config is invalid or the lookup
        // throws.
        try {
            if (hasValidConfig()) {
                return getConfigNames().badgesTopicName.get(subsystem);
            }
        } catch (Throwable t) {
            LOGI(TAG, String.format("Could not find topic name for %s using default topic", subsystem));
        }
        return mCon.getString(R.string.app_name);
    }

    /**
     * Parses the config's color string for the subsystem. A missing or malformed entry makes
     * parseColor throw, and the method then falls back to the app's primary color.
     */
    public int getColorOfSystem(String subsystem) {
        if (hasValidConfig()) {
            try {
                return Color.parseColor(config.appPrimaryColors.get(subsystem));
            } catch (Exception t) {
                LOGI(TAG, String.format("Could not find topic name for %s using default topic", subsystem));
            }
        }
        return ContextCompat.getColor(mCon, R.color.primary);

    }

    /**
     * Reader and superfan badges are named after their own subsystem, and the other types after
     * the current locale's subsystem. Names found for that subsystem win over the "default" entry.
     * When no config name applies, string resources are used. For example, with topic "Africa
     * Headlines" and a default reader name "Reader" in a left-to-right layout, the result is
     * "Africa Headlines Reader".
     */
    public String getBadgeName(Badge badge) {
        String result = "";
        if (hasValidConfig()) {
            String topicName;
            String subsystem;
            if (Badge.TYPE_READER.equals(badge.badgeType) ||
                    Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                subsystem = badge.subsystem;
                // A badge with no subsystem is looked up under the "root" key.
                if (TextUtils.isEmpty(subsystem)) subsystem = "root";
            } else {
                subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
            }

            topicName = getBadgeTopicName(subsystem);

            // Covers both a missing map key (null) and an empty name; either one falls back to the
            // generic R.string.top label.
            if (TextUtils.isEmpty(topicName)) {
                topicName = mCon.getString(R.string.top);
            }
            BadgeNames systemNames = getBadgeNames(subsystem);
            // An empty BadgeNames makes every per-subsystem field empty, so each type below falls
            // through to the default names.
            if (systemNames == null) systemNames = new BadgeNames();
            BadgeNames defaultNames = getBadgeNames("default");
            // A subsystem-specific reader name always comes after the topic. Only the default name
            // switches sides for right-to-left layouts.
            if (Badge.TYPE_READER.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(systemNames.reader)) {
                    result = String.format("%s %s", topicName, systemNames.reader);
                } else if (defaultNames != null && !TextUtils.isEmpty(defaultNames.reader)) {
                    if (CommonUtilities.isRTL()) {
                        result = String.format("%s %s", defaultNames.reader, topicName);
                    } else {
                        result = String.format("%s %s", topicName, defaultNames.reader);
                    }
                }
            }
            // Commenter and editor names never include the topic name.
            if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(systemNames.commenter)) {
                    result = String.format("%s", systemNames.commenter);
                } else if (defaultNames != null && !TextUtils.isEmpty(defaultNames.commenter)) {
                    result = String.format("%s", defaultNames.commenter);
                }
            }
            if (Badge.TYPE_EDITOR.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(systemNames.editor)) {
                    result = String.format("%s", systemNames.editor);
                } else if (defaultNames != null && !TextUtils.isEmpty(defaultNames.editor)) {
                    result = String.format("%s", defaultNames.editor);
                }
            }

            // A subsystem-specific superfan name stands alone. The default name is combined with
            // the topic, ordered by layout direction like the reader case.
            if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                if (!TextUtils.isEmpty(systemNames.superfan)) {
                    result = String.format("%s", systemNames.superfan);
                } else if (defaultNames != null && !TextUtils.isEmpty(defaultNames.superfan)) {

                    if (CommonUtilities.isRTL()) {
                        result = String.format("%s %s", defaultNames.superfan, topicName);
                    } else {
                        result = String.format("%s %s", topicName, defaultNames.superfan);
                    }

                }
            }

        }
        // Reached when the config is invalid or gave no name. Any type other than commenter,
        // editor or reader, including unknown types, gets the superfan label.
        if (TextUtils.isEmpty(result)) {
            if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
                result = mCon.getString(R.string.badge_commenter);
            } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
                result = mCon.getString(R.string.badge_editor);
            } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
                result = mCon.getString(R.string.badge_reader);
            } else {
                result = mCon.getString(R.string.badge_superfan);

            }
        }
        return result;
    }

    @Nullable
    public BadgeNames getBadgeNames(String subsystem) {
        Config.Names names = getConfigNames();
        return names != null ? names.badgesNames.get(subsystem) : null;
    }


    /**
     * Returns an empty string when no names are configured, but null when the subsystem key is
     * missing from the map.
     */
    public String getBadgeTopicName(String subsystem) {
        Config.Names names = getConfigNames();
        return names != null ? names.badgesTopicName.get(subsystem) : "";
    }

    /**
     * Starts from the "default" language entry. When the current language has its own entry, that
     * entry wins, and any of its null or empty maps are filled from the default. The fill writes
     * into the config object, so it lasts for later calls. For example, an "fr" entry that has
     * only badgesNames receives the default badgesTopicName.
     */
    private Config.Names getConfigNames() {
        Config.Names result = null;
        if (config != null && config.names != null) {
            result = config.names.get("default");
            String lang = getCurrentLanguage();
            Config.Names configNames = config.names.get(lang);
            //fallback to default names
            if (configNames != null) {
                //fallback to default names
                if (configNames.badgesNames == null || configNames.badgesNames.isEmpty()) {
                    configNames.badgesNames = result.badgesNames;
                }

                //fallback to default names
                if (configNames.badgesTopicName == null || configNames.badgesTopicName.isEmpty()) {
                    configNames.badgesTopicName = result.badgesTopicName;
                }
                result = configNames;
            }
        }
        return result;
    }

    private String getCurrentLanguage() {
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        // An empty language makes getConfigNames use the "default" entry for both lookups.
        if (TextUtils.isEmpty(lang)) lang = "default";
        return lang;
    }

    /**
     * @param level badge level (1-3)
     * @return human readable name of the level,Bronze/Silver/Gold,or empty for any other level
     */
    public String getBadgeLevel(int level) {
        String levelName = "";
        if (level == 1) {
            levelName = mCon.getString(R.string.bronze);
        } else if (level == 2) {
            levelName = mCon.getString(R.string.silver);
        } else if (level == 3) {
            levelName = mCon.getString(R.string.gold);
        }
        return levelName;
    }

    /**
     * @param badgeType The type of badge,Comment Badge will be marked as Up-Vote,Editor marked as Tagging rest of the badges will be marked as Reading
     * @param context   For retrieving labels
     * @return human readable string name
     */
    public static String getBadgeAction(Context context, String badgeType) {
        String action;
        if (badgeType.equals(Badge.TYPE_COMMENTER)) {
            action = context.getString(R.string.up_vote);
        } else if (badgeType.equals(Badge.TYPE_EDITOR)) {
            action = context.getString(R.string.tagging);
        } else {
            action = context.getString(R.string.reading);
        }
        return action;
    }


    /**
     * Superfan badges get the bare name. Other types get the name, a space, and the level label;
     * for example, ownedLevel 2 gives the name followed by the silver label. A level outside 1–3
     * leaves a trailing space.
     */
    public String getBadgeNameAndLevel(Badge badge) {
        String badgeName = getBadgeName(badge);
        if (!Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
            badgeName = badgeName.concat(" ").concat(getBadgeLevel(badge.ownedLevel));
        }
        return badgeName;
    }

    /**
     * Fills a missing badge item for the user profile,making sure each category such as commenter reader etc..
     * shows their badge,since responses does not contain items that user has not obtained in the category.
     */
    public void fillMissingBadges(UserProfile userProfile) {
        // Each of these four types must appear at least once in the profile's badge list.
        String all[] = new String[]{
                Badge.TYPE_COMMENTER,
                Badge.TYPE_EDITOR,
                Badge.TYPE_READER,
                Badge.TYPE_SUPERFAN
        };
        // A profile sent without a badge list gets placeholders for every type.
        if (userProfile.badges == null) {
            userProfile.badges = new ArrayList<>();
        }
        // Placeholders are added at the end with only their type set. Reader and superfan
        // placeholders also get the current locale's subsystem so their names and drawables can
        // resolve. A second call adds nothing, because every type is then present.
        for (String type : all) {
            boolean hasBadgeOfType = false;
            for (Badge badge : userProfile.badges) {
                if (type.equals(badge.badgeType)) {
                    hasBadgeOfType = true;
                    break;
                }
            }
            if (!hasBadgeOfType) {
                Badge badge = new Badge();
                badge.badgeType = type;
                if (type.equals(Badge.TYPE_READER) || type.equals(Badge.TYPE_SUPERFAN)) {
                    badge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
                }
                userProfile.badges.add(badge);
            }
        }
    }

    /**
     * Uses the singleton for the badge name. A dusty badge gets a description only for superfan or
     * levels 1–3; any other dusty level skips the type branches and returns an empty string.
     */
    public static String getBadgeDescription(Context context, Badge badge) {
        String badgeName = UserProfileManager.getInstance(context).getBadgeName(badge);

        if (badge.dusty) {
            int missingPoints = badge.totalPointsForNextLevel;
            String action = UserProfileManager.getBadgeAction(context, badge.badgeType);

            if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                return context.getString(R.string.badge_superfan_dusty_desc, badgeName);
            } else if (badge.ownedLevel == 1)
                return context.getString(R.string.badge_bronze_dusty_desc, missingPoints, action);
            else if (badge.ownedLevel == 2)
                return context.getString(R.string.badge_silver_dusty_desc, missingPoints, action);
            else if (badge.ownedLevel == 3)
                return context.getString(R.string.badge_gold_dusty_desc, missingPoints, action);
        } else if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
            // Non-dusty badges are described by type and by levels 0–3. Levels outside that range
            // fall through to the empty string.
            if (badge.ownedLevel == 0)
                return context.getString(R.string.badge_win_commenter_none);
            if (badge.ownedLevel == 1) {
                return context.getString(R.string.badge_win_commenter_bronze);
            } else if (badge.ownedLevel == 2) {
                return context.getString(R.string.badge_win_commenter_silver);
            } else if (badge.ownedLevel == 3) {
                return context.getString(R.string.badge_win_commenter_gold);
            }
        } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
            if (badge.ownedLevel == 0)
                return context.getString(R.string.badge_win_tagger_none);
            if (badge.ownedLevel == 1) {
                return context.getString(R.string.badge_win_tagger_bronze);
            } else if (badge.ownedLevel == 2) {
                return context.getString(R.string.badge_win_tagger_silver);
            } else if (badge.ownedLevel == 3) {
                return context.getString(R.string.badge_win_tagger_gold);
            }
        } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
            if (badge.ownedLevel == 0)
                return context.getString(R.string.badge_win_reader_none);
            if (badge.ownedLevel == 1) {
                return context.getString(R.string.badge_win_reader_bronze);
            } else if (badge.ownedLevel == 2) {
                return context.getString(R.string.badge_win_reader_silver);
            } else if (badge.ownedLevel == 3) {
                // Only the gold reader text takes the app name as a format argument.
                return context.getString(R.string.badge_win_reader_gold,context.getString(R.string.app_name));
            }
        } else if (badge.badgeType.equals(Badge.TYPE_SUPERFAN)) {
            // Any superfan level other than 0 uses the same "win" text, with the badge name filled
            // in.
            return (badge.ownedLevel == 0) ?
                    context.getString(R.string.badge_win_superfan_none, badgeName) :
                    context.getString(R.string.badge_win_superfan, badgeName);
        }
        return "";
    }

    /**
     * The config is valid only when the resolved names, after default fallback, contain both the
     * badge-names map and the topic-name map.
     */
    public boolean hasValidConfig() {
        if (config != null) {
            Config.Names names = getConfigNames();
            if (names != null && names.badgesNames != null && names.badgesTopicName != null) {
                return true;
            }
        }
        return false;
    }


    /**
     * Picks the icon shown beside a user's comments. First choice is an owned superfan badge with
     * both a superfan drawable and a matching comment drawable. Next is the first owned commenter
     * badge, then an owned reader badge. The result is null when none applies.
     */
    public Drawable getCommentBadgeDrawable(List<Badge> badges) {
        Badge badge = null;
        int resourceId = 0;
        for (Badge candidate : badges) {
            if (!Badge.TYPE_SUPERFAN.equals(candidate.badgeType)) continue;
            if (candidate.ownedLevel <= 0) continue;
            if (!canShowSuperfanBadge(candidate.getSubsystem())) continue;
            // For example, subsystem "sports" looks up "ic_comment_sports_superfan". getIdentifier
            // returns 0 when no such drawable exists, and that candidate is skipped.
            String name = String.format("ic_comment_%1$s_superfan", candidate.getSubsystem());
            resourceId = mCon.getResources().getIdentifier(name, "drawable", mCon.getPackageName());
            if (resourceId != 0) {
                badge = candidate;
                return mCon.getResources().getDrawable(resourceId);
            }
        }

        for (Badge candidate : badges) {
            if (!Badge.TYPE_COMMENTER.equals(candidate.badgeType)) continue;
            if (candidate.ownedLevel <= 0) continue;

            badge = candidate;
            if (candidate.ownedLevel == 1) {
                resourceId = R.drawable.ic_comment_debater_bronze;
            }
            if (candidate.ownedLevel == 2) {
                resourceId = R.drawable.ic_comment_debater_silver;
            }
            if (candidate.ownedLevel == 3) {
                resourceId = R.drawable.ic_comment_debater_gold;
            }
            // Only the first owned commenter badge is used.
            break;
        }

        // Readers are considered only when no owned commenter badge was found. A reader with a
        // dedicated drawable returns at once. Otherwise the loop keeps going, so the last owned
        // reader in the list decides the icon.
        if (badge == null) {
            for (Badge candidate : badges) {
                if (!Badge.TYPE_READER.equals(candidate.badgeType)) continue;
                if (candidate.ownedLevel <= 0) continue;
                resourceId = BadgeDrawable.getDedicatedCommentScholarResourceId(mCon, candidate);
                if (resourceId != 0) {
                    return mCon.getResources().getDrawable(resourceId);
                }

                if (candidate.ownedLevel == 1) {
                    resourceId = R.drawable.ic_comment_scholar_bronze;
                }
                if (candidate.ownedLevel == 2) {
                    resourceId = R.drawable.ic_comment_scholar_silver;
                }
                if (candidate.ownedLevel == 3) {
                    resourceId = R.drawable.ic_comment_scholar_gold;
                }
                badge = candidate;
            }
        }
        if (badge != null) {
            if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
                return mCon.getResources().getDrawable(resourceId);
            } else if (Badge.TYPE_READER.equals(badge.badgeType)) {
                Drawable backgroundDrawable = mCon.getResources().getDrawable(resourceId);

                int iconResource = getAppIconResourceId(badge.getSubsystem());
                // With no small icon for the reader's subsystem, this branch does not return, and
                // the method ends with null.
                if (iconResource != 0) {

                    Drawable topicIcon = mCon.getResources().getDrawable(iconResource);
                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = backgroundDrawable;
                    drawables[1] = topicIcon;
                    LayerDrawable layerDrawable = new LayerDrawable(drawables);
                    // The topic icon (layer 1) is inset 2 dp on every side so the level background
                    // shows around it.
                    int inset = CommonUtilities.getSizeInDp(mCon, 2);

                    layerDrawable.setLayerInset(1, inset, inset, inset, inset);
                    return layerDrawable;
                }
            }
        }
        return null;
    }

    public int getAppIconResourceId(String subsystem) {
        String topic = subsystem;
        if (topic == null) topic = "root";

        // Builds a drawable name from the subsystem: lowercased with the US locale, spaces turned
        // into underscores, and "_small_ic" appended. For example, "New York" becomes
        // "new_york_small_ic". Any "49ers" in the name becomes "fortyniners". The result is 0 when
        // no such drawable exists.
        String id = topic.toLowerCase(Locale.US).replaceAll(" ", "_").concat("_small_ic");
        if (id.contains("49ers")) {
            id = id.replace("49ers", "fortyniners");
        }
        return mCon.getResources().getIdentifier(id, "drawable", mCon.getPackageName());

    }

    /**
     * Sets a null badge subsystem to "root" on the badge itself. The name is not lowercased,
     * unlike getAppIconResourceId. Unowned badges always get the general superfan drawable.
     */
    public int getSuperfanDrawableResourceId(Badge badge) {
        if (badge.subsystem == null) {
            badge.subsystem = "root";
        }

        String name = badge.subsystem.replaceAll(" ", "_").concat("_superfan_badge");
        if (name.contains("49ers")) {
            name = name.replace("49ers", "fortyniners");
        }
        return badge.ownedLevel > 0 ?
                mCon.getResources().getIdentifier(name, "drawable", mCon.getPackageName()) :
                mCon.getResources().getIdentifier("general_superfan_badge", "drawable", mCon.getPackageName());

    }



    /**
     * Returns false for a null or empty list. Otherwise it returns true as soon as any badge
     * matches the type.
     */
    public static boolean hasBadgeOfType(List<Badge> badges, String type) {
        boolean result = false;
        if (badges == null || badges.isEmpty()) return result;
        for (Badge b : badges) {
            if (type.equals(b.badgeType)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Language codes for which profiles are offered in multi-language builds; the list is built
     * lazily on first use.
     */
    private static ArrayList<String> supportedLanguages;

    public static boolean isSupported() {

        // A global switch in the application turns profiles off regardless of language.
        if (ElnoVikApplication.isUserProfileDisabled()) return false;

        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("en");
            supportedLanguages.add("ru");
            supportedLanguages.add("fr");
            supportedLanguages.add("it");
            supportedLanguages.add("es");
            supportedLanguages.add("de");
        }
        LocaleManager locMgr = LocaleManager.getInstance();
        if (locMgr.isMultiLanguage()) {
            Locale deviceLocale = Locale.getDefault();
            /*
            In multi language flavors, the profile is supported when:
            - The locale of the device is supported, or we don't care if it's not.
            - The current locale is supported
            */
            return (!locMgr.isDeviceForeignLocaleSupported() ||
                    supportedLanguages.contains(deviceLocale.getLanguage())) &&
                    supportedLanguages.contains(locMgr.getCurrentLocale().getLang());
        } else {
            // Single-language builds always support profiles once the global switch allows them.
            return true;
        }
    }

    /**
     * Runs once at class load; the URLs are then fixed until this is called again, for example
     * after the locale changes. Every "http" in the content host becomes "https". Paths are
     * appended directly, so the host must end with a slash. For a subsystem "sports", the
     * engagement URL ends in "api/sports/get_personal_engagements_feed.json".
     */
    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");;

        // slug of current system
        URL_PERSONAL_ENG = URL_BASE_HTTPS + "api/" +
                LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";

        // all systems
        URL_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/get_personal_profile.json";

        // one system
        URL_PERSONAL_PROFILE_SUBSYSTEM = URL_BASE_HTTPS + "api/" +
                LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";

        URL_UPDATE_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/update_personal_profile.json";

        URL_MIGRATE_USER_DATA_FROM_SUBSYS = URL_BASE_HTTPS + "api/%1$s/migrate_user_data_from_subsystem/%2$s.json";

    }

    /**
     * Gson shape of the config asset. appPrimaryColors maps a subsystem to a color string. names
     * maps a language code, with "default" as the fallback, to topic names and badge names per
     * subsystem.
     */
    public static class Config {
        HashMap<String, String> appPrimaryColors;
        HashMap<String, Names> names;

        public static class Names {
            public HashMap<String, String> badgesTopicName;
            public HashMap<String, BadgeNames> badgesNames;
        }

    }

    /**
     * Per-subsystem labels for each badge type. A null or empty field makes getBadgeName use the
     * "default" subsystem's label.
     */
    private static class BadgeNames {
        String reader;
        String superfan;
        String commenter;
        String editor;
    }


    public ArrayList<Badge> getAllBadges(boolean dusty) {
        ArrayList<Badge> result = new ArrayList<>();
        String all[] = new String[]{
                Badge.TYPE_READER,
                Badge.TYPE_SUPERFAN,
                Badge.TYPE_COMMENTER,
                Badge.TYPE_EDITOR,
        };
        return result;
    }

    /**
     * Uses the same name rule as getSuperfanDrawableResourceId but does not handle a null
     * subsystem. Returns true only when that drawable exists.
     */
    public boolean canShowSuperfanBadge(String subsys){
        String name = subsys.replaceAll(" ", "_").concat("_superfan_badge");
        if (name.contains("49ers")) {
            name = name.replace("49ers", "fortyniners");
        }
        return mCon.getResources().getIdentifier(name, "drawable", mCon.getPackageName()) != 0;
    }


    public List<UserEngagement> getAllEngagements() {
        ArrayList<UserEngagement> result = new ArrayList<>();

        return result;
    }


    /**
     * Triggers a request to the server to migrate user data
     * from the source subsystem to the destination subsystem.
     * The source subsystem is identified as an URL param i.e. subsysName
     * @param srcSubsystem The source subsystem i.e. subsysName
     * @param destSubsystem The destination subsystem i.e. appSub
     * @param userData The user credentials for login on the destination subsystem.
     */
    private void migrateUserDataFromSubsystem(String srcSubsystem,
                                              String destSubsystem,
                                              JsonObject userData){
        try {
            if (TextUtils.isEmpty(srcSubsystem) || TextUtils.isEmpty(destSubsystem) || userData == null) {
                LOGI(TAG, "migrateUserDataFromSubsystem called with invalid args");
                return;
            }

            // The userName is read before posting because it keys the success flag. A missing
            // field throws, and the outer catch only logs it.
            String userName = userData.get("userName").getAsString();
            // Destination fills the first slot and source the second. For example, ("root",
            // "gaming") gives ".../api/gaming/migrate_user_data_from_subsystem/root.json".
            final String urlBase = String.format(URL_MIGRATE_USER_DATA_FROM_SUBSYS, destSubsystem, srcSubsystem);
            mClient.postDataAsync(urlBase, userData.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LOGI(TAG, "Error migrating user data from subsystem");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The per-user flag is written only on a 2xx reply. After a failure, the
                    // migration is tried again the next time the manager is constructed.
                    if (response.isSuccessful()) {
                        LOGI(TAG, "User data migrated subsystem successfully");
                        SharedPreference.writeBoolean(getMigrationPreferencesKey(userName), true);
                    }
                }
            });

        } catch (Exception e) {
            LOGI(TAG, "Error migrating user data from subsystem");
        }

    }

    /**
     * Returns true only in a gaming package, with a logged-in user who has a non-empty name and no
     * stored migration flag.
     */
    private boolean shouldMigrateUserData() {
        String appPackageName = mCon.getPackageName();
        boolean validPackageNameForMigration = isGamingSystemPackage(appPackageName);

        if (!validPackageNameForMigration ||
                !CommentsManager.isLoggedIn()) {
            return false;
        }

        String currentUserName = CommentsManager.getUserName();
        if (TextUtils.isEmpty(currentUserName)) {
            return false;
        }

        // User has migrated to this subsystem before
        boolean hasUserMigrated = SharedPreference.readBoolean(getMigrationPreferencesKey(currentUserName), false);

        if (!hasUserMigrated) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the input package is one of the gaming apps
     */
    public boolean isGamingSystemPackage(String packageName) {
        return "com.briox.riversip.android.gaming.root".equals(packageName) ||
               "com.briox.riversip.android.gaming.xbox".equals(packageName) ||
               "com.briox.riversip.android.gaming.playstation".equals(packageName);
    }

    /**
     * The key is per user name, so each account on the device migrates separately.
     */
    private String getMigrationPreferencesKey(String userName) {
        return "subsys_migrate_" + userName;
    }


    /**
     * Called from the constructor, so the check runs once per manager instance.
     */
    private void maybeDoUserDataMigration() {
        if (shouldMigrateUserData()) {
            // In the Gaming apps we migrate the users from the root Gaming forum to
            // the corresponding Gaming subsystem, we do this once per user
            migrateUserDataFromSubsystem("root", "gaming",  CommentsManager.getBaseJsonObject());
        }
    }


    /**
     * In the gaming apps, remove the root reader badges if both root and gaming reader badges are present
     */
    private void fixGamingBadges(UserProfile p) {
        String appPackageName = mCon.getPackageName();
        // A first pass records which reader subsystems are present. A second pass removes root
        // readers through the iterator, which allows removal while iterating. For example,
        // [reader/root, reader/gaming, commenter] becomes [reader/gaming, commenter].
        if (isGamingSystemPackage(appPackageName) && p != null && p.badges != null) {
            boolean containsRootReader = false;
            boolean containsGamingReader = false;
            for (Badge b : p.badges) {
                if (Badge.TYPE_READER.equals(b.badgeType)) {
                    if ("root".equals(b.getSubsystem())) {
                        containsRootReader = true;
                    }
                    if ("gaming".equals(b.getSubsystem())) {
                        containsGamingReader = true;
                    }
                }
            }
            if (containsGamingReader && containsRootReader){
                Iterator<Badge> it = p.badges.iterator();
                while (it.hasNext()){
                    Badge b = it.next();
                    if (Badge.TYPE_READER.equals(b.badgeType) && "root".equals(b.getSubsystem())){
                        it.remove();
                    }
                }
            }
        }

    }

    /**
     * Returns a cold stream: nothing is sent until the caller subscribes. The user name is encoded
     * for the request, and only the "following" list is emitted.
     */
    public Observable<List<LoginIdentity>> getFollowing(LoginIdentity loginIdentity) {
        NetworkService ns = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();
        return ns.getFollowing(loginIdentity.networkName, encodeParam(loginIdentity.userName))
                .subscribeOn(Schedulers.io())
                .map(getFollowingFollowersResponse -> getFollowingFollowersResponse.following);
    }

    /**
     * Same as getFollowing but emits the "followers" list of the response.
     */
    public Observable<List<LoginIdentity>> getFollowers(LoginIdentity loginIdentity) {
        NetworkService ns = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();
        return ns.getFollowers(loginIdentity.networkName, encodeParam(loginIdentity.userName))
                .subscribeOn(Schedulers.io())
                .map(getFollowingFollowersResponse -> getFollowingFollowersResponse.followers);
    }

    /**
     * The body is {"from": current session object, "to": {networkName, userName, displayName}}.
     * The local follow set gains the userName only after the server call succeeds.
     */
    public Single<ResponseBody> followUser(LoginIdentity loginIdentity) {
        NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();
        JsonObject root = new JsonObject();
        JsonObject from = CommentsManager.getBaseJsonObject();
        JsonObject to = new JsonObject();
        to.addProperty("networkName", loginIdentity.networkName);
        to.addProperty("userName", loginIdentity.userName);
        to.addProperty("displayName", loginIdentity.displayName);

        root.add("from", from);
        root.add("to", to);

        return networkService.followUser(root).subscribeOn(Schedulers.io()).doOnSuccess(responseBody -> followedUsers.add(loginIdentity.userName));
    }

    /**
     * Same body shape as followUser. The userName leaves the local set only after the call
     * succeeds.
     */
    public Single<ResponseBody> unfollowUser(LoginIdentity loginIdentity) {
        NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();
        JsonObject root = new JsonObject();
        JsonObject from = CommentsManager.getBaseJsonObject();
        JsonObject to = new JsonObject();
        to.addProperty("networkName", loginIdentity.networkName);
        to.addProperty("userName", loginIdentity.userName);
        to.addProperty("displayName", loginIdentity.displayName);

        root.add("from", from);
        root.add("to", to);

        return networkService.unfollowUser(root).subscribeOn(Schedulers.io()).doOnSuccess(responseBody -> followedUsers.remove(loginIdentity.userName));
    }

    /**
     * Answers from the local set, which holds the last updateFollowing result plus any successful
     * follows and unfollows since then.
     */
    public boolean isFollowingUser(LoginIdentity loginIdentity) {
        return followedUsers.contains(loginIdentity.userName);
    }

    /**
     * Subscribes immediately on the IO scheduler. retry(2) resubscribes after an error up to
     * twice, so there are at most three attempts before onError logs the failure.
     */
    public void updateFollowing(LoginIdentity chosenIdentity) {
        NetworkService ns = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();
        ns.getFollowing(chosenIdentity.networkName, encodeParam(chosenIdentity.userName))
                .subscribeOn(Schedulers.io())
                .retry(2)
                .subscribe(new DisposableObserver<GetFollowingFollowersResponse>() {
                    @Override
                    public void onNext(@NonNull GetFollowingFollowersResponse response) {
                        // The set becomes that of the chosen identity, so a former login's
                        // follows don't stay in it.
                        followedUsers.clear();
                        // A response without a following list leaves the set empty after the
                        // clear.
                        if (response.following != null) {
                            for (LoginIdentity loginIdentity : response.following) {
                                followedUsers.add(loginIdentity.userName);
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtils.LOGW(TAG, "Error fetching followed users");
                    }

                    @Override
                    public void onComplete() {
                        // Do nothing
                    }
                });
    }
}
