package com.elnovik.viewadapters.v2.ads;

/**
 * Preloads a network's native ads in batches and hands them out one at a time.
 *
 * @param <T> the network's native ad type
 */
public interface IAdFactory<T> {

    void loadAds();

    /**
     * @return a loaded ad not handed out before, or null
     */
    T getAd();

    boolean hasAds();

    /**
     * Takes back an ad that was handed out but never shown.
     */
    void restoreAd(T ad);
}
