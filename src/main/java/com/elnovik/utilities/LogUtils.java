/*
 * Logging entry points whose bodies are all empty, so every call does nothing. Callers still
 * evaluate their arguments first, such as the String.format calls in NetworkUtil.
 */
package com.elnovik.utilities;

public class LogUtils {
    public static final String TAG_ADAPTER = "Adapter";

    public static String TAG_MONETIZATION = "MONETIZATION";

    public static void LOGD(String msg, Object... args) {
    }

    public static void LOG_MONETIZATION(String clsName, String msg, Object... args) {
    }

    public static void LOGIP(String tag, String msg, Object... args) {
    }

    public static void LOGD(String tag, String msg) {
    }

    public static void LOGD(String message) {
    }

    public static void LOGV(String tag, String msg) {
    }

    public static void LOGI(String tag, String msg) {
    }

    public static void LOGW(String tag, String msg) {
    }

    public static void LOGE(String tag, String msg) {
    }

    public static void LOGE(String tag, String msg, Exception exception) {
    }
}
