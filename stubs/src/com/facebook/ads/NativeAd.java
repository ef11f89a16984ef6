/*
 * Stand-in for Facebook Audience Network: a native ad. No ad service is reached: loading hands
 * back, on the main thread, a plain ad whose text says it is a Facebook ad (no media, no rating),
 * so the app's factories and adapters run.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {

    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;
    private boolean impressionLogged;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        loadAd(MediaCacheFlag.NONE);
    }

    public void loadAd(MediaCacheFlag flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    if (adListener != null) {
                        adListener.onError(NativeAd.this, AdError.INTERNAL_ERROR);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    /**
     * Marks the ad loaded at once; the ads manager's batches use it.
     */
    void markLoaded() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public String getAdTitle() {
        return "Facebook ad";
    }

    public String getAdSubtitle() {
        return "A plain native ad of the Facebook Audience Network stand-in";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public Rating getAdStarRating() {
        return null;
    }

    /**
     * Clicks on the given views reach the listener's onAdClicked; the impression is logged once.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews) {
            if (clickable != null) {
                clickable.setOnClickListener(clickListener);
                registeredViews.add(clickable);
            }
        }
        if (!impressionLogged && adListener != null) {
            impressionLogged = true;
            adListener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public void destroy() {
        destroyed = true;
        unregisterView();
    }

    public enum MediaCacheFlag {
        NONE, ALL
    }

    public static class Rating {
        private final double value;

        public Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
