/*
 * Stand-in for the Avocarrot SDK: callbacks of a native assets ad. Subclasses call super.
 */
package com.avocarrot.sdk;

import java.util.List;

public class NativeAssetsAdCallback {

    public void onAdLoaded(NativeAssetsAd nativeAssetsAd, List<NativeAssets> ads) {
    }

    public void onAdError(AdError error) {
    }
}
