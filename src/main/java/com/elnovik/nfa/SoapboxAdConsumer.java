package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

/**
 * Ads in a community (soapbox) feed. Like the summary feed, slots are further apart in the
 * collapsed list mode.
 */
public class SoapboxAdConsumer extends DefaultFeedConsumer {

    private final Context context;

    public SoapboxAdConsumer(Context context, NativeAdsManager adsManager) {
        super(adsManager);
        this.context = context;
    }

    @Override
    protected int getFrequency() {
        return UIUtils.isCollapseMode(context) ? SummaryAdConsumer.frequencyNativeAdsCollapsed
                : SummaryAdConsumer.frequencyNativeAds;
    }

    @Override
    public String getTag() {
        return "Soapbox";
    }
}
