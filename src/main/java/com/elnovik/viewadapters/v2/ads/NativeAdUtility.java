package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;

/**
 * View helpers shared by the native ad adapters.
 */
public class NativeAdUtility {

    private static final float EMPTY_STAR_ALPHA = 0.3f;

    /**
     * Shows a rating on the star views inside R.id.stars_container of the ad's container: with
     * a rating of 3.6 the first 4 stars are full and the rest are faded.
     */
    public static void setStarsCount(View container, double rating) {
        if (container == null) {
            return;
        }
        View stars = container.findViewById(R.id.stars_container);
        if (!(stars instanceof ViewGroup)) {
            return;
        }
        ViewGroup starsGroup = (ViewGroup) stars;
        long fullStars = Math.round(rating);
        for (int i = 0; i < starsGroup.getChildCount(); i++) {
            starsGroup.getChildAt(i).setAlpha(i < fullStars ? 1f : EMPTY_STAR_ALPHA);
        }
    }
}
