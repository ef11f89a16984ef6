package com.elnovik.data;

/**
 * Parameters of a {@link CacheableApi} request.
 */
public class ApiRequest {
    /**
     * Skips the memory cache and always asks the network.
     */
    public boolean forceNetwork;
}
