/*
 * Stand-in for the Flurry SDK: a native ad of an ad space. No ad service is reached: a fetch
 * hands back, on the main thread, a plain ad whose text says it is a Flurry ad. Its assets are
 * "headline", "summary", "source" and "callToAction". It expires an hour after the fetch.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class FlurryAdNative {

    private static final long EXPIRY_MILLIS = 60 * 60 * 1000L;

    private final String adSpaceName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, FlurryAdNativeAsset> assets = new HashMap<>();
    private FlurryAdNativeListener listener;
    private long fetchTime;
    private boolean destroyed;
    private View trackingView;

    public FlurryAdNative(Context context, String adSpaceName) {
        this.adSpaceName = adSpaceName;
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (adSpaceName == null || adSpaceName.isEmpty()) {
                    listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 1);
                    return;
                }
                assets.put("headline", new FlurryAdNativeAsset("Flurry ad"));
                assets.put("summary", new FlurryAdNativeAsset("A plain native ad of the Flurry stand-in"));
                assets.put("source", new FlurryAdNativeAsset("Flurry"));
                assets.put("callToAction", new FlurryAdNativeAsset("Open"));
                fetchTime = System.currentTimeMillis();
                listener.onFetched(FlurryAdNative.this);
            }
        });
    }

    public boolean isReady() {
        return !destroyed && fetchTime > 0;
    }

    public boolean isExpired() {
        return fetchTime > 0 && System.currentTimeMillis() - fetchTime > EXPIRY_MILLIS;
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return assets.get(name);
    }

    /**
     * The view whose display counts as the impression and whose clicks open the ad.
     */
    public void setTrackingView(View view) {
        trackingView = view;
    }

    public void removeTrackingView() {
        trackingView = null;
    }

    public void destroy() {
        destroyed = true;
        trackingView = null;
        assets.clear();
    }
}
