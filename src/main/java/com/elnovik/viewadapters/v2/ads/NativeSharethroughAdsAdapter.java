package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.elnovik.nfa.Network;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.sharethrough.sdk.BasicAdView;

/**
 * Mediation custom event for Sharethrough. It fills only when the placement's factory has
 * creatives ready; otherwise it starts a fetch and reports no fill, and the loader's retry finds
 * them. The creative is put into the row's BasicAdView when the row is bound (view type 104,
 * collapsed 105).
 */
public class NativeSharethroughAdsAdapter implements CustomEventBanner {

    private final Network network;
    @Nullable
    private SharethroughAdFactory adFactory;

    NativeSharethroughAdsAdapter(Network network, @Nullable SharethroughAdFactory adFactory) {
        this.network = network;
        this.adFactory = adFactory;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // Without a factory (the factories are made only once ads may be shown), the network's
        // own placement key is used.
        if (adFactory == null && network != null && network.getCustomFields() != null) {
            adFactory = SharethroughAdFactory.getInstance(context, network.getCustomFields().getPlacementKey());
        }
        if (adFactory == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        if (!adFactory.hasAds()) {
            adFactory.loadAds();
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }
        final SharethroughAdFactory factory = adFactory;
        NativeAdCarrier adCarrier = new NativeAdCarrier(context);
        adCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                return isCollapsed(context, bundle) ? 105 : 104;
            }

            @Override
            public Object getRealNativeAd() {
                return null;
            }

            @Override
            String getProviderName() {
                return "Sharethrough";
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                applyItemViewChanges(bundle, holder);
                if (holder.root instanceof BasicAdView) {
                    factory.getSharethrough().putCreativeIntoAdView((BasicAdView) holder.root, position);
                }
            }
        });
        listener.onAdLoaded(adCarrier);
    }

    /**
     * Points the holder's views at the ones the BasicAdView made from its inner layout; the views
     * Sharethrough fills itself come from the SDK.
     */
    public static void initializeSharethroughViewHolder(BasicAdView view, NativeAdViewHolder holder) {
        holder.findViews(view);
        holder.container = view;
        holder.title = view.getTitle();
        holder.description = view.getDescription();
        holder.sponsor = view.getAdvertiser();
        holder.coverParent = view.getThumbnail();
        holder.brandLogo = view.getBrandLogo();
    }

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
