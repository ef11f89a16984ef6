/*
 * Builds an Android share chooser for either the app itself or one item, and can also launch it.
 * Item and app shares each compose a general body and a separate body for the Twitter package from
 * config templates, falling back to plain text when a template is empty or its substitution
 * throws. getIntent queries every installed handler of plain-text ACTION_SEND, builds one targeted
 * intent per handler with the listed packages moved to the front, and wraps the first in a chooser
 * with the rest as initial intents. When analytics parameters are passed, getIntent also logs the
 * share and, for a nonzero item id, calls putAsync with the item's index URI.
 */
package com.elnovik.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

public final class ShareLogic {
    private Context context;
    /**
     * Read only by getURL, and only in multi-language mode with a foreign language active.
     */
    private String uri;
    private String title;
    private ElnovikConfig config;
    /**
     * Zero means no item; getIntent then skips the putAsync call.
     */
    private long itemId;

    public ShareLogic(Context context, String uri, String title, long itemId) {
        this.context = context;
        this.uri = uri;
        this.title = title;
        this.itemId = itemId;
        // Config is read once from the application singleton, so later changes to it are not seen
        // by this instance.
        config = ElnoVikApplication.getInstance().config;
    }

    /**
     * Leaves uri and title null and itemId 0, so only showShareAppList and the explicit
     * share(title, body, twitterBody, ...) fit this constructor.
     */
    public ShareLogic(Context context) {
        this.context = context;
        config = ElnoVikApplication.getInstance().config;
    }

    private String getString(int resourceId, Object... formatArgs) {
        return context.getString(resourceId, formatArgs);
    }

    private String getTwitterShareAppMessage() {
        String msg = config.getAppConfig().getTwitterAppShareMessageFormat();
        // The Twitter app message is the format, a blank line, then the landing page, with no
        // empty check on the format.
        return msg + "\n \n " + CommonUtilities.getLandingPage(context);
    }

    private String getAppShareMessage() {
        String template = config.getAppConfig().getEmailAppShareMessageFormat();
        if (!TextUtils.isEmpty(template)) {
            try {
                // Each "{appURL}" becomes the landing page, e.g. "Get it at {appURL}" gives "Get
                // it at " followed by that page; an exception here falls through to the bare-page
                // fallback below.
                return template.replace("{appURL}", CommonUtilities.getLandingPage(context));
            }catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return CommonUtilities.getLandingPage(context).toString();
    }
    private String getTwitterItemShareMessage() {
        String template = config.getAppConfig().getTwitterShareMessageFormat();
        if (!TextUtils.isEmpty(template)) {
            try {
                // "{itemTitle}" becomes the title, then a newline and the item URL are appended;
                // if this throws, the caught exception drops to the title-plus-URL fallback.
                return template.replace("{itemTitle}", title).concat("\n").concat(getURL(itemId));
            }catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return title + ' ' + getURL(itemId);
    }

    private String getURL(long itemId) {
        final LocaleManager localeManager = LocaleManager.getInstance();
        // A foreign language in multi-language mode uses the uri given to the constructor;
        // otherwise the URL is the app index URI built from itemId.
        if (localeManager.isMultiLanguage() && localeManager.isForeignLanguage()) {
            return uri;
        } else {
            return AppIndexUtils.getUri(itemId).toString();
        }
    }

    private String getShareItemMessage() {
        String template = config.getAppConfig().getDefaultShareFormat();
        if (!TextUtils.isEmpty(template)) {
            try {
                // The default format substitutes "<app>" with the app name and never inserts the
                // title, unlike the fallback below.
                return template.replace("<app>", context.getString(R.string.app_name)).concat("\n").concat(getURL(itemId));
            }catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return title + ' ' + getURL(itemId);
    }

    public void showShareAppList() {

        // This local title shadows the field, so the chooser subject is the app name.
        String title = getString(R.string.app_name);
        String body = getAppShareMessage();
        String twitterBody = getTwitterShareAppMessage();
        // Null parameters make getIntent skip both analytics and the putAsync call.
        share(title, body, twitterBody, null);
    }

    public void share(EventParameter... parameters) {
        String body = getShareItemMessage();
        String twitterBody = getTwitterItemShareMessage();

        share(title, body, twitterBody, parameters);
    }

    /**
     * isForWidget chooses out-of-session analytics logging instead of the regular log.
     */
    public Intent getShareItemIntent(boolean isForWidget, EventParameter... parameters){
        String body = getShareItemMessage();
        String twitterBody = getTwitterItemShareMessage();
        return getIntent(title, body, twitterBody, parameters, isForWidget);
    }
    public Intent getShareItemIntent(EventParameter... parameters) {
        return getShareItemIntent(false, parameters);
    }
    public void share(String title, String body, String twitterBody, EventParameter... parameters) {
        // Context.startActivity works from a non-Activity context here because getIntent adds
        // FLAG_ACTIVITY_NEW_TASK.
        Intent chooserIntent = getIntent(title, body, twitterBody, parameters, false);
        context.startActivity(chooserIntent);
    }

    @NonNull
    public Intent getIntent(String title, String body, String twitterBody, EventParameter[] parameters, boolean isForWidget) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // Side effects happen only for a non-empty parameter array; the chooser is built the same
        // way either way.
        if (parameters != null && parameters.length > 0) {
            if (itemId != 0) {
                HTTPSConnection connection = new HTTPSConnection(context);
                connection.putAsync(AppIndexUtils.getUri(itemId).toString());
            }
            if (isForWidget) {
                AnalyticsManager.logOutOfSession("User shared an item", parameters);
            } else {
                AnalyticsManager.log("User shared an item", parameters);
            }
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Finds every activity that can take the plain-text ACTION_SEND built above, which is used
        // only for this query.
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
        String packageName = null;
        for (ResolveInfo app : activityList) {
            packageName = app.activityInfo.packageName;
            Intent appIntent = new Intent(Intent.ACTION_SEND);
            // Naming the exact component sends each intent to one activity, so per-package extras
            // such as the Twitter body reach only that app.
            appIntent.setComponent(new ComponentName(packageName, app.activityInfo.name));
            boolean isImportantApp = isImportantApp(packageName);
            appIntent.setType("text/plain");
            appIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Only the Twitter package receives twitterBody; every other handler gets body.
            if(TextUtils.equals(packageName, "com.twitter.android")) {
                appIntent.putExtra(Intent.EXTRA_TEXT, twitterBody);
            } else {
                appIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            appIntent.setPackage(packageName);
            // Listed apps are inserted at index 0, so among them the one found last ends up first
            // and becomes the chooser target.
            if (isImportantApp) {
                targetedShareIntents.add(0, appIntent);
            } else {
                targetedShareIntents.add(appIntent);
            }
        }
        // The first intent becomes the chooser's own target; if no handler was found, remove(0)
        // throws IndexOutOfBoundsException.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_article_with));
        // The remaining intents are shown alongside the target as extra entries.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }


    private boolean isImportantApp(String packageName) {
        // && binds tighter than ||, so the isEmpty check guards only the Twitter comparison, and
        // the other equals calls run on packageName directly.
        return !TextUtils.isEmpty(packageName) && packageName.equals("com.twitter.android") ||
                packageName.equals("com.facebook.katana") ||
                packageName.equals("com.facebook.orca") ||
                packageName.equals("com.whatsapp") ||
                packageName.equals("com.google.android.apps.inbox") ||
                packageName.equals("com.google.android.gm");
    }
}
