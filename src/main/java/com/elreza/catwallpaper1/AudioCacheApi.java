package com.elreza.catwallpaper1;

import android.app.PendingIntent;

/**
 * What a bound caller of AudioCacheService uses: downloads into the current audio cache and
 * queries of its entries, each keyed by the source URI.
 */
public interface AudioCacheApi {
    boolean download(String sourceUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String fileUri);

    boolean deleteCached(String fileUri);

    boolean isCached(String fileUri);

    String getFileName(String fileUri);

    String getFilePath(String fileUri);

    boolean hasItem(String fileUri);

    CacheItem getItem(String fileUri);

    void setProgress2(String fileUri, int progress2);

    void setStatus(String fileUri, CacheItem.Status status);

    void updateProgress(String fileUri, int progress, CacheItem.Status status);

    void setAvailable(String fileUri, boolean available);

    String getCacheDirectory();
}
