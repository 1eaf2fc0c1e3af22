/*
 * Tracks download state per source URI in an access-ordered LinkedHashMap, so lookups and writes
 * move an entry to the most recent end. The setters create an entry on first use through item,
 * setStatus tells statusCallback of real changes, and toJson and readJson carry the map to and
 * from a cache file in its order.
 */
package com.elreza.catwallpaper1;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file by source URI, least recently used first. Past its capacity
 * the least recently used entry is dropped and its file deleted. The services that run on their
 * own threads share a map, so every access holds its lock.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDelete(String file, String path, boolean result);
    }

    /**
     * Capacity 0 keeps it empty: each put makes size 1, above 0, so the new entry is dropped at
     * once, and with its empty path no file is touched.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    StatusCallback statusCallback;
    CacheDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true flag selects access order, so the eldest entry is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                String path = eldest.getValue().path;
                // An entry without a path has no file, so it goes without a delete or callback.
                if (path.length() > 0) {
                    File file = new File(path);
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is dropped even when its file stays; only the callback's flag shows
                // that.
                return true;
            }
        };
    }

    /**
     * Unsynchronized: its callers already hold the lock. A new entry may evict the eldest.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.available && item.path.length() > 0;
    }

    public synchronized boolean containsItem(String uri) {
        // containsKey does not count as a use, so LRU order is unchanged.
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh item that is not added, with an empty path and status READY.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Repeating the current status is silent, so listeners hear each change once.
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) statusCallback.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The other map's entries join this one; where both hold a URI, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The two locks are never held together; the CacheItem objects are shared, so later edits
        // through either map show in both.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * The folder that downloads go to.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in the download folder named after the URI's last segment.
     */
    public String createPath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /**
     * The file format of a cache file: a JSON array of the entries, least recently used first.
     */
    synchronized String toJson() throws JSONException {
        // Iterating entrySet leaves access order alone, so the file lists least recently used
        // first.
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.path)
                    .put("available", item.available)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return entries.toString();
    }

    synchronized void readJson(String json) throws JSONException {
        JSONArray entries = new JSONArray(json);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Entries go in through item in file order, rebuilding that order; beyond capacity
            // early ones are evicted as reading goes on.
            CacheItem item = item(entry.getString("uri"));
            item.path = entry.optString("path");
            item.available = entry.optBoolean("available");
            // Missing fields default to READY, an empty path, false and 0.
            item.status = CacheItem.Status.valueOf(entry.optString("status", CacheItem.Status.READY.name()));
            item.progress = entry.optInt("progress");
        }
    }
}
