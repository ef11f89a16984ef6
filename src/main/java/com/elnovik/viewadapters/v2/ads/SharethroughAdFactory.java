/*
 * Keeps one SharethroughAdFactory per placement key in a static map, each wrapping a Sharethrough
 * client built with the application context. loadAds sets the isLoading flag and the client's
 * status callbacks clear it, so each factory runs at most one fetch at a time. Adapters call
 * hasAds to decide whether to fill and getSharethrough to place a creative.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.Sharethrough;

import java.util.HashMap;

/**
 * One instance per Sharethrough placement key. It starts fetching creatives when made, so they
 * are ready by the time a list asks for an ad.
 */
public class SharethroughAdFactory implements Sharethrough.OnStatusChangeListener {
    private static final String TAG = SharethroughAdFactory.class.getSimpleName();

    /**
     * Created on first use and never emptied, so each factory lives as long as the process.
     */
    private static HashMap<String, SharethroughAdFactory> instances;

    private final Sharethrough sharethrough;
    private boolean isLoading;

    /**
     * @return the placement's factory, or null without a placement key
     */
    @Nullable
    public static SharethroughAdFactory getInstance(Context context, String placementKey) {
        if (TextUtils.isEmpty(placementKey)) {
            return null;
        }
        if (instances == null) {
            instances = new HashMap<>();
        }
        SharethroughAdFactory adFactory = instances.get(placementKey);
        if (adFactory == null) {
            adFactory = new SharethroughAdFactory(context, placementKey);
            instances.put(placementKey, adFactory);
        }
        return adFactory;
    }

    private SharethroughAdFactory(Context context, String placementKey) {
        // The application context stops the long-lived, cached instance from holding on to an
        // activity.
        sharethrough = new Sharethrough(context.getApplicationContext(), placementKey);
        // Registered before the first fetch, so that fetch's status change reaches this factory.
        sharethrough.setOnStatusChangeListener(this);
        loadAds();
    }

    public void loadAds() {
        // While a fetch is pending, calls do nothing, and only newAdsToShow or noAdsToShow clear
        // the flag.
        if (!isLoading) {
            LogUtils.LOG_MONETIZATION(TAG, "Starting to load ads");
            isLoading = true;
            sharethrough.fetchAds();
        }
    }

    public boolean hasAds() {
        return sharethrough.getNumberOfAdsReadyToShow() > 0;
    }

    public Sharethrough getSharethrough() {
        return sharethrough;
    }

    @Override
    public void newAdsToShow() {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "%d ads ready", sharethrough.getNumberOfAdsReadyToShow());
    }

    @Override
    public void noAdsToShow() {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "No ads to show");
    }
}
