package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

/**
 * Something that shows native ads ("NFA", native feed ads). A NativeAdsManager hands loaded ads to
 * its active consumer through consume(), as many as missingAdsCount() asks for, and may later swap
 * one of them for a better one through canImproveAd()/improveAd(). A lower priority value is
 * better.
 */
public interface AdConsumer {

    /**
     * Takes the given loaded ads. The list may be shorter than missingAdsCount().
     */
    void consume(List<NativeAd> ads);

    /**
     * @return how many more ads this consumer can show right now, 0 when it needs none
     */
    int missingAdsCount();

    /**
     * @return the ad slots this consumer keeps itself, or null when its adapter keeps them
     */
    List<NativeAdItem> getAds();

    /**
     * Gives the ads that were not shown yet back to the manager.
     */
    void recycleAds();

    void onDestroy();

    /**
     * Replaces one of the held ads with the given better one.
     *
     * @return true if the ad was taken
     */
    boolean improveAd(NativeAd ad);

    /**
     * @param bestPriority the priority of the ad that could replace one of the held ads
     * @return the priority of a held ad worse than bestPriority, or -1 when none can be improved
     */
    int canImproveAd(int bestPriority);

    boolean isActive();

    String getTag();
}
