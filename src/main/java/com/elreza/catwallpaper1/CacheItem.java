package com.elreza.catwallpaper1;

/**
 * One entry of the audio cache, keyed by its source URI.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean available;
    Status status = Status.READY;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
