/*
 * Serves a banner request from the Google mobile ads mediation custom-event API with a native ad
 * from the Avocarrot SDK. The server parameter becomes the ad unit id; on load, the first returned
 * asset set is wrapped in a NativeAdCarrier whose view provider binds the assets into the app's
 * native ad view holder, and that carrier is reported to the mediation listener as the banner. An
 * SDK error or an empty result is reported as an invalid-request failure. The lifecycle callbacks
 * do nothing.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avocarrot.sdk.AdError;
import com.avocarrot.sdk.AdLayout;
import com.avocarrot.sdk.Avocarrot;
import com.avocarrot.sdk.NativeAssets;
import com.avocarrot.sdk.NativeAssetsAd;
import com.avocarrot.sdk.NativeAssetsAdCallback;
import com.avocarrot.sdk.logger.Level;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.utilities.LogUtils;

import java.util.List;

public class NativeAvocarrotAdsAdapter implements CustomEventBanner {
    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // The server parameter is used as the Avocarrot ad unit id. Without it the request fails
        // as an invalid request and no SDK call is made.
        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // Level.NONE keeps SDK logging off; the request is built with sandbox mode disabled and
        // loaded at once.
        Level debugLevel = Level.NONE;
        Avocarrot.build(context,
                new NativeAssetsAd.Configuration.Builder()
                        .setApiKey("YOUR_AVOCARROT_API_KEY")
                        .setAdUnitId(serverParameter)
                        .setLogLevel(debugLevel)
                        .setSandbox(false)
                        .setCallback(new NativeAssetsAdCallback() {
                            @Override
                            public void onAdError(AdError error) {
                                super.onAdError(error);
                                // The mediation listener only learns that loading failed; the
                                // SDK's error detail is not passed on.
                                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                            }

                            @Override
                            public void onAdLoaded(@NonNull final NativeAssetsAd nativeAssetsAd, @NonNull List<NativeAssets> ads) {
                                super.onAdLoaded(nativeAssetsAd, ads);
                                // An empty result is reported as a failure; otherwise only the
                                // first asset set is used and any others are ignored.
                                if (ads.size() == 0) {
                                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                                    return;
                                }
                                final NativeAssets ad = ads.get(0);
                                NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
                                // Supplies the carrier's rendering: no priority string or
                                // underlying ad object is exposed, only the provider name, the
                                // view binding and the view type.
                                NativeAdCarrier.RealAdViewProvider adViewProvider = new NativeAdCarrier.RealAdViewProvider() {
                                    @Override
                                    public String priorityString() {
                                        return null;
                                    }

                                    @Override
                                    public String getProviderName() {
                                        return "Avocarrot";
                                    }

                                    @Override
                                    public Object getRealNativeAd() {
                                        return null;
                                    }

                                    @Override
                                    public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                                        // Runs for each view holder: the bundle-driven layout
                                        // changes are applied first, then the holder's views are
                                        // registered with the SDK, with title, call-to-action and
                                        // media area as clickable views.
                                        applyItemViewChanges(bundle, vh);
                                        // This fresh ImageView is what reaches setAdChoices only
                                        // if the lookup throws; if the lookup returns null, null
                                        // is passed instead.
                                        ImageView adChoiceImage = new ImageView(context);
                                        try {
                                            //This castException will happen only if we change the XML attributes
                                            adChoiceImage = (ImageView) vh.container.findViewById(R.id.image_ad_choices);
                                            if (adChoiceImage != null) {
                                                adChoiceImage.setVisibility(View.VISIBLE);
                                            }
                                        } catch (ClassCastException castException) {
                                            LogUtils.LOGW("AVOCARROT", "Well done avocarrot!");
                                        }
                                        // coverParent must be a RelativeLayout, since it is cast
                                        // to one for the media container.
                                        AdLayout adLayout = new AdLayout.BuilderWithView(vh.container)
                                                .setTitle(vh.title)
                                                .setText(vh.description)
                                                .setCallToAction(vh.action)
                                                .setIcon(vh.brandLogo)
                                                .setMediaContainer((RelativeLayout) vh.coverParent)
                                                .setAdChoices(adChoiceImage)
                                                .addClickableView(vh.title)
                                                .addClickableView(vh.action)
                                                .addClickableView(vh.coverParent)
                                                .build();
                                        nativeAssetsAd.bindView(adLayout, ad);
                                    }

                                    @Override
                                    public int getItemViewType() {
                                        // 123 when the bundle marks the item collapsed, 122
                                        // otherwise.
                                        return isCollapsed(context, bundle) ? 123 : 122;
                                    }
                                };
                                nativeAdCarrier.setRealAdProvider(adViewProvider);
                                // The carrier, not a plain view, is handed to the mediation
                                // listener as the loaded banner.
                                listener.onAdLoaded(nativeAdCarrier);
                            }
                        }))
                .loadAd();
    }

    /**
     * The class keeps no fields, so there is nothing to release, pause or resume.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

}
