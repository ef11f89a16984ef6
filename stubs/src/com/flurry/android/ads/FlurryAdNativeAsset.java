/*
 * Stand-in for the Flurry SDK: one text asset of a native ad.
 */
package com.flurry.android.ads;

import android.view.View;
import android.widget.TextView;

public class FlurryAdNativeAsset {

    private final String value;

    FlurryAdNativeAsset(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Shows the asset in the view when it is a TextView.
     */
    public void loadAssetIntoView(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        }
    }
}
