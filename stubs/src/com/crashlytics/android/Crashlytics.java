/*
 * Stand-in for Crashlytics (crash reporting): nothing is sent; reports go to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name = " + name);
    }
}
