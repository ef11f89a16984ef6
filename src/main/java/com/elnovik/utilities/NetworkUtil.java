/*
 * Connectivity checks: the first two read the active network from ConnectivityManager. hasInternet
 * adds a real HTTP probe whose result and timestamp live in static fields shared by every caller.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnovik.connection.HTTPSConnection;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGD;

public class NetworkUtil {

    /**
     * Cached probe result, starting true; it is returned unchanged while the last check is less
     * than 10 seconds old.
     */
    private static boolean hasInternet = true;
    private static long lastInternetCheckMills;

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isUsingWifi(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        boolean isWiFi = false;
        if (isConnected) {
            isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }

        return isWiFi;
    }

    /** Checks real internet access by requesting a 204 endpoint; the result
     * is cached for 10 seconds between checks.
     * */
    public static boolean hasInternet(Context context) {
        boolean returnValue = false;

        // Without an active, connected network, false is returned at once and the cache is left as
        // it is.
        if (isNetworkAvailable(context)) {

            final long threshold = 10000;
            final long millisSinceCheck = DateTimeUtil.millisSince(lastInternetCheckMills);

            // For example, a probe that returned true makes any call within the next 10000 ms
            // return true without a request.
            if (millisSinceCheck < threshold) {
                LOGD("NetworkUtil", String.format("Skipping internet check, current status is = %b", hasInternet));
                return hasInternet;
            }

            Request request = new Request.Builder().url("http://clients3.google.com/generate_204").build();
            OkHttpClient client = HTTPSConnection.getClient(context);

            try {
                // The timestamp is set before the request, so a failed request still opens the
                // 10-second window, and during it false is returned.
                lastInternetCheckMills = System.currentTimeMillis();
                // execute() is synchronous, so this blocks the caller; on Android it has to run
                // off the main thread.
                Response response = client.newCall(request).execute();
                // Any status other than 204, such as a 200 page, sets both the result and the
                // cache to false.
                returnValue = hasInternet = response.code() == 204;
                LOGD("NetworkUtil", String.format("Updated hasInternet status, current status is = %b", hasInternet));

            } catch (IOException e) {
                // On IOException this call and the cached hasInternet are false.
                hasInternet = false;
                e.printStackTrace();
            }

        } else {
            LOGD("NetworkUtil", "Not internet connection -> no internet");
        }
        return returnValue;
    }
}
