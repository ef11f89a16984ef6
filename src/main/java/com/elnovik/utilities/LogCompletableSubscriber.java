/*
 * Completable observer that only logs: completion and the error's message are written through
 * LogUtils under the given tag, which is empty by default, and errors are not passed on.
 */
package com.elnovik.utilities;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableCompletableObserver;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGIP;

public class LogCompletableSubscriber extends DisposableCompletableObserver {
    String tag;

    public LogCompletableSubscriber() {
        this.tag = "";
    }

    public LogCompletableSubscriber(String tag) {
        this.tag = tag;
    }

    @Override public void onComplete() {
        LOGI(tag, "Completable done");
    }

    @Override public void onError(@NonNull Throwable e) {
        LOGIP(tag, "Completable error: %s", e.getMessage());
    }
}
