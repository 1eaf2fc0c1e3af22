package com.elreza.catwallpaper1;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a finished download into the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: KEY becomes downloaded and available at PATH.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String BROADCAST = "com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // The registered map, else the one in its file, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = readCache(filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                writeCache(cache, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(result(BROADCAST + result, request));
    }
}
