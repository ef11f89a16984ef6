/*
 * Typed getters and setters over one preferences file. Every call looks the default
 * SharedPreferences up again through the application instance, so nothing is cached here and no
 * setup is needed beyond that instance. Writes use apply(), which updates the in-memory values at
 * once and saves to disk in the background.
 */
package com.elnovik.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnovik.extras.ElnoVikApplication;

/**
 * The app's key/value settings, kept in the application's default SharedPreferences.
 */
public class SharedPreference {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ElnoVikApplication.getInstance());
    }

    /**
     * Reading a key that was stored under another type throws ClassCastException, as
     * SharedPreferences does.
     */
    public static String readString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void writeString(String key, String value) {
        // apply() returns at once, and a read right after it already sees the new value. The disk
        // write may still be pending when the call returns.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void writeBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int readInteger(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void writeInteger(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long readLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void writeLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }
}
