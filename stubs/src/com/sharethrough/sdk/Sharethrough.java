/*
 * Stand-in for the Sharethrough SDK: fetches creatives for a placement and puts them into ad
 * views. No ad service is reached: a fetch makes, on the main thread, a batch of plain creatives
 * whose text says they are Sharethrough ads. A creative put at a feed position stays there.
 */
package com.sharethrough.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

public class Sharethrough {

    private static final int BATCH_COUNT = 3;

    private final String placementKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<String> creativesByPosition = new SparseArray<>();
    private OnStatusChangeListener listener;
    private int readyCount;

    public Sharethrough(Context context, String placementKey) {
        this.placementKey = placementKey;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    public void fetchAds() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placementKey == null || placementKey.isEmpty()) {
                    if (listener != null) {
                        listener.noAdsToShow();
                    }
                    return;
                }
                readyCount += BATCH_COUNT;
                if (listener != null) {
                    listener.newAdsToShow();
                }
            }
        });
    }

    public int getNumberOfAdsReadyToShow() {
        return readyCount;
    }

    /**
     * Shows the creative of this feed position, taking a ready one the first time. With none
     * ready the view stays as it is.
     */
    public void putCreativeIntoAdView(BasicAdView adView, int feedPosition) {
        String title = creativesByPosition.get(feedPosition);
        if (title == null) {
            if (readyCount == 0) {
                return;
            }
            readyCount--;
            title = "Sharethrough ad";
            creativesByPosition.put(feedPosition, title);
        }
        setText(adView.getTitle(), title);
        setText(adView.getDescription(), "A plain creative of the Sharethrough stand-in");
        setText(adView.getAdvertiser(), "Sharethrough");
        setText(adView.getSlug(), "Sponsored");
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public interface OnStatusChangeListener {
        void newAdsToShow();

        void noAdsToShow();
    }
}
