/*
 * Handles each save request on a foreground worker thread and ends with one broadcast, SAVED,
 * CANCELLED or ERROR, carrying the request's extras.
 */
package com.elreza.catwallpaper1;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME into the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String BROADCAST = "com.elreza.catwallpaper1.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Cancellation is checked once, before writing; no registered map leaves the result ERROR
        // with nothing written.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                // toJson runs under the map's lock, so the file is one consistent snapshot.
                writeCache(cache, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(result(BROADCAST + result, request));
    }
}
