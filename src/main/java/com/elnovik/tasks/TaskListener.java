package com.elnovik.tasks;

/**
 * Result callback of a background task.
 */
public interface TaskListener<T> {
    void onSuccess(T result);

    void onError();
}
