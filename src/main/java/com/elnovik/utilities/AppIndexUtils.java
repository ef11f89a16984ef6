package com.elnovik.utilities;

import android.net.Uri;

import com.elnovik.locale.LocaleManager;

/**
 * Public web address of an item: the item's HTML page on the current locale's static content host.
 */
public class AppIndexUtils {

    public static Uri getUri(long itemId) {
        return Uri.parse(LocaleManager.getInstance().getItemHTMLUrl(itemId));
    }
}
