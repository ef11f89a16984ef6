/*
 * Stand-in for Google Play services ads (AdMob/DFP): mediation request data. The app passes none.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
