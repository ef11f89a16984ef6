package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.BundleCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.utilities.LogUtils;

/**
 * Opens web pages in a browser tab. The view intent carries the custom tabs extras (a session and
 * the toolbar color), so a browser that supports custom tabs shows the page in a tab over the app;
 * any other browser opens it normally.
 */
public class CustomTabActivityHelper {

    private static final String TAG = CustomTabActivityHelper.class.getSimpleName();

    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    /**
     * Does nothing for a missing context or an empty url.
     */
    public static void readArticle(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        BundleCompat.putBinder(extras, EXTRA_SESSION, null);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, ContextCompat.getColor(context, R.color.primary));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGW(TAG, "No browser can open " + url);
        }
    }
}
