package com.elnovik.utilities;

/**
 * A callback that does something with one value.
 */
public interface Action<T> {

    void act(T t);
}
