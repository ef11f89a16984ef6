/*
 * Stand-in for the Kiip rewards SDK: sessions and moments. No reward service is reached: saving a
 * moment hands back, on the main thread, a plain reward whose text says it is a Kiip ad.
 */
package me.kiip.sdk;

import android.os.Handler;
import android.os.Looper;

public class Kiip {

    private static Kiip instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inSession;

    public static synchronized Kiip getInstance() {
        if (instance == null) {
            instance = new Kiip();
        }
        return instance;
    }

    public void startSession(final Callback callback) {
        inSession = true;
        finish(callback, null);
    }

    public void endSession(final Callback callback) {
        inSession = false;
        finish(callback, null);
    }

    public void saveMoment(final String momentId, final Callback callback) {
        if (momentId == null || momentId.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(Kiip.this, new IllegalArgumentException("No moment id"));
                }
            });
            return;
        }
        finish(callback, new Poptart("Kiip ad"));
    }

    private void finish(final Callback callback, final Poptart poptart) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(Kiip.this, poptart);
            }
        });
    }

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }
}
