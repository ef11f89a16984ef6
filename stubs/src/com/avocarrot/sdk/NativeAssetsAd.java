/*
 * Stand-in for the Avocarrot SDK: a native assets ad unit. No ad service is reached: a load hands
 * back, on the main thread, one plain ad whose text says it is an Avocarrot ad.
 */
package com.avocarrot.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.avocarrot.sdk.logger.Level;

import java.util.Collections;

/**
 * The key, log level and sandbox flag set in the configuration are never read, and a load without
 * a callback does nothing.
 */
public class NativeAssetsAd {

    private final Configuration configuration;
    private final Handler handler = new Handler(Looper.getMainLooper());

    NativeAssetsAd(Configuration configuration) {
        this.configuration = configuration;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NativeAssetsAdCallback callback = configuration.callback;
                if (callback == null) {
                    return;
                }
                if (configuration.adUnitId == null || configuration.adUnitId.isEmpty()) {
                    callback.onAdError(AdError.INVALID_REQUEST);
                    return;
                }
                callback.onAdLoaded(NativeAssetsAd.this, Collections.singletonList(
                        new NativeAssets("Avocarrot ad", "A plain native ad of the Avocarrot stand-in", "Install")));
            }
        });
    }

    /**
     * Puts the ad's text into the layout's views; the clickable views take no action.
     */
    public void bindView(AdLayout adLayout, NativeAssets assets) {
        // The icon, media container and ad choices views stay untouched, where the SDK would fill
        // them with the ad's images.
        if (adLayout.title != null) {
            adLayout.title.setText(assets.getTitle());
        }
        if (adLayout.text != null) {
            adLayout.text.setText(assets.getText());
        }
        if (adLayout.callToAction != null) {
            adLayout.callToAction.setText(assets.getCallToAction());
        }
        for (View view : adLayout.clickableViews) {
            view.setClickable(true);
        }
    }

    public static class Configuration {
        final String apiKey;
        final String adUnitId;
        final Level logLevel;
        final boolean sandbox;
        final NativeAssetsAdCallback callback;

        private Configuration(Builder builder) {
            apiKey = builder.apiKey;
            adUnitId = builder.adUnitId;
            logLevel = builder.logLevel;
            sandbox = builder.sandbox;
            callback = builder.callback;
        }

        public static class Builder {
            private String apiKey;
            private String adUnitId;
            private Level logLevel = Level.NONE;
            private boolean sandbox;
            private NativeAssetsAdCallback callback;

            public Builder setApiKey(String apiKey) {
                this.apiKey = apiKey;
                return this;
            }

            public Builder setAdUnitId(String adUnitId) {
                this.adUnitId = adUnitId;
                return this;
            }

            public Builder setLogLevel(Level logLevel) {
                this.logLevel = logLevel;
                return this;
            }

            public Builder setSandbox(boolean sandbox) {
                this.sandbox = sandbox;
                return this;
            }

            public Builder setCallback(NativeAssetsAdCallback callback) {
                this.callback = callback;
                return this;
            }

            Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
