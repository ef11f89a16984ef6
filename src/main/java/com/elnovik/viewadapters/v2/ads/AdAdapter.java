package com.elnovik.viewadapters.v2.ads;

/**
 * A list adapter that keeps a consumer's ad slots itself (see SummaryAdConsumer) and is told when
 * a slot got its ad.
 */
public interface AdAdapter {
    void onAdConsumed(NativeAdItem adItem);
}
