package com.elnovik.connection;

import android.content.Context;

import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain HTTP helper for the hand-built URLs (profile, engagements, device token, trial, share).
 * All instances share one OkHttpClient, which recovers from a 403 on a server-key request through
 * {@link ServerKeyRecoveryInterceptor}. Blocking methods must not run on the main thread, and
 * return null when the request itself fails.
 */
public class HTTPSConnection {
    private static final String TAG = HTTPSConnection.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient sClient;

    private final OkHttpClient client;

    public HTTPSConnection(Context context) {
        client = getClient(context);
    }

    /**
     * The shared client, built on the first call.
     */
    public static synchronized OkHttpClient getClient(Context context) {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(new ServerKeyRecoveryInterceptor(context.getApplicationContext()))
                    .addNetworkInterceptor(new CurlLoggingInterceptor())
                    .build();
        }
        return sClient;
    }

    /**
     * GET; the body text of a successful response, otherwise null.
     */
    public String getDataFromServer(String url) {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
            LogUtils.LOGIP(TAG, "GET %s answered %d", url, response.code());
        } catch (IOException e) {
            LogUtils.LOGIP(TAG, "GET %s failed: %s", url, e.getMessage());
        }
        return null;
    }

    /**
     * POST of a JSON body; the caller reads and closes the response.
     */
    public Response post(String url, String json) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        return executeRequest(request);
    }

    /**
     * DELETE with a JSON body; the caller reads and closes the response.
     */
    public Response delete(String url, String json) {
        Request request = new Request.Builder().url(url).delete(RequestBody.create(JSON, json)).build();
        return executeRequest(request);
    }

    public void postDataAsync(String url, String json, Callback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Fire-and-forget PUT with an empty body; the outcome is only logged.
     */
    public void putAsync(final String url) {
        Request request = new Request.Builder().url(url).put(RequestBody.create(null, new byte[0])).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGIP(TAG, "PUT %s failed: %s", url, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogUtils.LOGIP(TAG, "PUT %s answered %d", url, response.code());
                response.close();
            }
        });
    }

    private Response executeRequest(Request request) {
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            LogUtils.LOGIP(TAG, "%s %s failed: %s", request.method(), request.url(), e.getMessage());
            return null;
        }
    }
}
