/*
 * Stand-in for the Avocarrot SDK: the entry point that builds ad units.
 */
package com.avocarrot.sdk;

import android.content.Context;

public class Avocarrot {

    public static NativeAssetsAd build(Context context, NativeAssetsAd.Configuration.Builder configuration) {
        return new NativeAssetsAd(configuration.build());
    }
}
