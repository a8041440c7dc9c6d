/*
 * Groups the contract the bound services share, including the listener for cache entry state
 * changes.
 */
package com.privator.five_lights;

/**
 * Marker for the services that screens hold through a ServiceBinder.
 */
public interface ServiceHolder {
    /**
     * Told when a cache entry's state changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
