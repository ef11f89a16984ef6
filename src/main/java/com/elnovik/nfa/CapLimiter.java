package com.elnovik.nfa;

import com.elnovik.utilities.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily impression cap. Impressions are counted per name (an ad unit or a network) for the current
 * day and kept in the shared preferences, so every limiter with the same name shares one count
 * and the count survives a restart. A cap of 0 or less never stops anything.
 */
public class CapLimiter {

    private static final String KEY_COUNT = "nfa_cap_count_";
    private static final String KEY_DAY = "nfa_cap_day_";

    private final String key;
    private final int capLimit;

    /**
     * Limits an ad unit (or any other named counter).
     */
    public CapLimiter(String adUnitName, int capLimit) {
        this.key = "unit_" + adUnitName;
        this.capLimit = capLimit;
    }

    /**
     * Limits a network by its name, with the network's own cap.
     */
    public CapLimiter(Network network) {
        this.key = "network_" + network.getNetworkName().toLowerCase(Locale.US);
        this.capLimit = network.getCapLimit();
    }

    public boolean hasReachedCap() {
        return capLimit > 0 && getTodayCount() >= capLimit;
    }

    public void recordImpression() {
        int count = getTodayCount() + 1;
        SharedPreference.writeString(KEY_DAY + key, today());
        SharedPreference.writeInteger(KEY_COUNT + key, count);
    }

    private int getTodayCount() {
        // A count written on another day is stale and counts as 0.
        if (!today().equals(SharedPreference.readString(KEY_DAY + key, ""))) {
            return 0;
        }
        return SharedPreference.readInteger(KEY_COUNT + key, 0);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
