/*
 * Loads one ad through a NativeDFPAdapter for the ad type set beforehand, and keeps the view it
 * delivers so the caller can fetch it with getAdView. setAdType must come before loadAd, because
 * the type is read only when the request is built; it picks both the ad unit and the type extra.
 * Once destroy has run, the destroyed flag stops any later load or failure callback from reaching
 * the caller's listener.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.elnovik.nfa.ConfigFetcher;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Loader used while no NFA configuration is available (the DFP fallback): it asks DFP for a
 * content ad in the ad type's fallback ad unit. DFP counts its own impressions and no cap is
 * configured for it.
 */
public class NativeDFPLoader implements NativeAdLoader {

    /**
     * Filled with the ad type's ad unit from ConfigFetcher, so an ad unit string "x" would give
     * "dfp_native_x".
     */
    private static final String FALLBACK_AD_UNIT_FORMAT = "dfp_native_%s";

    private final Context context;
    private int adType;
    private View adView;
    private NativeDFPAdapter adapter;
    private boolean destroyed;

    public NativeDFPLoader(Context context) {
        this.context = context;
    }

    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public void loadAd(final AdListener adListener) {
        adapter = new NativeDFPAdapter(null);
        Bundle extras = new Bundle();
        // The ad type goes into the extras bundle under the carrier's key, which lets the adapter
        // read it from the request.
        extras.putInt(NativeAdCarrier.RealAdViewProvider.KEY_AD_TYPE, adType);
        adapter.requestBannerAd(context, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                // A result that arrives after destroy is dropped, so the caller never sees an ad
                // for a loader it has let go.
                if (!destroyed) {
                    adView = view;
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (!destroyed) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        }, String.format(FALLBACK_AD_UNIT_FORMAT, ConfigFetcher.getAdUnit(adType)), null, null, extras);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public void recordManualImpression() {
        // DFP records the impression itself when the ad's view is shown.
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return false;
    }

    @Override
    public void destroy() {
        // Nothing clears this flag, so the callbacks of any later loadAd on this loader are
        // dropped as well.
        destroyed = true;
        if (adapter != null) {
            adapter.onDestroy();
        }
    }
}
