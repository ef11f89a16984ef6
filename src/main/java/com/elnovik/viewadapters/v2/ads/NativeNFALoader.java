/*
 * Loads one native ad through a waterfall of mediation networks supplied by NativeAdsManager,
 * creating the CustomEventBanner adapter that matches each network's name. loadAd wraps the
 * caller's AdListener in a CustomEventBannerListener and calls requestForAd. That method may first
 * switch to a network that already holds filled ads, then asks the adapter for an ad. Each failure
 * goes through retry, which takes the next network from the manager and reschedules requestForAd
 * on a main-thread handler, until no network below the max priority remains. destroy cancels
 * pending retries and releases the current adapter.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.LogUtils;

public class NativeNFALoader implements NativeAdLoader {

    /**
     * Both limiters are fed by recordManualImpression, but only the network limiter is checked
     * before a request.
     */
    protected CapLimiter mAdUnitCapLimiter;
    protected CapLimiter mNetworkCapLimiter;
    /**
     * totalRetryCount grows with every retry and appears only in toString. networkRetryCount
     * counts retries on the current network and resets to 0 when the network changes.
     */
    private int totalRetryCount;
    private int networkRetryCount;

    public static class NativeAdAdapterFactory {
        @Nullable
        public static CustomEventBanner getNativeAdapter(Network network, NativeAdsManager pool) {
            if (network.getNetworkName().equalsIgnoreCase("Facebook"))
                return new NativeFBAudienceAdsAdapter(pool.getFacebookAdFactory(), false);
            else if (network.getNetworkName().equalsIgnoreCase("Flurry"))
                return new NativeFlurryAdsAdapter(pool.getFlurryAdFactory());
            else if (network.getNetworkName().equalsIgnoreCase("Sharethrough"))
                return new NativeSharethroughAdsAdapter(network, pool.getDefaultSharethroughAdFactory());
            else if (network.getNetworkName().equalsIgnoreCase("Admob"))
                return new NativeDFPAdapter(network);
            else if (network.getNetworkName().equalsIgnoreCase("MoPub"))
                return new NativeMoPubAdapter();
            else if (network.getNetworkName().equalsIgnoreCase("DFP_DS") || network.getNetworkName().equalsIgnoreCase("AdmobNative"))
                return new NativeDFPAdapter(network);
            else if (network.getNetworkName().equalsIgnoreCase("FacebookSandwich"))
                return new NativeFBAudienceAdsAdapter(null, true);
            else if (network.getNetworkName().equalsIgnoreCase("SharethroughSandwich") && network.getCustomFields() != null)
                return new NativeSharethroughAdsAdapter(network, pool.getSharethroughAdFactory(network.getCustomFields().getPlacementKey()));
            else if (network.getNetworkName().equalsIgnoreCase("Avocarrot"))
                return new NativeAvocarrotAdsAdapter();
            else if (network.getNetworkName().equalsIgnoreCase("Kiip"))
                return new NativeKiipAdsAdapter();
            return null;
        }
    }

    @Nullable
    private Network network;
    private final NativeAdsManager adsManager;
    private Context mContext;
    private View adView;

    private int adType;
    private AdListener adListener;
    private CustomEventBanner adsAdapter;
    private CustomEventBannerListener customListener;
    private boolean destroyed;
    private int maxNetworkPriority;


    private Handler handler;

    public NativeNFALoader(Context context,
                           NativeAdsManager pool) {
        this(context, pool, pool.getNetworksAt(0));
    }

    /**
     * The network must not be null here, because it and its ad unit and cap limit seed the two cap
     * limiters.
     */
    public NativeNFALoader(Context context, NativeAdsManager pool, final Network network) {
        this.adsManager = pool;
        this.mContext = context;
        this.network = network;
        this.mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
        this.mNetworkCapLimiter = new CapLimiter(network);
        // Retries are posted to the main looper, so a retried requestForAd runs on the main thread
        // whatever thread reported the failure.
        this.handler = new Handler(Looper.getMainLooper());
        // Acts as an exclusive bound: neither retry nor the filled-ads shortcut ever switches to a
        // network whose priority is at or above it.
        this.maxNetworkPriority = pool.getMaxNetworkPriority();
    }

    @Override
    public void setAdType(int type) {
        adType = type;
    }

    @Override
    public void loadAd(final AdListener adListener) {
        this.adListener = adListener;
        customListener = new CustomEventBannerListener() {
            @Override public void onAdLoaded(View adView) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loaded ad: %s %s", ConfigFetcher.adTypeToString(adType), getNetworkName()));
                NativeNFALoader.this.adView = adView;
                // The view is stored before the caller is notified, so getAdView already returns
                // it inside the caller's onAdLoaded.
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The caller hears of a failure only when retry declines; while retries remain,
                // the error is swallowed and another request is scheduled.
                if (!retry()) {
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load ad: %s %s)", ConfigFetcher.adTypeToString(adType), getNetworkName()));
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            // Open, click, close and leave-application events from adapters are dropped, so the
            // caller's AdListener sees only load results.
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        };

        requestForAd();
    }

    private String getNetworkName() {
        return network != null ? network.getNetworkName() : "Unknown";
    }

    private void requestForAd() {
        // A network holding filled ads takes precedence and replaces the network field; otherwise
        // the adapter comes from the current network's name.
        adsAdapter = getNetworkWithFilledAd();
        if (adsAdapter == null) {
            adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager);
        }
        // A null network or adapter, a reached network cap, or a destroyed loader leads into
        // onAdFailedToLoad and so into retry. Once destroyed, retry returns false and the caller
        // gets the error.
        if (network != null && adsAdapter != null && !mNetworkCapLimiter.hasReachedCap() && !destroyed) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loading ad: %s %s", ConfigFetcher.adTypeToString(adType), getNetworkName()));
            Bundle extras = new Bundle();
            // The ad type reaches the adapter through the extras under KEY_AD_TYPE; the placement
            // ID comes from the network's custom fields, and size and mediation request are null.
            extras.putInt(NativeAdCarrier.RealAdViewProvider.KEY_AD_TYPE, adType);
            adsAdapter.requestBannerAd(mContext, customListener, network.getCustomFields().getPlacementID(), null, null, extras);
        } else {
            customListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Nullable
    private CustomEventBanner getNetworkWithFilledAd() {
        final Network networkWithFilledAds = this.adsManager.getNetworkWithFilledAds();
        CustomEventBanner adapter = null;
        // Switches only if the filled network is below maxNetworkPriority and its priority number
        // is not above the current network's. For example, with max 5 and current priority 3, a
        // filled network at priority 1 is taken, but one at priority 4 is not.
        if (networkWithFilledAds != null && networkWithFilledAds.getPriority() < maxNetworkPriority && this.network != null && this.network.getPriority() >= networkWithFilledAds.getPriority()) {
            this.network = networkWithFilledAds;
            adapter = NativeAdAdapterFactory.getNativeAdapter(networkWithFilledAds, this.adsManager);
        }
        return adapter;
    }

    private boolean retry() {
        if(!destroyed) {
            ++totalRetryCount;
            ++networkRetryCount;
            final Network lastNetwork = network;
            // Retries on the same network wait 2000 ms; moving to another network retries
            // immediately and resets the per-network count.
            long nextRetryDuration = 2000;
            if (adsAdapter == null) {
                //if we get an error before creating an adapter, abort trying this network any further.
                networkRetryCount = 2;
            }
            // The manager decides from the count whether to stay on the current network or return
            // another. A null result ends retrying, and the failure goes to the caller.
            network = adsManager.getNetworkByRetryCount(networkRetryCount, network);
            if (network != null) {
                if (lastNetwork != network) { //if network changes then don't sleep and change network immediately
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Changed network to  " + network.getNetworkName());
                    nextRetryDuration = 0;
                    networkRetryCount = 0;
                }
                // When the next network is at or above the max priority, the field is rolled back
                // to the last network tried, so getNetwork and the log name still refer to it.
                if (network.getPriority() >= maxNetworkPriority) {
                    // no higher priority network is left to load ads.
                    network = lastNetwork;
                    return false;
                } else {
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Retrying ad request in " + nextRetryDuration + " ms");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The previous adapter is destroyed just before the new request rather
                            // than when its failure arrives, so it lives through the delay.
                            if (adsAdapter != null)
                                adsAdapter.onDestroy();
                            requestForAd();
                        }
                    }, nextRetryDuration);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void recordManualImpression() {
        mNetworkCapLimiter.recordImpression();
        mAdUnitCapLimiter.recordImpression();
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return this.mNetworkCapLimiter.hasReachedCap();
    }

    @Override
    public void destroy() {
        // The flag makes any later requestForAd fail without retrying, and removing all handler
        // callbacks cancels a retry that is already scheduled.
        destroyed = true;
        if (adsAdapter != null)
            adsAdapter.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View v) {
        adView = v;
    }

    @Override
    public String toString() {
        // For example, a Facebook loader after two retries prints [Facebook,2].
        return String.format("[%s,%d]", getNetworkName(), totalRetryCount);
    }

    public Network getNetwork() {
        return network;
    }

    /**
     * Changing the network does not rebuild the cap limiters, which stay tied to the network given
     * to the constructor.
     */
    public void setNetwork(Network network) {
        this.network = network;
    }

    public int getMaxNetworkPriority() {
        return maxNetworkPriority;
    }

    public void setMaxNetworkPriority(int maxNetworkPriority) {
        this.maxNetworkPriority = maxNetworkPriority;
    }
}
