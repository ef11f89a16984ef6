package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AsyncTask base whose GETs are retried: a failed connection or a server error (5xx) is tried
 * again up to {@link #MAX_ATTEMPTS} times in all, with a growing pause; a client error (4xx) is
 * not. Cancelling the task stops the retries.
 */
public abstract class RetryNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = RetryNetworkTask.class.getSimpleName();
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MILLIS = 1000;

    protected final Context context;

    public RetryNetworkTask(Context context) {
        this.context = context;
    }

    /**
     * Blocking GET of url; the body text, or null when every attempt failed or the task was
     * cancelled.
     */
    protected String execute(String url) {
        OkHttpClient client = HTTPSConnection.getClient(context);
        Request request = new Request.Builder().url(url).get().build();

        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !isCancelled(); attempt++) {
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return response.body() != null ? response.body().string() : null;
                }
                LogUtils.LOGIP(TAG, "GET %s answered %d (attempt %d)", url, response.code(), attempt);
                if (response.code() < 500) {
                    return null;
                }
            } catch (IOException e) {
                LogUtils.LOGIP(TAG, "GET %s failed (attempt %d): %s", url, attempt, e.getMessage());
            }

            if (attempt < MAX_ATTEMPTS) {
                try {
                    Thread.sleep(RETRY_DELAY_MILLIS * attempt);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the worker thread
                    return null;
                }
            }
        }
        return null;
    }
}
