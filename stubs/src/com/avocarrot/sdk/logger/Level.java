/*
 * Stand-in for the Avocarrot SDK: log levels.
 */
package com.avocarrot.sdk.logger;

public enum Level {
    NONE, ERROR, WARN, INFO, DEBUG
}
