package com.elnovik.tasks;

/**
 * Result callback of a background task that produces two results, either of which may be null.
 */
public interface TaskListener2<A, B> {
    void onSuccess(A first, B second);

    void onError();
}
