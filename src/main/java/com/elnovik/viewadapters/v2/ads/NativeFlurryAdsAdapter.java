/*
 * Serves one Flurry native ad to the mediation listener, either straight from a FlurryAdFactory
 * that already holds one or by fetching a new ad for the ad space passed as the server parameter.
 * adNative holds the ad in play, and the fetch callbacks act only while it is still that same ad.
 * onDestroy clears it. The carrier built by createAdCarrier binds the ad's assets into the row's
 * views and registers the row's container as the tracking view.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Mediation custom event for Flurry native ads. It takes a preloaded ad from the factory, or
 * fetches one for the ad space given as the server parameter, and hands it to the listener wrapped
 * in a NativeAdCarrier (view type 117, collapsed 118).
 */
public class NativeFlurryAdsAdapter implements CustomEventBanner {

    @Nullable
    private final FlurryAdFactory adFactory;
    private FlurryAdNative adNative;

    NativeFlurryAdsAdapter(@Nullable FlurryAdFactory adFactory) {
        this.adFactory = adFactory;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // An empty or null ad space cannot be fetched, so the request fails at once as invalid.
        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // A preloaded ad is reported synchronously, before this method returns, and no fetch is
        // started.
        FlurryAdNative preloaded = adFactory != null ? adFactory.getAd() : null;
        if (preloaded != null) {
            adNative = preloaded;
            listener.onAdLoaded(createAdCarrier(context, bundle, preloaded));
            return;
        }
        final FlurryAdNative ad = new FlurryAdNative(context, serverParameter);
        adNative = ad;
        ad.setListener(new FlurryAdNativeListener() {
            @Override
            public void onFetched(FlurryAdNative fetched) {
                // Only the ad this adapter still holds counts; one dropped by onDestroy does not.
                if (fetched == adNative) {
                    listener.onAdLoaded(createAdCarrier(context, bundle, fetched));
                }
            }

            @Override
            public void onError(FlurryAdNative failed, FlurryAdErrorType adErrorType, int errorCode) {
                // As in onFetched, a failure from an ad that was dropped is ignored, and every
                // Flurry error type and code is reported as no fill.
                if (failed == adNative) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
        ad.fetchAd();
    }

    /**
     * Static, so the carrier keeps only the context, bundle and ad it is given and holds no
     * reference to the adapter.
     */
    private static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final FlurryAdNative ad) {
        NativeAdCarrier adCarrier = new NativeAdCarrier(context);
        adCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                // The collapsed check runs from the bundle on each call, not once when the carrier
                // is built.
                return isCollapsed(context, bundle) ? 118 : 117;
            }

            @Override
            public Object getRealNativeAd() {
                return ad;
            }

            @Override
            String getProviderName() {
                return "Flurry";
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                applyItemViewChanges(bundle, holder);
                // Each asset is looked up by its Flurry name and loaded only if both the asset and
                // its target view exist, so a layout without an action view still binds.
                loadAsset(ad, "headline", holder.title);
                loadAsset(ad, "summary", holder.description);
                loadAsset(ad, "source", holder.sponsor);
                loadAsset(ad, "callToAction", holder.action);
                // Without a container, the ad gets no tracking view.
                if (holder.container != null) {
                    ad.setTrackingView(holder.container);
                }
            }
        });
        return adCarrier;
    }

    private static void loadAsset(FlurryAdNative ad, String name, @Nullable View view) {
        FlurryAdNativeAsset asset = ad.getAsset(name);
        if (asset != null && view != null) {
            asset.loadAssetIntoView(view);
        }
    }

    @Override
    public void onDestroy() {
        // The tracking view is removed before the ad is destroyed, and clearing adNative
        // afterwards turns any pending fetch callbacks into no-ops.
        if (adNative != null) {
            adNative.removeTrackingView();
            adNative.destroy();
        }
        adNative = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
