package com.elnovik.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;

import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.views.NoUnderlineClickableSpan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: sizes, text direction marks, links, intents and parsing.
 */
public class CommonUtilities {

    private static final String TAG = CommonUtilities.class.getSimpleName();

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

    private static final Pattern YOUTUBE_ID_PATTERN = Pattern.compile(
            "(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:[^\\s#]*&)?v=|embed/|v/|shorts/))([A-Za-z0-9_-]{11})",
            Pattern.CASE_INSENSITIVE);

    private static final String METADATA_SEPARATOR = " \u2022 ";

    /**
     * Converts density-independent pixels to pixels of this screen.
     */
    public static int getSizeInDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float pixelsToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * True when the device language is written right to left.
     */
    public static boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Surrounds the text with the given direction mark (Constants.LRM_STRING or RLM_STRING).
     */
    public static String markAs(String text, String mark) {
        return mark + text + mark;
    }

    /**
     * Marks the text with the layout's direction; null gives "".
     */
    public static String safeMark(String text) {
        if (text == null) {
            return "";
        }
        return markAs(text, isRTL() ? Constants.RLM_STRING : Constants.LRM_STRING);
    }

    /**
     * Removes leading and trailing whitespace (such as the newlines Html.fromHtml appends), keeping
     * the spans of what remains.
     */
    public static CharSequence trim(CharSequence text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static boolean isAnyEmpty(String... values) {
        if (values == null) {
            return true;
        }
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a missing activity and for one that is already destroyed (finishing, before API 17).
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return activity.isFinishing();
    }

    /**
     * Percent-encodes a value for use inside a URL path; null gives "".
     */
    public static String encodeParam(String value) {
        if (value == null) {
            return "";
        }
        return UrlEncoder.encode(value);
    }

    /**
     * Appends name=value (encoded) to the URL's query.
     */
    public static String addURLParameter(String url, String name, String value) {
        return Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString();
    }

    /**
     * The app's store page, which app shares point to.
     */
    public static String getLandingPage(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * The topics path segment of a "my news" feed URL: each topic name encoded, joined by commas.
     */
    public static String getMyTopicUrl(List<Topic> topics) {
        StringBuilder sb = new StringBuilder();
        if (topics != null) {
            for (Topic topic : topics) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(UrlEncoder.encode(topic.getTopicName()));
            }
        }
        return sb.toString();
    }

    /**
     * The item ids of the cluster's related items, in their order.
     */
    public static List<Long> generateItemsIds(Clusters cluster) {
        List<Long> ids = new ArrayList<>();
        List<RelatedItems> items = cluster.getRelatedItems();
        if (items != null) {
            for (RelatedItems item : items) {
                ids.add(item.getItemID());
            }
        }
        return ids;
    }

    /**
     * Every image link (http or https, ending in an image extension before any query) in the text,
     * in order of appearance and exactly as written there.
     */
    public static List<String> extractAllImages(String text) {
        if (TextUtils.isEmpty(text)) {
            return Collections.emptyList();
        }
        List<String> images = new ArrayList<>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            String url = stripTrailingPunctuation(matcher.group());
            if (isImageUrl(url)) {
                images.add(url);
            }
        }
        return images;
    }

    private static String stripTrailingPunctuation(String url) {
        int end = url.length();
        while (end > 0 && ".,;:!?)]}".indexOf(url.charAt(end - 1)) >= 0) {
            end--;
        }
        return url.substring(0, end);
    }

    private static boolean isImageUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The 11-character video id of the first YouTube link in the text, or null.
     */
    public static String extractYoutubeVideoID(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher matcher = YOUTUBE_ID_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Opens a video link: a YouTube link in an app that takes "vnd.youtube:" links when there is
     * one, otherwise the link itself in whatever app views it.
     */
    public static void playVideo(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        String videoId = extractYoutubeVideoID(url);
        if (videoId != null) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            if (appIntent.resolveActivity(context.getPackageManager()) != null) {
                startViewIntent(context, appIntent);
                return;
            }
        }
        startViewIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an article link in a browser tab.
     */
    public static void readArticle(Context context, String url) {
        CustomTabActivityHelper.readArticle(context, url);
    }

    private static void startViewIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGW(TAG, "No app can open " + intent.getData());
        }
    }

    /**
     * The profile screen of the signed-in user.
     */
    public static Intent generateUserProfileIntent(Context context) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
        intent.putExtra("bundle_username", CommentsManager.getUserName());
        intent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
        intent.putExtra("bundle_server_key", CommentsManager.getServerKey());
        return intent;
    }

    /**
     * The profile screen of the given user (user name on the network, network name, display name).
     */
    public static Intent generateUserProfileIntent(Context context, String userName, String networkName, String displayName) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("bundle_display_name", displayName);
        intent.putExtra("bundle_username", userName);
        intent.putExtra("bundle_network_name", networkName);
        return intent;
    }

    public static Intent generateUserProfileIntent(Context context, SoapboxEntry entry) {
        return generateUserProfileIntent(context, entry.authorNetworkID, entry.authorNetwork, entry.displayName);
    }

    public static Intent generateUserProfileIntent(Context context, Comment comment) {
        return generateUserProfileIntent(context, comment.authorNetworkID, comment.authorNetwork, comment.displayName);
    }

    /**
     * "name • time" for a comment row: the name bold and colored, and a link to the author's
     * profile when profiles are supported and the author has one (a reader badge); the time in its
     * own color.
     */
    public static Spannable getCommentMetadataText(final Comment comment, final Context context) {
        String name = TextUtils.isEmpty(comment.displayName) ? "" : comment.displayName;
        String time = DateTimeUtil.getFormattedTime(comment.postTime);
        String mark = isRTL() ? Constants.RLM_STRING : Constants.LRM_STRING;

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(markAs(name, mark));
        int nameEnd = sb.length();
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.comment_metadata_display_name)),
                0, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (UserProfileManager.isSupported() && UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER)) {
            sb.setSpan(new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    widget.getContext().startActivity(generateUserProfileIntent(widget.getContext(), comment));
                }
            }, 0, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int timeStart = sb.length();
        sb.append(markAs(METADATA_SEPARATOR + time, mark));
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.comment_metadata_time)),
                timeStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * "source • time" for an item header: the source bold in srcColor, the publication time in
     * timeColor. A positive maxSourceLength shortens a longer source name with an ellipsis; 0 keeps
     * it whole.
     */
    public static Spannable getMetadataText(Context context, boolean isShowingCluster, RelatedItems item,
                                            int srcColor, int timeColor, int maxSourceLength) {
        String source = TextUtils.isEmpty(item.associatedSource) ? "" : item.associatedSource;
        if (maxSourceLength > 0 && source.length() > maxSourceLength) {
            source = source.substring(0, maxSourceLength) + "\u2026";
        }
        String mark = isRTL() ? Constants.RLM_STRING : Constants.LRM_STRING;

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(markAs(source, mark));
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(srcColor), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (item.time > 0) {
            int timeStart = sb.length();
            sb.append(markAs(METADATA_SEPARATOR + DateTimeUtil.getFormattedTime(item.time), mark));
            sb.setSpan(new ForegroundColorSpan(timeColor), timeStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * The whole text of an asset file (UTF-8), or null when it can't be read.
     */
    public static String loadFromAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Could not read asset " + path);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
