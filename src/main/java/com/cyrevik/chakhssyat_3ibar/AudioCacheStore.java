/*
 * The contract the audio cache's code works through. In AudioCacheMap, the implementation shown,
 * setters create a record for an unseen key and getters answer an unknown key with a neutral
 * value. generatePath gives the file that a download of a key is saved to.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * The audio cache's records, keyed by URI.
 */
public interface AudioCacheStore {

    CacheItem getItem(String key);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    boolean hasItem(String key);

    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getPath(String key);

    String getKey(String key);

    String generatePath(String key);
}
