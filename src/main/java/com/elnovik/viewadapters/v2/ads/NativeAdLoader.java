package com.elnovik.viewadapters.v2.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Loads one native ad for a NativeAd. The loaded ad comes as a view holding a NativeAdCarrier.
 */
public interface NativeAdLoader {

    void setAdType(int adType);

    /**
     * Starts loading; the listener gets onAdLoaded or onAdFailedToLoad once.
     */
    void loadAd(AdListener adListener);

    View getAdView();

    void setAdView(View adView);

    void recordManualImpression();

    boolean hasReachedNetworkCapLimit();

    void destroy();
}
