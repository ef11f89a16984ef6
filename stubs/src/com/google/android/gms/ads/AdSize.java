/*
 * Stand-in for Google Play services ads (AdMob/DFP): a banner size. The app passes none (null).
 */
package com.google.android.gms.ads;

public final class AdSize {
    private AdSize() {
    }
}
