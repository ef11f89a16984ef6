package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;

import com.elnovik.utilities.LogUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Mediation custom event for a "MoPub" network entry. The MoPub SDK is not part of this build, so
 * such an entry never fills: every request fails at once as an invalid request and the loader
 * moves on to the next network.
 */
public class NativeMoPubAdapter implements CustomEventBanner {

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        LogUtils.LOG_MONETIZATION("MoPub", "MoPub is not available in this build");
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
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
