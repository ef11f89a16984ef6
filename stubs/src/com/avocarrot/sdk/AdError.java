/*
 * Stand-in for the Avocarrot SDK: why a load failed.
 */
package com.avocarrot.sdk;

public enum AdError {
    NO_FILL, INVALID_REQUEST, INTERNAL_ERROR
}
