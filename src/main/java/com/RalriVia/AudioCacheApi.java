package com.RalriVia;

/**
 * What bound clients may ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told the URI and its current status after each status, priority or flag change.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setItemPriority(String fromUri, int priority);

    void setItemStatusWithPriority(String fromUri, int priority, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    boolean enqueue(String fromUri);

    /**
     * getFilePath(u) is getFileName(u) inside this directory.
     */
    String getCacheDirectory();

    boolean deleteCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);
}
