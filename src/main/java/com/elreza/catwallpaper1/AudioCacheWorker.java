package com.elreza.catwallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that AudioCacheService starts. Each runs one intent at a time on its worker
 * thread and reports the result as a local broadcast that carries the request's extras back.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA = "com.elreza.catwallpaper1.extra.";

    /**
     * Set when the service is stopped; the work in progress then ends as CANCELLED.
     */
    volatile boolean cancelled;

    /**
     * Whether the service is started as a foreground service, and so calls startForeground.
     */
    private final boolean foreground;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the app's private cache file of that name; FileNotFoundException when there is none.
     */
    final AudioCacheMap readCache(String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            cache.readJson(out.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return cache;
    }

    final void writeCache(AudioCacheMap cache, String filename) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
