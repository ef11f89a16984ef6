/*
 * Serves Kiip rewards as a mediation custom event. requestBannerAd checks the placement ID, the
 * Kiip keys and the ad type, then saves a Kiip moment. When the callback returns a Poptart, the
 * listener receives a NativeAdCarrier whose provider shows that Poptart in a
 * KiipNativeRewardViewHolder. The Poptart lives in a field shared by the request callback, the
 * bind method and onDestroy, which clears it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipNativeRewardViewHolder;
import me.kiip.sdk.Poptart;

public class NativeKiipAdsAdapter implements CustomEventBanner {

    /**
     * Set only when a moment yields a Poptart, and read on each bind rather than captured, so once
     * onDestroy nulls it, later binds show nothing.
     */
    public Poptart kiipPoptart;

    /**
     * Provider base for Kiip carriers. The standard onBindViewHolder does nothing; showing the
     * reward goes through onBindViewHolderKiip, which takes a plain RecyclerView.ViewHolder. Every
     * Kiip carrier reports item view type 124 and has no underlying native ad object.
     */
    public abstract static class KiipRealAdProvider extends NativeAdCarrier.RealAdViewProvider {

        @Override
        public void onBindViewHolder(int position, NativeAdViewHolder nativeAdViewHolder) {
            // keeping it simple for now
        }

        public abstract void onBindViewHolderKiip(int position, RecyclerView.ViewHolder viewHolder);

        @Override
        public int getItemViewType() {
            return 124;
        }

        @Override
        String getProviderName() {
            return "kiip";
        }

        @Override
        public Object getRealNativeAd() {
            return null;
        }
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // An empty placement ID and missing Kiip keys both fail with ERROR_CODE_INVALID_REQUEST
        // before anything is logged or requested.
        if(!TextUtils.isEmpty(serverParameter) && KiipHelper.hasValidKeys()) {
            LogUtils.LOG_MONETIZATION("Kiip", "requestBannerAd()");

            // Excluded combinations fail with ERROR_CODE_INTERNAL_ERROR without contacting Kiip.
            // For example, type 0 is requested in any list mode except 1, where it is skipped.
            int adType = NativeAdCarrier.RealAdViewProvider.getAdType(bundle);
            // skip ad types 2 and 4, and type 0 in list mode 1
            if(adType != 2
                    && adType != 4
                    && !(UIUtils.getListMode(context) == 1 && adType == 0) // LISTV2 CARD
                    ) {
                LogUtils.LOG_MONETIZATION("Kiip", "requesting for ad");
                Kiip.getInstance().saveMoment(serverParameter, new Kiip.Callback() {
                    @Override public void onFinished(Kiip kiip, Poptart poptart) {
                        LogUtils.LOG_MONETIZATION("Kiip", "onFinished()");
                        // A finished moment with no Poptart is reported as an internal error,
                        // while onFailed reports no fill.
                        if(poptart != null) {
                            kiipPoptart = poptart;
                            KiipRealAdProvider realAdProvider = new KiipRealAdProvider() {
                                @Override
                                public void onBindViewHolderKiip(int position, RecyclerView.ViewHolder vh) {
                                    // The holder is cast without a check, so binding a carrier to
                                    // any other ViewHolder type throws ClassCastException.
                                    KiipNativeRewardViewHolder holder = (KiipNativeRewardViewHolder) vh;
                                    if(kiipPoptart != null) {
                    /* It is safe to call show even if the reward is not available. We will
                     * show either a placeholder or the video that is coming up. */
                                        kiipPoptart.showNativeReward(holder.nativeRewardView);
                                    }
                                }
                            };
                            NativeAdCarrier adCarrier = new NativeAdCarrier(context);
                            adCarrier.setRealAdProvider(realAdProvider);
                            customEventBannerListener.onAdLoaded(adCarrier);
                        }else {
                            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        }
                    }

                    @Override public void onFailed(Kiip kiip, Exception e) {
                        LogUtils.LOG_MONETIZATION("Kiip", "onFailed() " + e.getMessage());
                        customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                });
            }else {
                customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        } else {
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public void onDestroy() {
        kiipPoptart = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
