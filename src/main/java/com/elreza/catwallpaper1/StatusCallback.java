/*
 * Receives an entry's URI and new status from AudioCacheMap.setStatus.
 */
package com.elreza.catwallpaper1;

public interface StatusCallback {
    void onStatusChanged(String file, CacheItem.Status status);
}
