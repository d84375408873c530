/*
 * A callback given a cache record's key together with its new status.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * Told of every status change of a cache record.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
