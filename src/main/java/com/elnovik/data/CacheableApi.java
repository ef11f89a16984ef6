/*
 * Serves a value for a request from a subclass's cache or from the network, with the sentinel
 * empty meaning no cached value. Network results are fetched on the io scheduler, handed to cache
 * before delivery and delivered on the Android main thread.
 */
package com.elnovik.data;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class CacheableApi<T, R extends ApiRequest> {
    final T empty;
    protected final Context context;

    public CacheableApi(Context context, T empty) {
        this.context = context;
        this.empty = empty;
    }

    public Single<T> get(R request) {
        // concat subscribes to network only after memory completes, and firstOrError stops at the
        // first item, so a cache hit skips the network.
        return Observable.concat(memory(request), network(request)).firstOrError();
    }

    public Observable<T> getAsMerge(R request) {
        return Observable.merge(memory(request), network(request));
    }

    protected abstract T getFromCache(R request);

    protected Observable<T> memory(R request) {
        return Observable.fromCallable(() -> {
            if (request.forceNetwork) {
                return empty;
            }
            T cached = getFromCache(request);
            return cached != null ? cached : empty;
        })
                .filter((t) -> !empty.equals(t));
    }

    protected abstract Observable<T> getFromNetwork(R request);

    protected abstract void cache(T data, R request);

    protected Observable<T> network(R request) {
        return getFromNetwork(request)
                .subscribeOn(Schedulers.io())
                .doOnNext(r -> cache(r, request))
                .observeOn(AndroidSchedulers.mainThread());
    }
}
