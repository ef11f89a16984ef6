package com.elnovik.utilities;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Time helpers. Every time is epoch milliseconds.
 */
public class DateTimeUtil {

    public static long millisSince(long time) {
        return System.currentTimeMillis() - time;
    }

    public static long minsSince(long time) {
        return TimeUnit.MILLISECONDS.toMinutes(millisSince(time));
    }

    /**
     * Fractional, so 90 minutes gives 1.5.
     */
    public static double hoursSince(long time) {
        return millisSince(time) / (double) TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Relative to now, e.g. "5 min. ago" or "2 days ago".
     */
    public static String getFormattedTime(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * The date alone, in the device's medium date format.
     */
    public static String getFormattedDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    /**
     * The moment a ban ends (epoch milliseconds), as date and time; null gives "".
     */
    public static String getBanTime(Long bannedUntil) {
        if (bannedUntil == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(bannedUntil));
    }

    /**
     * A length of time in its largest whole unit: days, else hours, else minutes ("7 days",
     * "5 hours", "30 minutes"). Negative lengths count as 0 minutes.
     */
    public static String formatDuration(long duration) {
        Resources res = ElnoVikApplication.getInstance().getResources();
        long millis = Math.max(0, duration);
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        if (days > 0) {
            return res.getQuantityString(R.plurals.duration_days, (int) days, (int) days);
        }
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours > 0) {
            return res.getQuantityString(R.plurals.duration_hours, (int) hours, (int) hours);
        }
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);
        return res.getQuantityString(R.plurals.duration_minutes, minutes, minutes);
    }
}
