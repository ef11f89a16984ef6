/*
 * Holds the drawable, title and subtitle for an empty-list state, resolving string resources at
 * construction when ids are given.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class EmptyViewData {
    @DrawableRes
    public int drawablesRes;
    public String title;
    public String subtitle;
    /**
     * No constructor sets this, so it stays 0 until a caller assigns it.
     */
    @ColorInt
    public int color;

    public EmptyViewData(Context context, @StringRes int titleRes, @DrawableRes int drawable) {
        this(context, titleRes, 0, drawable);
    }

    public EmptyViewData(Context context, @StringRes int titleRes, @StringRes int subtitleRes, @DrawableRes int drawable) {
        // A resource id of 0 is skipped, leaving that text null; the three-argument resource
        // constructor passes 0 for the subtitle.
        if (titleRes != 0) {
            this.title = context.getString(titleRes);
        }
        if (subtitleRes != 0) {
            this.subtitle = context.getString(subtitleRes);
        }
        this.drawablesRes = drawable;
    }

    public EmptyViewData(Context context, final String title, final String subtitle, @DrawableRes int drawable) {
        this.title = title;
        this.subtitle = subtitle;
        this.drawablesRes = drawable;
    }

    public EmptyViewData(Context context, final String title, @DrawableRes int drawable) {
        this.title = title;
        this.drawablesRes = drawable;
    }

    public EmptyViewData() {
    }
}
