package com.cyritix.besthdcarsounds;

/**
 * Told by an AudioCacheMap each time an item's status is set.
 */
public interface StatusListener {
    /**
     * Statuses may repeat, because every set is reported.
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
