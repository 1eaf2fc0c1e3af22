/*
 * Runs each load request on the worker thread and ends with one broadcast, LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, carrying the request's extras so receivers know the FILENAME.
 */
package com.elreza.catwallpaper1;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String BROADCAST = "com.elreza.catwallpaper1.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap cache = readCache(filename);
            // A stop during the read discards the map instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is told apart.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(result(BROADCAST + result, request));
    }
}
