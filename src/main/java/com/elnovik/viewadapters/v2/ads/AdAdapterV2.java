package com.elnovik.viewadapters.v2.ads;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

/**
 * A list adapter whose model list holds the ad slots of its AdConsumerV2s.
 */
public interface AdAdapterV2 {

    /**
     * Puts newly consumed ads into empty slots of their type.
     */
    void onAdConsumed(List<NativeAd> nativeAds);

    /**
     * @return the ad models of the given ad type, in list order
     */
    List<RecyclerViewModel> getAdModels(int adType);

    /**
     * Rebuilds the ad slots of every consumer.
     */
    void fillAds();

    void fillConsumer(AdConsumerV2 consumer);

    List<AdConsumerV2> getConsumers();
}
