package com.elnovik.data.cache;

import java.util.concurrent.TimeUnit;

/**
 * Cached data with a time to live, counted from when the data was last set.
 */
public class CachedDataWrapper<T> {
    private static final long TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private T    data;
    private long storedAt;

    public CachedDataWrapper(T data) {
        setData(data);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        this.storedAt = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - storedAt > TTL_MILLIS;
    }
}
