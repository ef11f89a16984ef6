package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies a row's data when it is bound; the data may be null when it is not known yet.
 */
public interface OptionalModelProvider<T> {
    T provide();
}
