package com.elnovik.utilities;

/**
 * A test on one value.
 */
public interface Predicate<T> {

    boolean apply(T t);
}
