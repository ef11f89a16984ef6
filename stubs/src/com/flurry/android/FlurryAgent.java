/*
 * Stand-in for the Flurry SDK: analytics events. Events are written to the log, not sent.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}
