package com.RalriVia;

/**
 * Cache state of one URI. The cached flag says that the file named fileName holds the download.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    /**
     * Zero by default; when trimming, lower priorities go first.
     */
    public int priority;
    public boolean cached;
    public String timestamp = "";
    public String fileName = "";

    /**
     * The state of a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
