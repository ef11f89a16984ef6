package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.elnovik.utilities.LogUtils;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance per Flurry ad space. Fetches ads in batches of BATCH_COUNT and hands them out one
 * at a time; a new batch starts when LOWER_BOUND_TO_LOAD_ADS or fewer are left.
 */
public class FlurryAdFactory implements IAdFactory<FlurryAdNative> {
    private static final String TAG = FlurryAdFactory.class.getSimpleName();
    private static final int BATCH_COUNT = 3;
    private static final int LOWER_BOUND_TO_LOAD_ADS = 1;

    private static HashMap<String, FlurryAdFactory> instances;

    private final Context context;
    private final String adSpace;
    private final ArrayList<FlurryAdNative> loadedAds = new ArrayList<>();
    private int fetching;

    public static FlurryAdFactory getInstance(Context context, String adSpace) {
        if (instances == null) {
            instances = new HashMap<>();
        }
        FlurryAdFactory adFactory = instances.get(adSpace);
        if (adFactory == null) {
            adFactory = new FlurryAdFactory(context, adSpace);
            instances.put(adSpace, adFactory);
        }
        return adFactory;
    }

    private FlurryAdFactory(Context context, String adSpace) {
        // The application context, so a cached factory never holds on to an activity.
        this.context = context.getApplicationContext();
        this.adSpace = adSpace;
    }

    @Override
    public void loadAds() {
        // One batch at a time: the next starts once every ad of this one answered.
        if (fetching > 0) {
            return;
        }
        LogUtils.LOG_MONETIZATION(TAG, "Starting to load ads");
        fetching = BATCH_COUNT;
        for (int i = 0; i < BATCH_COUNT; i++) {
            FlurryAdNative ad = new FlurryAdNative(context, adSpace);
            ad.setListener(new FlurryAdNativeListener() {
                @Override
                public void onFetched(FlurryAdNative adNative) {
                    fetching--;
                    loadedAds.add(adNative);
                }

                @Override
                public void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode) {
                    fetching--;
                    LogUtils.LOG_MONETIZATION(TAG, "Failed to load ad: %s %d", adErrorType, errorCode);
                    adNative.destroy();
                }
            });
            ad.fetchAd();
        }
    }

    /**
     * Expired or unready ads at the head of the queue are destroyed and skipped.
     */
    @Override
    @Nullable
    public FlurryAdNative getAd() {
        FlurryAdNative result = null;
        while (result == null && !loadedAds.isEmpty()) {
            FlurryAdNative ad = loadedAds.remove(0);
            if (ad.isReady() && !ad.isExpired()) {
                result = ad;
            } else {
                ad.destroy();
            }
        }
        if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
            loadAds();
        }
        LogUtils.LOG_MONETIZATION(TAG, result != null ? "Returned an ad" : "No ad to return");
        return result;
    }

    @Override
    public boolean hasAds() {
        return !loadedAds.isEmpty();
    }

    @Override
    public void restoreAd(FlurryAdNative ad) {
        if (ad != null && ad.isReady() && !ad.isExpired()) {
            LogUtils.LOG_MONETIZATION(TAG, "Restored ad");
            ad.removeTrackingView();
            loadedAds.add(ad);
        }
    }
}
