/*
 * requestBannerAd checks for a placement id and builds an AdLoader for content ads. When the ad
 * loads, it is wrapped in a NativeAdCarrier. The carrier's RealAdViewProvider reports the row view
 * type and the provider name, and it binds the headline, body, call to action and advertiser into
 * the row's holder. The destroyed flag, set by onDestroy, makes late load or failure callbacks
 * drop their result instead of reaching the listener. The last loaded ad is kept so onDestroy can
 * release it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.nfa.Network;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Mediation custom event that loads a DFP/AdMob native content ad for the placement given as the
 * server parameter and hands it to the listener wrapped in a NativeAdCarrier. The "Admob" network
 * shows it in the AdMob layout (view type 108); DFP networks and the DFP fallback use the content
 * ad layouts (115, collapsed 116).
 */
public class NativeDFPAdapter implements CustomEventBanner {

    /**
     * When null, isAdmob is false and the DFP content layouts are used.
     */
    @Nullable
    private final Network network;
    /**
     * The ad last handed to the listener, kept only so onDestroy can destroy it.
     */
    private NativeContentAd contentAd;
    private boolean destroyed;

    NativeDFPAdapter(@Nullable Network network) {
        this.network = network;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // Without a placement id there is nothing to load. The listener fails at once with the
        // invalid request code, and no loader is built.
        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // serverParameter serves as the ad unit id of the loader.
        AdLoader adLoader = new AdLoader.Builder(context, serverParameter)
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        // An ad that arrives after onDestroy is dropped.
                        if (destroyed) {
                            ad.destroy();
                            return;
                        }
                        contentAd = ad;
                        // The listener gets the carrier, not a finished view. The row views are
                        // filled later through the provider.
                        listener.onAdLoaded(createAdCarrier(context, bundle, ad));
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failure after onDestroy is dropped as well, so a destroyed event sends
                        // the listener nothing more.
                        if (!destroyed) {
                            listener.onAdFailedToLoad(errorCode);
                        }
                    }
                })
                .build();
        // This is a plain request: adSize, mediationAdRequest and the extras bundle are not passed
        // into it.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private boolean isAdmob() {
        // The comparison ignores case, so "ADMOB" matches too.
        return network != null && "Admob".equalsIgnoreCase(network.getNetworkName());
    }

    private NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final NativeContentAd ad) {
        NativeAdCarrier adCarrier = new NativeAdCarrier(context);
        adCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                if (isAdmob()) {
                    return 108;
                }
                // The bundle from the mediation request decides, through isCollapsed, between the
                // collapsed layout (116) and the full one (115).
                return isCollapsed(context, bundle) ? 116 : 115;
            }

            @Override
            public Object getRealNativeAd() {
                return ad;
            }

            @Override
            String getProviderName() {
                return isAdmob() ? "Admob" : "DFP";
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                // Layout changes from the bundle are applied first, then the texts.
                applyItemViewChanges(bundle, holder);
                setText(holder.title, ad.getHeadline());
                setText(holder.description, ad.getBody());
                setText(holder.action, ad.getCallToAction());
                setText(holder.sponsor, ad.getAdvertiser());
                // Only a DFPViewHolder with a NativeContentAdView root registers its asset views
                // and the ad. Any other holder just gets the texts.
                if (holder instanceof DFPViewHolder && ((DFPViewHolder) holder).contentAdView != null) {
                    NativeContentAdView adView = ((DFPViewHolder) holder).contentAdView;
                    adView.setHeadlineView(holder.title);
                    adView.setBodyView(holder.description);
                    adView.setCallToActionView(holder.action);
                    adView.setAdvertiserView(holder.sponsor);
                    // The ad is attached last, after every asset view is registered on the ad
                    // view.
                    adView.setNativeAd(ad);
                }
            }
        });
        return adCarrier;
    }

    /**
     * A layout may lack one of the text views. The holder field is then null and that text is
     * skipped.
     */
    private static void setText(@Nullable TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set first, so any loader callback from this point on is ignored.
        destroyed = true;
        if (contentAd != null) {
            contentAd.destroy();
        }
        contentAd = null;
    }

    /**
     * A content ad has nothing to pause or resume here.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Holder of the DFP content ad layouts, whose root is a NativeContentAdView that takes the ad.
     */
    public static class DFPViewHolder extends NativeAdViewHolder {

        @Nullable
        public final NativeContentAdView contentAdView;

        public DFPViewHolder(View itemView) {
            super(itemView);
            // Any other root leaves contentAdView null, and binding then only sets the texts.
            contentAdView = itemView instanceof NativeContentAdView ? (NativeContentAdView) itemView : null;
        }
    }
}
