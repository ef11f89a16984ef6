/*
 * Keeps one factory per placement id that loads native ads in batches and hands them out one at a
 * time. Loaded ads sit in a queue: getAd pops from its head, and restoreAd appends to its tail. A
 * new batch is requested when the queue falls to the low mark or the last batch is over an hour
 * old. The isLoading flag stops a second load from starting while one is in flight, and both load
 * callbacks clear it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.facebook.ads.AdError;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FacebookAdFactory implements com.facebook.ads.NativeAdsManager.Listener, IAdFactory<com.facebook.ads.NativeAd> {
    /**
     * Ads requested per load; getAd starts a reload when at most LOWER_BOUND_TO_LOAD_ADS remain
     * queued.
     */
    private static final int BATCH_COUNT = 6;
    private static final int LOWER_BOUND_TO_LOAD_ADS = 3;

    private static final String TAG = FacebookAdFactory.class.getSimpleName();

    /**
     * Factories keyed by the hash of the placement id, created lazily on first use.
     */
    private static SparseArray<FacebookAdFactory> instances;
    /**
     * Hash codes of ads handed out and not yet restored, so the same ad is not returned twice.
     */
    private HashSet<Integer> usedAds = new HashSet<>();
    com.facebook.ads.NativeAdsManager adsManager;
    private ArrayList<com.facebook.ads.NativeAd> loadedAds;
    private boolean isLoading;
    private long lastBatchTime;

    public static FacebookAdFactory getInstance(Context context, String placementId) {
        if (instances == null) {
            instances = new SparseArray<>();
        }

        int hashCode = placementId.hashCode();
        FacebookAdFactory adFactory = instances.get(hashCode);
        if (adFactory == null) {
            adFactory = new FacebookAdFactory(context, placementId);
            instances.put(hashCode, adFactory);
        }

        return adFactory;
    }

    private FacebookAdFactory(Context context, String placementId) {
        // The application context is used because the factory lives in a static map and would
        // otherwise keep the calling activity alive.
        adsManager = new com.facebook.ads.NativeAdsManager(context.getApplicationContext(), placementId, BATCH_COUNT);
        adsManager.setListener(this);
        loadedAds = new ArrayList<>();
    }

    @Override
    public void onAdsLoaded() {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "Loaded %d ads", adsManager.getUniqueNativeAdCount());
        lastBatchTime = System.currentTimeMillis();
        // Copies the batch into the queue; each nextNativeAd call moves through the manager's ads.
        for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i ++ ) {
            loadedAds.add(adsManager.nextNativeAd());
        }
    }

    @Override
    public void onAdError(AdError adError) {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "Failed to load ads");
    }

    @Override
    public void loadAds() {
        if (!isLoading) {
            LogUtils.LOG_MONETIZATION(TAG, "Starting to load ads");
            isLoading = true;
            // Media for all assets is cached up front only when large images can be shown.
            if (ImageLoader.canDisplayLargeImages()) {
                adsManager.loadAds(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
            }
            else {
                adsManager.loadAds();
            }
        }
    }

    @Override
    public @Nullable com.facebook.ads.NativeAd getAd() {
        if (hasAds()) {
            // The head ad leaves the queue before it is checked. Example: with five queued, a good
            // head is returned and four remain, and since 4 > 3 no load starts; the next call
            // leaves three and starts one.
            com.facebook.ads.NativeAd ad = loadedAds.remove(0);
            if (ad != null && ad.isAdLoaded() && !usedAds.contains(ad.hashCode())) {
                LogUtils.LOG_MONETIZATION(TAG, "Returned an ad");
                usedAds.add(ad.hashCode());
                if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
                    loadAds();
                }
                return ad;
            }
        }

        // load more if needed
        if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
            loadAds();
        }

        LogUtils.LOG_MONETIZATION(TAG, "No ad to return");
        return null;
    }

    @Override
    public void restoreAd(com.facebook.ads.NativeAd ad) {
        if (ad != null) {
            LogUtils.LOG_MONETIZATION(TAG, "Restored ad");
            usedAds.remove(ad.hashCode());
            loadedAds.add(ad);
        }
    }

    public void clearExpiredAds() {
        // lastBatchTime is 0 until the first batch arrives, so nothing is cleared before then;
        // after more than 60 minutes the queue is emptied and refilled.
        if (lastBatchTime > 0 && DateTimeUtil.minsSince(lastBatchTime) > 60) {
            LogUtils.LOG_MONETIZATION(TAG, "Facebook ad factory removing expired ads");
            loadedAds.clear();
            loadAds();
        }
    }

    @Override
    public boolean hasAds() {
        return !loadedAds.isEmpty();
    }
}
