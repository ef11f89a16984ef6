/*
 * Stand-in for the Flurry SDK: the step at which a native ad failed.
 */
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}
