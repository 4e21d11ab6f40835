package com.RalriVia;

/**
 * What bound clients may ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setItemPriority(String fileName, int priority);

    void setItemStatusWithPriority(String fileName, int priority, CacheItem.CacheStatus status);

    void setItemStatus(String fileName, CacheItem.CacheStatus status);

    boolean enqueue(String fromUri);

    String getCacheDirectory();

    boolean deleteCached(String fromUri);

    CacheItem getItem(String fileName);

    boolean hasItem(String fileName);

    void setItemFlag(String fileName, boolean flag);

    boolean isCached(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fileName);
}
