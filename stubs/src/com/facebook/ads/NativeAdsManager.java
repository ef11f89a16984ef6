/*
 * Stand-in for Facebook Audience Network: loads native ads in batches. No ad service is reached:
 * a load hands back, on the main thread, the requested number of plain Facebook stand-in ads.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {

    private final Context context;
    private final String placementId;
    private final int adsCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NativeAd> ads = new ArrayList<>();
    private int nextIndex;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int adsCount) {
        this.context = context;
        this.placementId = placementId;
        this.adsCount = adsCount;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAd.MediaCacheFlag.NONE);
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    if (listener != null) {
                        listener.onAdError(AdError.INTERNAL_ERROR);
                    }
                    return;
                }
                ads.clear();
                nextIndex = 0;
                for (int i = 0; i < adsCount; i++) {
                    NativeAd ad = new NativeAd(context, placementId);
                    ad.markLoaded();
                    ads.add(ad);
                }
                if (listener != null) {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    /**
     * The ads of the last batch in turn, starting over after the last one.
     */
    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            return null;
        }
        NativeAd ad = ads.get(nextIndex % ads.size());
        nextIndex++;
        return ad;
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
