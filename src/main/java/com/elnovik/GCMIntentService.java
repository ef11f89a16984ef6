/*
 * Turns incoming cloud-messaging payloads into Android notifications. Each intent's string extras
 * are classified by getNotificationType, either by which alert key is present or by the
 * collapse_key value, and then passed to one generate method per type. Each generate method checks
 * its preference or locale gate, parses numbers with fallback defaults, and builds the Intent of
 * the screen to open. It then goes through the getNotification overloads into getBuilder, which
 * also reads the payload through the shared extras field. Badge messages received while the app is
 * in the foreground are sent as a local broadcast instead of a notification.
 */
package com.elnovik;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.BidiFormatter;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.SessionManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.TopCrop;

import java.util.concurrent.ExecutionException;

public class GCMIntentService extends IntentService {
    /**
     * Passed to the IntentService constructor as the worker thread's name and also used as the log
     * tag.
     */
    public static final String TAG = "GcmIntentService";
    /**
     * Type codes returned by getNotificationType. Several generators also pass their code to
     * notify() as the notification id, so a newer notification of that type replaces the one
     * already shown. The values skip 13.
     */
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_COMMENT_REPLY = 1;
    public static final int TYPE_COMMENT_VOTES = 2;
    public static final int TYPE_POPULAR_TAG = 3;
    public static final int TYPE_BADGE = 4;
    public static final int TYPE_MASSIVEINVITE_FRIEND_INSTALLED = 5;
    public static final int TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED = 6;
    public static final int TYPE_POST_UPVOTED = 7;
    public static final int TYPE_POLL_OPTION_VOTED = 8;
    public static final int TYPE_POLL_CLOSED = 9;
    public static final int TYPE_POST_COMMENTED = 10;
    public static final int TYPE_USER_FOLLOWED_ME = 11;
    public static final int TYPE_FOLLOWED_USER_POSTED = 12;
    public static final int TYPE_QUESTION_ANSWERED = 14;
    public static final int TYPE_ANSWER_SELECTED = 15;
    /**
     * Returned when no classification rule matches, which sends onHandleIntent to its "Unknown
     * notification type" log branch.
     */
    private static int TYPE_UNKNOWN = -1;

    /**
     * Set at the start of every onHandleIntent call and read later by getBuilder for collapse_key,
     * item_id, uri and imageURL. IntentService handles intents one at a time on a single worker
     * thread, so this always holds the message currently being processed.
     */
    private Bundle extras;

    /**
     * IntentService requires a name for its worker thread, and the TAG constant is reused for it.
     */
    public GCMIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the field first, because getBuilder depends on it and runs deep inside every
        // notification path.
        extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only regular data messages report the "gcm" type. Other kinds, such as deleted-message
        // or send-error notices, fall through without producing a notification.
        String messageType = gcm.getMessageType(intent);

        // An empty payload skips all processing and goes straight to completing the wakeful intent
        // below.
        if (!extras.isEmpty()) {
            LogUtils.LOGI(TAG, "Bundle extras - " + extras.toString());
            if ("gcm".equals(messageType)) {
                try {
                    String collapseKey = extras.getString("collapse_key");
                    // Logged before classification, so messages of unknown type are still counted
                    // in analytics.
                    AnalyticsManager.logOutOfSession("Push notification received",
                            EventParameter.from("collapse_key", collapseKey));

                    // The same extras as the field, read again so the classifier and the badge and
                    // invite generators get the bundle directly.
                    Bundle intentData = intent.getExtras();
                    // The order of the checks inside getNotificationType decides the type when a
                    // payload matches more than one rule. The chain below then dispatches by
                    // simple equality on that code.
                    int type = getNotificationType(intentData);
                    if (type == TYPE_ARTICLE) {
                        generateArticleNotification(intent);
                    } else if (type == TYPE_COMMENT_REPLY) {
                        generateCommentReplyNotification(intent);
                    } else if (type == TYPE_COMMENT_VOTES) {
                        generateCommentVotedNotification(intent);
                    } else if (type == TYPE_POPULAR_TAG) {
                        generateItemTaggedNotification(intent);
                    } else if (type == TYPE_BADGE) {
                        generateBadgeNotification(intent, intentData);
                    } else if (type == TYPE_MASSIVEINVITE_FRIEND_INSTALLED) {
                        // Both invite codes share one generator; the type argument selects the
                        // title and is also used as the notification id.
                        generateMassiveInviteNotification(intent, intentData, type);
                    } else if (type == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
                        generateMassiveInviteNotification(intent, intentData, type);
                    } else if (type == TYPE_POST_UPVOTED) {
                        generatePostVotedNotification(intent);
                    } else if (type == TYPE_POLL_OPTION_VOTED) {
                        generatePollOptionVotedNotification(intent);
                    } else if (type == TYPE_POLL_CLOSED) {
                        generatePollClosedNotification(intent);
                    } else if (type == TYPE_POST_COMMENTED) {
                        generatePostCommentedNotification(intent);
                    } else if (type == TYPE_USER_FOLLOWED_ME) {
                        generateUserFollowedMeNotification(intent);
                    } else if (type == TYPE_QUESTION_ANSWERED) {
                        generateQuestionAnsweredNotification(intent);
                    } else if (type == TYPE_FOLLOWED_USER_POSTED) {
                        generateFollowedUserPostedNotification(intent);
                    } else if (type == TYPE_ANSWER_SELECTED) {
                        generateAnsweredSelectedNotification(intent);
                    } else {
                        LogUtils.LOGI(TAG, "Unknown notification type");
                    }
                } catch (Exception e) {
                    // Any exception from a generator, including runtime ones from missing extras,
                    // is caught here. Control therefore always reaches the wake-lock release
                    // below.
                    LogUtils.LOGI(TAG, "Error generating notification");
                    e.printStackTrace();
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns the first matching rule in a fixed order. The alert-key checks come first, then
     * exact collapse_key values, then the multi-field checks. For example, a payload carrying both
     * "alert" and collapse_key "post_vote" is classified as TYPE_ARTICLE. Answer-selected is
     * tested before question-answered, but each of those also demands its own collapse_key, so the
     * two cannot both match.
     */
    private int getNotificationType(Bundle intentData) {
        if (!TextUtils.isEmpty(intentData.getString("alert")) ||
                !TextUtils.isEmpty(intentData.getString("personal_alert"))) {
            // A personal_alert counts as an article notification too; generateArticleNotification
            // uses it as text when "alert" is empty.
            return TYPE_ARTICLE;
        } else if (!TextUtils.isEmpty(intentData.getString("comments_alert"))) {
            return TYPE_COMMENT_REPLY;
        } else if (!TextUtils.isEmpty(intentData.getString("comment_voted_alert"))) {
            return TYPE_COMMENT_VOTES;
        } else if (!TextUtils.isEmpty(intentData.getString("item_tagged_alert"))) {
            return TYPE_POPULAR_TAG;
        } else if (isBadgeNotification(intentData)) {
            return TYPE_BADGE;
        } else if ("invitee_has_installed".equals(intentData.getString("collapse_key"))) {
            return TYPE_MASSIVEINVITE_FRIEND_INSTALLED;
        } else if ("won_invite_challenge".equals(intentData.getString("collapse_key"))) {
            return TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED;
        } else if ("post_vote".equals(intentData.getString("collapse_key"))) {
            return TYPE_POST_UPVOTED;
        } else if ("poll_vote".equals(intentData.getString("collapse_key"))) {
            return TYPE_POLL_OPTION_VOTED;
        } else if ("poll_closed".equals(intentData.getString("collapse_key"))) {
            return TYPE_POLL_CLOSED;
        } else if ("post_commented".equals(intentData.getString("collapse_key"))) {
            return TYPE_POST_COMMENTED;
        } else if (isUserFollowedMeType(intentData)) {
            return TYPE_USER_FOLLOWED_ME;
        } else if (isFollowedUserPostedType(intentData)) {
            return TYPE_FOLLOWED_USER_POSTED;
        } else if (isAnswerSelectedType(intentData)) {
            return TYPE_ANSWER_SELECTED;
        } else if (isQuestionAnsweredType(intentData)) {
            return TYPE_QUESTION_ANSWERED;
        } else {
            return TYPE_UNKNOWN;
        }
    }

    /**
     * Builds an invite-progress notification that opens MainActivity. Because the target is
     * MainActivity, getNotification adds no extra home intent to the back stack. The type code is
     * the notification id, so there is at most one friend-installed and one challenge-completed
     * notification at a time.
     */
    private void generateMassiveInviteNotification(Intent intent, Bundle intentData, int type) {
        // The payload time arrives as a string. It is 0 when missing or unparsable, and is then
        // replaced by the current time.
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        // A missing or non-numeric value parses to 0, which fails the positive check below and
        // suppresses the notification.
        int installsObtained = getNotificationInt("installs_obtained", intent, 0);
        if (installsObtained > 0) {
            String title = null;
            if (type == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
                title = getString(R.string.notification_massive_invite_complete);
                // Only the challenge-completed case logs an analytics event, and it carries the
                // install count.
                AnalyticsManager.logOutOfSession("User Won Challenge",
                        EventParameter.from("Installs obtained", installsObtained));
            } else {
                // The friend-installed title is formatted with the install count and the app name,
                // for example 3 installs and the app's display name.
                title = getString(R.string.notification_massive_invite_friend_installed,
                        installsObtained, getString(R.string.app_name));
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("from_notification", true);
            // The count and the type code travel with the tap intent so MainActivity can tell
            // which invite event opened it.
            notificationIntent.putExtra("installs_obtained", installsObtained);
            notificationIntent.putExtra("type", type);
            Notification notification = getNotification(notificationIntent, title, time);
            getNotificationManager().notify(type, notification);
        } else {
            LogUtils.LOGI(TAG, "Number of installations has to be positive, skipping notification");
        }
    }

    /**
     * Shows a news-item notification that opens ItemViewActivity. It may show a big picture when
     * the payload carries an imageURL that loads successfully. It is gated by the
     * "notificationsEnabled" preference, which defaults to enabled when never written.
     */
    private void generateArticleNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        // Prefers "alert" and falls back to "personal_alert", the same two keys that made
        // getNotificationType pick this type.
        String notificationText = intent.getExtras().getString("alert");
        if (TextUtils.isEmpty(notificationText)) {
            notificationText = intent.getExtras().getString("personal_alert");
        }
        LogUtils.LOGI(TAG, "Received Notification Message : " + notificationText);
        long time = getNotificationLong("time", intent, 0);
        // summary_id and item_id default to 0 when absent or not numeric; 0 is then used as both
        // extra value and notification id.
        long summaryID = getNotificationLong("summary_id", intent, 0);
        long itemID = getNotificationLong("item_id", intent, 0);
        String imageURL = intent.getStringExtra("imageURL");
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        LogUtils.LOGI(TAG, "at " + time + " summaryID = " + summaryID + " itemID = " + itemID);
        Intent notificationIntent = new Intent(this, ItemViewActivity.class);
        notificationIntent.putExtra(("NOTIFICATION"), notificationText);
        notificationIntent.putExtra(("summaryID"), summaryID);
        notificationIntent.putExtra(("itemID"), itemID);
        notificationIntent.putExtra(("from_notification"), true);
        // ItemViewActivity is given the id both as a one-element array and as a single value.
        notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
        notificationIntent.putExtra("bundle_rel_item_id", itemID);
        boolean hasImage = !TextUtils.isEmpty(imageURL);
        Bitmap image = null;
        // The app logo serves as the large icon and as the big-picture style's large icon.
        Bitmap iconSrc = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        if (hasImage) {
            imageURL = ImageLoader.getImageUrl(imageURL);
            try {
                // get() blocks until Glide has downloaded and transformed the bitmap. This is
                // acceptable because onHandleIntent runs on the service's worker thread, not the
                // main thread. SIZE_ORIGINAL keeps the source dimensions, and TopCrop is applied
                // as the transformation.
                image = Glide.with(getApplicationContext())
                        .load(imageURL)
                        .asBitmap()
                        .transform(new TopCrop(this))
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                // On an interrupted or failed load the notification still posts, but with the
                // plain big-text style instead of the picture.
                hasImage = false;
            }
        }

        Notification notification = getNotification(notificationIntent, getString(R.string.app_name), notificationText, time,
                R.drawable.ic_notification_small,
                iconSrc,
                image,
                hasImage
        );

        // The item id is narrowed to int for the notification id. For example, 4294967301 (2^32 +
        // 5) becomes 5. Different items usually get separate notifications, while a repeat of the
        // same item replaces the earlier one.
        getNotificationManager().notify((int) itemID, notification);
    }

    /**
     * Notifies that someone replied to the user's comment. It is gated by its own
     * "comments_reply_not" preference, which also defaults to enabled. The comment_type chooses
     * the target screen: post and poll open SoapboxItemActivity, question and answer open
     * CommentsListActivity, and anything else opens ItemViewActivity as an article comment.
     */
    private void generateCommentReplyNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "comments_reply_not",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        long itemID = getNotificationLong("item_id", intent, 0);
        long commentID = getNotificationLong("comment_id", intent, 0);
        // in_reply_to and comment_id default to 0 so the target screen always receives a value.
        long inReplyToID = getNotificationLong("in_reply_to", intent, 0);
        String type = intent.getStringExtra("comment_type");
        String author = intent.getStringExtra("author");
        String comment = intent.getStringExtra("comments_alert");
        // Both the reply text and the author appear in the title, so the notification is dropped
        // when either is missing.
        if (TextUtils.isEmpty(comment) || TextUtils.isEmpty(author)) {
            LogUtils.LOGW(TAG, "Cant display comment reply notification");
            return;
        }
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        Intent notificationIntent;
        if ("post".equals(type) || "poll".equals(type)) {
            notificationIntent = new Intent(this, SoapboxItemActivity.class);
            // Maps the payload word to the soapbox entry type constant the item screen expects;
            // only "post" and "poll" reach here.
            int entryType = "post".equals(type) ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL;
            notificationIntent.putExtra("bundle_sp_entry_type", entryType);
            notificationIntent.putExtra("itemID", itemID);
        } else if ("question".equals(type) || "answer".equals(type)) {
            int commentType = "question".equals(type) ? CommentPostData.QUESTION : CommentPostData.ANSWER;
            notificationIntent = new Intent(this, CommentsListActivity.class);
            notificationIntent.putExtra("bundle_comment_type", commentType);
            notificationIntent.putExtra("itemID", itemID);
            // For question and answer comments the question id becomes parent_id; it is 0 when
            // question_id is missing.
            long questionID = getNotificationLong("question_id", intent, 0);
            notificationIntent.putExtra("parent_id", questionID);
        } else {
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
            notificationIntent.putExtra("bundle_rel_item_id", itemID);
        }

        // Added again after the branch so the item-view target gets the id too; the soapbox and
        // comments targets simply have it overwritten with the same value.
        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("bundle_in_reply_to_id", inReplyToID);
        notificationIntent.putExtra("bundle_comment_id", commentID);
        // These extras are common to every target and ask the opened screen to scroll to the
        // comment identified by comment_id and in_reply_to.
        notificationIntent.putExtra("bundle_scroll_comments", true);
        notificationIntent.putExtra("bundle_ug_type", "GOT-REPLIES-ON-COMMENT");
        notificationIntent.putExtra("bundle_time", time);
        // The reply notification's title is formatted from the author and the reply text.
        // getNotification puts this string in the text slot and uses the app name as the visible
        // title.
        String title = getResources().getString(R.string.comment_reply_notification, author, comment);
        Notification notification = getNotification(notificationIntent, title, time);
        // Fixed id 1, so only the latest reply notification is visible at a time.
        getNotificationManager().notify(TYPE_COMMENT_REPLY, notification);
    }

    private boolean isBadgeNotification(Bundle intentData) {
        String collapseKey = intentData.getString("collapse_key");
        // The empty check comes first, so a missing collapse_key is simply not a badge.
        return !TextUtils.isEmpty(collapseKey) &&
                ("badge_obtained".equals(collapseKey) ||
                        "badge_got_dusty".equals(collapseKey) ||
                        "badge_got_clean".equals(collapseKey)
                );
    }

    /**
     * Handles badge messages only when UserProfileManager reports support. The badge level must be
     * 1 to 3 and the badge type non-empty. When the app is in the foreground, the event is sent as
     * a local broadcast whose action is the event name, so an open screen can react in place.
     * Otherwise a notification is posted.
     */
    private void generateBadgeNotification(Intent intent, Bundle intentData) {
        if (UserProfileManager.isSupported()) {
            String badgeType = intentData.getString("user_badge_type");
            int badgeLevel = getNotificationInt("user_badge_level", intent, 0);
            if (!TextUtils.isEmpty(badgeType) &&
                    badgeLevel >= 1 && badgeLevel <= 3) {
                String eventName = getEventName(intentData);
                if (SessionManager.isAppOnForeground()) {
                    Intent broadCastIntent = new Intent(eventName);
                    broadCastIntent.putExtra("badgeType", badgeType);
                    broadCastIntent.putExtra("badgeLevel", badgeLevel);
                    // The local broadcast reaches only receivers registered inside this app
                    // process, and no notification is shown in this branch.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
                } else {
                    showBadgeNotification(intentData, eventName, badgeType, badgeLevel);
                }
            } else {
                LogUtils.LOGI(TAG, "Could not generate badge won notification");
            }
        } else {
            LogUtils.LOGI(TAG, "User profile not supported, skipping notification");
        }
    }

    /**
     * Picks the tap target in three layers. It starts from MainActivity, switches to the user's
     * own UserProfileActivity when logged in, and for a won badge always switches to
     * WonBadgeActivity. The badge notification uses the current time rather than any payload time,
     * and fixed id 4, so a new badge notification replaces the previous one.
     */
    private void showBadgeNotification(Bundle intentData, String eventName,
                                       String badgeType, int badgeLevel) {
        NotificationManager notificationManager = getNotificationManager();
        Intent intent = new Intent(this, MainActivity.class);
        if (CommentsManager.isLoggedIn()) {
            intent = new Intent(this, UserProfileActivity.class);
            // Login details are copied from CommentsManager so the profile screen can open the
            // current user without another lookup.
            intent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            intent.putExtra("bundle_username", CommentsManager.getUserName());
            intent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            intent.putExtra("bundle_server_key", CommentsManager.getServerKey());
        }
        String title = null;
        String text = null;
        Bitmap iconSrc = BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty_badge);
        if (eventName.equals("EVENT_WON_BADGE")) {
            intent = new Intent(this, WonBadgeActivity.class);
            intent.putExtra("badgeType", badgeType);
            intent.putExtra("badgeLevel", badgeLevel);
            title = getString(R.string.congratulations);
            // Level 1 is a newly obtained badge; levels 2 and 3 are reported as upgrades.
            if (badgeLevel == 1) {
                text = getString(R.string.notification_new_badge);
            } else {
                text = getString(R.string.notification_badge_upgrade);
            }
        } else if (eventName.equals("EVENT_DUSTY_BADGE")) {
            title = getString(R.string.notification_badge_dusty_title);
            text = getString(R.string.notification_badge_dusty_desc);
        } else {
            // The clean-again case has a title only, so the body text is the empty string.
            title = getString(R.string.notification_badge_cleaned);
            text = "";
        }
        // The six-argument overload is used so the empty-badge image replaces the default logo as
        // the large icon.
        Notification notification = getNotification(intent, title, text,
                System.currentTimeMillis(),
                R.drawable.ic_notification_small,
                iconSrc
        );
        notificationManager.notify(TYPE_BADGE, notification);
    }

    @NonNull
    private String getEventName(Bundle intentData) {
        String collapseKey = intentData.getString("collapse_key");
        String eventName = "";
        if ("badge_obtained".equals(collapseKey)) {
            eventName = "EVENT_WON_BADGE";
        } else if ("badge_got_dusty".equals(collapseKey)) {
            eventName = "EVENT_DUSTY_BADGE";
        } else {
            eventName = "EVENT_CLEAN_AGAIN_BADGE";
        }
        return eventName;
    }

    /**
     * Tells the user an item was tagged. It uses the general notifications preference and a fixed
     * resource text without arguments, and opens the tagged item in ItemViewActivity. The fixed id
     * 3 means only one such notification is shown at a time.
     */
    private void generateItemTaggedNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        String notificationText = intent.getStringExtra("item_tagged_alert");
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        long itemID = getNotificationLong("item_id", intent, 0);
        int upVotes = getNotificationInt("upvotes", intent, 0);
        String tag = intent.getStringExtra("tag");

        // The three id extras mirror the article notification, so ItemViewActivity opens the same
        // way as for a news item.
        Intent notificationIntent = new Intent(this, ItemViewActivity.class);
        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
        notificationIntent.putExtra("bundle_rel_item_id", itemID);
        // bundle_ug_type and bundle_time tell the opened screen which kind of event brought the
        // user there and when it happened.
        notificationIntent.putExtra("bundle_ug_type", "TAGGED-AN-ITEM");
        notificationIntent.putExtra("bundle_time", time);
        String text = getResources().getString(R.string.item_tagged_notification);
        Notification notification = getNotification(notificationIntent, text, time);
        getNotificationManager().notify(TYPE_POPULAR_TAG, notification);
    }

    /**
     * Reports upvotes on the user's comment, routing by comment_type exactly as the reply
     * notification does. It is gated by the general notifications preference instead of the reply
     * one.
     */
    private void generateCommentVotedNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        String comment = intent.getStringExtra("comment_voted_alert");
        // The vote alert is the comment text used in the message, so an empty value cancels the
        // notification.
        if (TextUtils.isEmpty(comment)) {

            LogUtils.LOGW(TAG, "Cant display comment votes notification");
            return;
        }
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        String author = intent.getStringExtra("author");
        long itemID = getNotificationLong("item_id", intent, 0);
        long commentID = getNotificationLong("comment_id", intent, 0);
        // A missing or non-numeric count is shown as 0.
        int upVotes = getNotificationInt("upvotes", intent, 0);

        String type = intent.getStringExtra("comment_type");
        Intent notificationIntent;
        if ("post".equals(type) || "poll".equals(type)) {
            int entryType = "post".equals(type) ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL;
            notificationIntent = new Intent(this, SoapboxItemActivity.class);
            notificationIntent.putExtra("bundle_sp_entry_type", entryType);
            notificationIntent.putExtra("itemID", itemID);
        } else if ("question".equals(type) || "answer".equals(type)) {
            int commentType = "question".equals(type) ? CommentPostData.QUESTION : CommentPostData.ANSWER;
            notificationIntent = new Intent(this, CommentsListActivity.class);
            notificationIntent.putExtra("bundle_comment_type", commentType);
            notificationIntent.putExtra("itemID", itemID);
            long questionID = getNotificationLong("question_id", intent, 0);
            notificationIntent.putExtra("parent_id", questionID);
        } else {
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
            notificationIntent.putExtra("bundle_rel_item_id", itemID);
        }

        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("bundle_comment_id", commentID);
        notificationIntent.putExtra("bundle_ug_type", "GOT-VOTES-ON-COMMENT");
        notificationIntent.putExtra("bundle_time", time);
        // The message is formatted from the vote count and the comment text, for example 5 and the
        // comment's text.
        String text = getResources().getString(R.string.upvotes_notification, upVotes, comment);
        // Wraps the text in directional marks when its direction differs from the current
        // locale's, so user text in another script does not scramble the sentence.
        text = BidiFormatter.getInstance().unicodeWrap(text);
        Notification notification = getNotification(notificationIntent, text, time);
        // Fixed id 2, so a later vote notification replaces the earlier one.
        getNotificationManager().notify(TYPE_COMMENT_VOTES, notification);
    }

    /**
     * Notifies that the user's post received upvotes and opens it as a post entry in
     * SoapboxItemActivity. The post title comes from the "post_vote" extra.
     */
    private void generatePostVotedNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        String postTitle = intent.getStringExtra("post_vote");
        // -1 is the "missing" marker here: an absent or non-numeric post_id stops the notification
        // in the check below.
        long postID = getNotificationLong("post_id", intent, -1);
        // The int parse result is widened to long; unparsable values give 0.
        long totalUpVotes = getNotificationInt("upvotes", intent, 0);
        if (TextUtils.isEmpty(postTitle) || postID == -1) {
            LogUtils.LOGW(TAG, "Cant display post vote notification");
            return;
        }
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("itemID", postID);
        notificationIntent.putExtra("title", postTitle);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);

        // Only the total vote count goes into the message; the post title travels to the opened
        // screen as the "title" extra.
        String text = getResources().getString(R.string.notification_post_upvotes, totalUpVotes);
        text = BidiFormatter.getInstance().unicodeWrap(text);
        Notification notification = getNotification(notificationIntent, text, time);
        getNotificationManager().notify(TYPE_POST_UPVOTED, notification);
    }

    /**
     * Notifies of votes on the user's poll and opens the poll in SoapboxItemActivity. The poll
     * title is read from the "poll_vote" extra and the count from "total_votes".
     */
    private void generatePollOptionVotedNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        // Defaults to -1 so an absent or malformed poll id cancels the notification below.
        long pollID = getNotificationLong("poll_id", intent, -1);
        long totalVotes = getNotificationInt("total_votes", intent, 0);
        String pollTitle = intent.getStringExtra("poll_vote");
        if (TextUtils.isEmpty(pollTitle) || pollID == -1) {
            LogUtils.LOGW(TAG, "Cant display poll option vote notification");
            return;
        }
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("itemID", pollID);
        notificationIntent.putExtra("title", pollTitle);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POLL);

        // The message is formatted with the vote count, for example 12 for "total_votes" = "12".
        String text = getResources().getString(R.string.notification_poll_votes, totalVotes);
        text = BidiFormatter.getInstance().unicodeWrap(text);
        Notification notification = getNotification(notificationIntent, text, time);
        getNotificationManager().notify(TYPE_POLL_OPTION_VOTED, notification);
    }

    /**
     * Notifies that the user's poll closed. It uses the "poll_closed" extra as the title carried
     * to SoapboxItemActivity and a fixed message text.
     */
    private void generatePollClosedNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        long pollID = getNotificationLong("poll_id", intent, -1);
        long totalVotes = getNotificationInt("total_votes", intent, 0);
        String pollTitle = intent.getStringExtra("poll_closed");
        // Same rule as for poll votes: both a title and a valid poll id are required.
        if (TextUtils.isEmpty(pollTitle) || pollID == -1) {
            LogUtils.LOGW(TAG, "Cant display poll closed notification");
            return;
        }
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("itemID", pollID);
        notificationIntent.putExtra("title", pollTitle);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POLL);

        String text = getResources().getString(R.string.notification_poll_closed);
        text = BidiFormatter.getInstance().unicodeWrap(text);
        Notification notification = getNotification(notificationIntent, text, time);
        // Fixed id 9, so a newly closed poll replaces the notice for an earlier one.
        getNotificationManager().notify(TYPE_POLL_CLOSED, notification);
    }

    /**
     * Notifies that the user's post got new comments and opens the post in SoapboxItemActivity.
     * Only the comment count is placed in the message.
     */
    private void generatePostCommentedNotification(Intent intent) {
        final boolean notificationsEnabled = SharedPreference.readBoolean(
                "notificationsEnabled",
                true);
        if (!notificationsEnabled) {
            // pref set to disable notifications dont show a new notification
            return;
        }

        long postID = getNotificationLong("post_id", intent, -1);
        int upVotes = getNotificationInt("upvotes", intent, 0);
        int commentsCount = getNotificationInt("comment_count", intent, 0);
        String postTitle = intent.getStringExtra("post_commented");
        // Requires a non-empty title and a parsable post_id; either failure logs a warning and
        // returns.
        if (TextUtils.isEmpty(postTitle) || postID == -1) {
            LogUtils.LOGW(TAG, "Cant display post commented notification");
            return;
        }
        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);
        notificationIntent.putExtra("itemID", postID);
        notificationIntent.putExtra("title", postTitle);

        // The count is formatted into the message, with 0 when "comment_count" is missing or not a
        // number.
        String text = getResources().getString(R.string.notification_post_commented, commentsCount);
        text = BidiFormatter.getInstance().unicodeWrap(text);
        Notification notification = getNotification(notificationIntent, text, time);
        getNotificationManager().notify(TYPE_POST_COMMENTED, notification);
    }

    @NonNull
    private Notification getNotification(Intent notificationIntent, String text, long time) {
        return getNotification(notificationIntent, getString(R.string.app_name), text, time, R.drawable.ic_notification_small,
                BitmapFactory.decodeResource(getResources(), R.drawable.logo));
    }

    @NonNull
    private Notification getNotification(Intent notificationIntent, String title, String text, long time,
                                         @DrawableRes int smallIcon, Bitmap largeIcon) {
        return getNotification(notificationIntent, title, text, time, smallIcon, largeIcon, null, false);
    }

    @NonNull
    private Notification getNotification(Intent notificationIntent, String title, String text, long time,
                                         @DrawableRes int smallIcon, Bitmap largeIcon,
                                         Bitmap image, boolean hasImage) {
        Intent homeActionIntent = null;
        // toShortString yields "{package/class}", so the contains test matches when the target
        // component is MainActivity. Every target here is built with an explicit class, so
        // getComponent is not null.
        if (!notificationIntent.getComponent().toShortString().contains(MainActivity.class.getCanonicalName())) {
            homeActionIntent = new Intent(this, MainActivity.class);
            homeActionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        NotificationCompat.Builder builder = getBuilder(notificationIntent, title, text, time,
                smallIcon, largeIcon, image, homeActionIntent, hasImage);
        Notification notification = builder.build();
        // Auto-cancel is set on the built notification as well as on the builder, so tapping it
        // dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Vibration is enabled unless the user turned off "notificationsVibrateEnabled"; the
        // default is on.
        if (SharedPreference.readBoolean("notificationsVibrateEnabled", true)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return notification;
    }

    @NonNull
    private NotificationCompat.Builder getBuilder(Intent notificationIntent, String title, String text, long time,
                                                  @DrawableRes int smallIcon, Bitmap largeIcon,
                                                  Bitmap image, Intent homeActionIntent, boolean hasImage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        notificationIntent.setAction("com.elnovik.notification");
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("collapse_key", extras.getString("collapse_key", ""));
        // Taken from the raw payload, not from the caller. For poll and post messages without
        // item_id this is 0 even though the target carries another id.
        long itemID = parseLong(extras.getString("item_id"), 0);
        Intent[] intentArray = homeActionIntent != null ? new Intent[]{homeActionIntent, notificationIntent} : new Intent[]{notificationIntent};
        // The narrowed item id is the request code. With FLAG_UPDATE_CURRENT, an existing matching
        // PendingIntent keeps its identity but takes the new extras. Two messages with the same
        // item id therefore share one tap target carrying the newest data.
        PendingIntent pendingIntent = PendingIntent.getActivities(this, (int) itemID, intentArray, PendingIntent.FLAG_UPDATE_CURRENT);
        String appName = getResources().getString(R.string.app_name);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setTicker(appName + "\n" + text)
                .setContentIntent(pendingIntent)
                .setWhen(time)
                .setAutoCancel(true);
        // The picture layout applies only when the caller both flagged an image and obtained a
        // bitmap; every other case uses expandable text.
        if (hasImage && image != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(largeIcon)
                    .setBigContentTitle(title)
                    .setSummaryText(text);
            builder.setStyle(style);
            final String uri = extras.getString("uri");
            // The share action is added only when the payload has a uri, because ShareLogic builds
            // the share intent from it.
            if (!TextUtils.isEmpty(uri)) {
                EventParameter.from("Shared from", "Notification");
                EventParameter.from("Item type", "Article");
                EventParameter.from("Social Network", "By Share List(Uncertain)");
                // Built from the payload uri, the body text and the item id, with true passed to
                // getShareItemIntent.
                Intent shareAction = new ShareLogic(this, uri, text, itemID).getShareItemIntent(true);
                PendingIntent pendingIntentShare = PendingIntent.getActivity(this, (int) itemID, shareAction, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_share, getString(R.string.action_share), pendingIntentShare);
            }
            String imgPath = extras.getString("imageURL", "");
            // The read-later action starts SaveReadLaterService directly, not an activity. It
            // passes the body text as title along with uri, item id, image path and time, and it
            // is added even when uri is absent.
            Intent readLaterAction = new Intent(this, SaveReadLaterService.class);
            readLaterAction.putExtra("title", text);
            readLaterAction.putExtra("uri", uri);
            readLaterAction.putExtra("itemID", itemID);
            readLaterAction.putExtra("imageURL", imgPath);
            readLaterAction.putExtra("when", time);
            PendingIntent pendingIntentReadLater = PendingIntent.getService(this, (int) itemID, readLaterAction, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_read_later_notification, getString(R.string.action_read_later), pendingIntentReadLater);
        } else {
            // Lets long bodies expand to several lines instead of being cut off at one line.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);
            builder.setStyle(style);
        }
        return builder;
    }


    /**
     * Tells the user that someone followed them, showing the follower's avatar as the large icon.
     * It is skipped for languages LocaleManager reports as foreign and when nobody is logged in.
     * The follower's username hash is the notification id, so each follower gets a separate
     * notification and repeats from the same user replace it.
     */
    private void generateUserFollowedMeNotification(Intent intent) {
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        String networkName = intent.getExtras().getString("networkName");
        String userName = intent.getExtras().getString("userName");
        String userDisplayName = intent.getExtras().getString("displayName");
        // Repeats the field checks of isUserFollowedMeType, so the generator stays correct even if
        // it is reached another way.
        if (CommonUtilities.isAnyEmpty(networkName, userName, userDisplayName)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_USER_FOLLOWED_ME);
            return;
        }

        if (!CommentsManager.isLoggedIn()) {
            LogUtils.LOGIP(TAG, "User not logged in skipping notification of type %d", TYPE_USER_FOLLOWED_ME);
            return;
        }
        // The logged-in user's identity goes into bundle_id with bundle_isfollowing false, which
        // points FollowersFollowingActivity at that user's list.
        LoginIdentity identity = CommentsManager.getCurrentUserIdentity();

        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        String title = getString(R.string.notification_user_followed_me_title);
        String text = getString(R.string.notification_user_followed_me, userDisplayName);

        Intent notificationIntent = new Intent(this, FollowersFollowingActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_USER_FOLLOWED_ME);
        notificationIntent.putExtra("bundle_isfollowing", false);
        notificationIntent.putExtra("bundle_id", identity);
        LoginIdentity followerIdentity = new LoginIdentity(userName, networkName, userDisplayName);
        // Blocks on the avatar download; a failed load still yields the placeholder avatar.
        Bitmap iconBitmap = getUserAvatarBitmap(followerIdentity);
        int notifID = userName.hashCode();
        Notification notification = getNotification(notificationIntent, title, text, time, R.drawable.ic_notification_small, iconBitmap);
        getNotificationManager().notify(notifID, notification);
    }

    /**
     * Builds a Comment carrying the follower's network, id and display name and hands it to Glide
     * as the load model. The placeholder avatar is decoded first and returned whenever any
     * exception occurs. On success the result is a 256x256 center-cropped bitmap, obtained with a
     * blocking get() on the worker thread.
     */
    private Bitmap getUserAvatarBitmap(LoginIdentity followerIdentity) {
        Comment comment = new Comment();
        comment.setAuthorNetwork(followerIdentity.networkName);
        comment.setAuthorNetworkID(followerIdentity.userName);
        comment.setDisplayName(followerIdentity.displayName);
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar);
        try {
            iconBitmap = Glide.with(this)
                    .load(comment)
                    .asBitmap()
                    .centerCrop()
                    .into(256, 256).get();
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Error fetching follower avatar");
        }
        return iconBitmap;
    }


    /**
     * Notifies that a followed user published a poll, question or post. It maps comment_type to a
     * soapbox entry type, and any other word cancels the notification. Questions open
     * SoapboxQuestionActivity; polls and posts open SoapboxItemActivity. The mailbox value goes
     * into the title and the author's avatar is the large icon.
     */
    private void generateFollowedUserPostedNotification(Intent intent) {
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        String networkName = intent.getExtras().getString("networkName");
        String userName = intent.getExtras().getString("userName");
        String userDisplayName = intent.getExtras().getString("displayName");
        String postType = intent.getExtras().getString("comment_type");
        String mailbox = intent.getExtras().getString("mailbox");
        if (CommonUtilities.isAnyEmpty(mailbox, networkName, userName, userDisplayName, postType)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_FOLLOWED_USER_POSTED);
            return;
        }

        // Classification only checked that item_id exists, so a non-numeric value is caught here
        // as -1.
        long itemID = getNotificationLong("item_id", intent, -1);
        if (itemID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox entry id");
            return;
        }

        int entryType = -1;
        String mappedPostType = postType;
        if ("poll".equals(postType)) {
            entryType = SoapboxEntry.TYPE_POLL;
        } else if ("question".equals(postType)) {
            entryType = SoapboxEntry.TYPE_QUESTION;
        } else if ("post".equals(postType)) {
            entryType = SoapboxEntry.TYPE_POST;
        }

        if (entryType == -1) {
            LogUtils.LOGIP(TAG, "Unknown soapbox entry type for notification type %d", TYPE_FOLLOWED_USER_POSTED);
            return;
        }

        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        String title = getString(R.string.notification_followed_user_posted_title, mailbox);
        // The raw type word, such as "poll", is inserted into the text together with the display
        // name.
        String text = getString(R.string.notification_followed_user_posted, userDisplayName, mappedPostType);
        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        if (entryType == SoapboxEntry.TYPE_QUESTION) {
            notificationIntent = new Intent(this, SoapboxQuestionActivity.class);
        }
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_FOLLOWED_USER_POSTED);
        notificationIntent.putExtra("bundle_sp_entry_type", entryType);
        notificationIntent.putExtra("itemID", itemID);

        LoginIdentity followerIdentity = new LoginIdentity(userName, networkName, userDisplayName);
        Bitmap iconBitmap = getUserAvatarBitmap(followerIdentity);
        // The Long hash folds the two halves of the id together, for example 42 stays 42. Each
        // posted item gets its own notification.
        int notifID = Long.valueOf(itemID).hashCode();
        Notification notification = getNotification(notificationIntent, title, text, time, R.drawable.ic_notification_small, iconBitmap);
        getNotificationManager().notify(notifID, notification);
    }

    /**
     * Notifies that the user's question was answered and opens it in SoapboxQuestionActivity. It
     * is skipped for foreign languages and needs a title, a mailbox and a numeric question_id. The
     * null large icon leaves the notification without a large image.
     */
    private void generateQuestionAnsweredNotification(Intent intent) {
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        String questionTitle = intent.getExtras().getString("question_answered");
        String mailbox = intent.getExtras().getString("mailbox");
        if (CommonUtilities.isAnyEmpty(questionTitle, mailbox)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_QUESTION_ANSWERED);
            return;
        }

        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        long itemID = getNotificationLong("question_id", intent, -1);
        if (itemID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox question id");
            return;
        }

        String title = getString(R.string.notification_question_answered_title, mailbox);
        String text = getString(R.string.notification_question_answered_content, questionTitle);

        Intent notificationIntent = new Intent(this, SoapboxQuestionActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_QUESTION_ANSWERED);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_QUESTION);
        notificationIntent.putExtra("itemID", itemID);
        // The id hashes a string such as "7_14" (question 7, type 14). Answered and
        // answer-selected notices for the same question therefore get different ids and can both
        // be shown.
        int notifID = (String.valueOf(itemID)).concat("_").concat(String.valueOf(TYPE_QUESTION_ANSWERED)).hashCode();
        Notification notification = getNotification(notificationIntent, title, text, time, R.drawable.ic_notification_small, null);

        getNotificationManager().notify(notifID, notification);
    }

    /**
     * Notifies that an answer was selected for a question and opens SoapboxQuestionActivity on
     * that question. Only the answer text is checked here, because mailbox and question_id were
     * already required non-empty by isAnswerSelectedType before this generator was chosen.
     */
    private void generateAnsweredSelectedNotification(Intent intent) {
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        String answerTitle = intent.getExtras().getString("answer_selected");
        String mailbox = intent.getExtras().getString("mailbox");
        if (CommonUtilities.isAnyEmpty(answerTitle)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_ANSWER_SELECTED);
            return;
        }

        long time = getNotificationLong("time", intent, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        long itemID = getNotificationLong("question_id", intent, -1);
        if (itemID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox question id");
            return;
        }

        String title = getString(R.string.notification_answer_selected_title, mailbox);
        String text = getString(R.string.notification_answer_selected_content, answerTitle);

        Intent notificationIntent = new Intent(this, SoapboxQuestionActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_ANSWER_SELECTED);
        notificationIntent.putExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_QUESTION);
        notificationIntent.putExtra("itemID", itemID);

        // Built the same way as for answered questions but with type 15, for example "7_15" for
        // question 7.
        int notifID = (String.valueOf(itemID)).concat("_").concat(String.valueOf(TYPE_ANSWER_SELECTED)).hashCode();
        Notification notification = getNotification(notificationIntent, title, text, time, R.drawable.ic_notification_small, null);

        getNotificationManager().notify(notifID, notification);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Payload values arrive as strings, so they are parsed here. null, text such as "12.5", and
     * values beyond the int range such as "3000000000" all yield the default; "12" yields 12.
     */
    private static int getNotificationInt(String key, Intent intent, int defaultValue) {
        int result = defaultValue;
        String value = intent.getExtras().getString(key);
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }

    private static long getNotificationLong(String key, Intent intent, long defaultValue) {
        // Same rule as the int parser but for long. The time and id fields use it, with 0 or -1 as
        // the caller's "missing" marker.
        return parseLong(intent.getExtras().getString(key), defaultValue);
    }

    /**
     * Also used directly by getBuilder on the shared extras. It returns defaultValue for null or
     * unparsable text and never throws.
     */
    private static long parseLong(String value, long defaultValue) {
        long result = defaultValue;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }

    /**
     * Requires all three follower fields plus the exact collapse_key, so a follow message lacking
     * a display name is classed as unknown.
     */
    private boolean isUserFollowedMeType(Bundle intentData) {
        return !TextUtils.isEmpty(intentData.getString("networkName")) &&
                !TextUtils.isEmpty(intentData.getString("userName")) &&
                !TextUtils.isEmpty(intentData.getString("displayName")) &&
                "user_followed_me".equals(intentData.getString("collapse_key"));
    }

    /**
     * item_id only needs to be present here; whether it is numeric is checked later by
     * generateFollowedUserPostedNotification.
     */
    private boolean isFollowedUserPostedType(Bundle intentData) {
        return !TextUtils.isEmpty(intentData.getString("networkName")) &&
                !TextUtils.isEmpty(intentData.getString("userName")) &&
                !TextUtils.isEmpty(intentData.getString("displayName")) &&
                !TextUtils.isEmpty(intentData.getString("comment_type")) &&
                intentData.containsKey("item_id") &&
                "followed_user_posted".equals(intentData.getString("collapse_key"));
    }

    /**
     * question_id must be non-empty text, but it is only parsed as a number later in the
     * generator.
     */
    private boolean isQuestionAnsweredType(Bundle intentData) {
        return !TextUtils.isEmpty(intentData.getString("question_answered")) &&
                !TextUtils.isEmpty(intentData.getString("mailbox")) &&
                !TextUtils.isEmpty(intentData.getString("question_id")) &&
                "question_answered".equals(intentData.getString("collapse_key"));
    }

    /**
     * Same field set as the answered check, but with answer_selected as both the text key and the
     * collapse_key.
     */
    private boolean isAnswerSelectedType(Bundle intentData) {
        return !TextUtils.isEmpty(intentData.getString("question_id")) &&
                !TextUtils.isEmpty(intentData.getString("mailbox")) &&
                !TextUtils.isEmpty(intentData.getString("answer_selected")) &&
                "answer_selected".equals(intentData.getString("collapse_key"));
    }
}
