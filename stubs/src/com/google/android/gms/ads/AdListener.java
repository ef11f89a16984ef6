/*
 * Stand-in for Google Play services ads (AdMob/DFP): the ad listener base class. Only the members
 * the app calls or overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
