package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

/**
 * A consumer whose ad slots live in an AdAdapterV2's model list. The adapter's AdAdapterDelegate
 * asks it where the slots go (getPositions) and which ads it already holds (getNativeAds), builds
 * the slots, and then calls fill().
 */
public interface AdConsumerV2 extends AdConsumer {

    /**
     * @return the ad type of this consumer's slots (see ConfigFetcher.adTypeToString)
     */
    int getAdType();

    /**
     * @param pendingItems  the content models, without this consumer's ad models
     * @param existingItems this consumer's ad models that are already in the list
     * @return the indices, in the list as it is being built, where ad slots go, in ascending order
     */
    List<Integer> getPositions(List<RecyclerViewModel> pendingItems, List<RecyclerViewModel> existingItems);

    /**
     * @return the ads this consumer holds, for slots that are about to be made
     */
    List<NativeAd> getNativeAds();

    NativeAdsManager getAdManager();

    void setActive(boolean active);

    void setAdapter(AdAdapterV2 adapter);

    /**
     * Asks the ads manager for ads when the consumer is active.
     */
    void fill();
}
