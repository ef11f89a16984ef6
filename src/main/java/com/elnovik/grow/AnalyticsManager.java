package com.elnovik.grow;

import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.Arrays;

/**
 * Analytics events. No analytics service is connected: every event goes to the log.
 */
public class AnalyticsManager {

    private static final String TAG = "Analytics";

    /**
     * An event of the current session.
     */
    public static void log(String event, EventParameter... parameters) {
        LogUtils.LOGI(TAG, "event: " + event + " " + format(parameters));
    }

    /**
     * An event that happens outside a session, e.g. from a push message or a widget.
     */
    public static void logOutOfSession(String event, EventParameter... parameters) {
        LogUtils.LOGI(TAG, "out-of-session event: " + event + " " + format(parameters));
    }

    public static void logRevenue(String product, String price) {
        LogUtils.LOGI(TAG, "revenue: " + product + " " + price);
    }

    public static void setUserProperty(String name, String value) {
        LogUtils.LOGI(TAG, "user property: " + name + "=" + value);
    }

    /**
     * A slot where an ad of the given type could have been shown.
     */
    public static void sendAdImpressionOpportunityEvent(NativeAdItem item, String adType) {
        log("Ad impression opportunity", EventParameter.from("Ad type", adType));
    }

    private static String format(EventParameter[] parameters) {
        return parameters == null ? "[]" : Arrays.toString(parameters);
    }
}
