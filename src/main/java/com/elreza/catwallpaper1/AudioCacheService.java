/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the separate
 * services that download audio, save the map, load it and update other cache files. Requests
 * arrive as onStartCommand intents or as AudioCacheApi calls through the binder. The work is
 * handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose results
 * come back as local broadcasts to the four inner receivers registered in onCreate. Those
 * receivers update item status, the pending URL set and the foreground count, then rebroadcast
 * AudioCache events. Maps are shared with the helper services through a static filename-to-map
 * registry, and change and save timestamps decide whether a save is needed.
 */
package com.elreza.catwallpaper1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All mutable fields are read and written from onStartCommand, binder calls and receiver
 * callbacks, with no locking except the concurrent static registry.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Carries every AudioCache event this service sends and receives every helper result; it is
     * only assigned in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that currentCache belongs to. It is the fallback for SAVE_CACHE and
     * LOAD_CACHE without a filename, and it decides which download results count as owned by the
     * current cache.
     */
    String currentFilename = "";

    /**
     * File the loader was last started for; startLoader refuses a second start under the same name
     * until a loader result resets this to "".
     */
    private String loadingFilename;
    /**
     * A load waiting behind a save: every saver outcome starts the loader for a non-empty name
     * here and clears it, and startLoader clears it when it starts that same name itself.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight; saver results whose FILENAME differs are dropped, and a second
     * save of the same name is refused while this matches.
     */
    private String savingFilename;
    /**
     * Set on every item status change and after a load or merge; compared with lastSavedTime by
     * hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, not the time it finished.
     */
    private long lastSavedTime;
    /**
     * Captured in startSaver and copied into lastSavedTime when the matching SAVED arrives.
     */
    private long savingStartTime;
    /**
     * Source URIs with a download or update in flight. It is reset to null whenever its last entry
     * is removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Each receiver is created and registered in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Number of downloads started while in foreground; foreground is left when it drops to zero
    private int foregroundCount;

    /**
     * Static, so maps outlive this service instance and the helper services can reach them by
     * filename; created lazily by putCache.
     */
    private static Map<String, AudioCacheMap> caches; // Map of filename -> AudioCacheMap
    /**
     * Optional extra observer; cacheStatusListener calls it after broadcasting, only when it is
     * non-null.
     */
    private StatusCallback statusListener;

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteCallback cacheListener = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public final void onDelete(String file, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(file, path);

            } else {
                AudioCacheService.this.broadcastErrorMessage(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during construction so binder calls never see a null map before onCreate; onCreate
     * replaces it only if it is null or the shared EMPTY_CACHE.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Records the change time first, so a save triggered by this same change sees pending changes,
     * then broadcasts STATUS_CHANGE with the status enum name, for example "DOWNLOADING", and the
     * file key.
     */
    private StatusCallback cacheStatusListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elreza.catwallpaper1.extra.STATUS", status.name());
            intent.putExtra("com.elreza.catwallpaper1.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service object itself and call the AudioCacheApi methods directly on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond starting the service, which runs onCreate on the first start.
        // Each other action reads its extras and delegates.
        String action = intent.getAction();
        if (action.equals("com.elreza.catwallpaper1.AudioCache.action.START")) {

        } else if (action.equals("com.elreza.catwallpaper1.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }

            // With ONLY_IF_CHANGED true, lastChangeTime 5000 and lastSavedTime 5000,
            // hasPendingChanges is false and nothing is saved; without the flag, saveCache always
            // starts a saver.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elreza.catwallpaper1.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.elreza.catwallpaper1.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFilename as for saving; startLoader drops an empty name or a
            // name already being loaded.
            String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }

            this.startLoader(filename);
        } else if (action.equals("com.elreza.catwallpaper1.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elreza.catwallpaper1.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is a PendingIntent that is sent once the download result comes back
            // with AUTOPLAY set.
            String fileUri = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elreza.catwallpaper1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elreza.catwallpaper1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.catwallpaper1.extra.AUTOPLAY_INTENT");
            this.download(fileUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elreza.catwallpaper1.AudioCache.action.DELETE")) {
            // The key to delete is read from FROM_URI, the same extra that names a download's
            // source.
            String fileToDelete = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
            this.deleteCached(fileToDelete);
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // intents are pending.
        return android.app.Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below uses this manager, so it must be set before any receiver is
        // registered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id "audio_cache" must match
        // the one used by getNotificationBuilder, and the channel stays quiet and hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map created before onCreate, but replaces the shared EMPTY_CACHE so that map is
        // never modified through this service.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_CACHE) {
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.cacheListener);
        }

        // Without this callback, status changes would neither be broadcast nor update
        // lastChangeTime, so saves gated on pending changes would be skipped.
        this.currentCache.statusCallback = this.cacheStatusListener;

        // Listens for the downloader's DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR
        // results.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.catwallpaper1.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elreza.catwallpaper1.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elreza.catwallpaper1.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elreza.catwallpaper1.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elreza.catwallpaper1.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // Resetting savingFilename to "" means no save is in flight, so the first startSaver call
        // is not blocked.
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.catwallpaper1.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFilename = "";
            }
        }

        // Resetting loadingFilename to "" lets the first startLoader call through.
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        // Receives the results of SET_DOWNLOADED requests sent for downloads that belong to a
        // cache file other than the current one.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can change state during teardown;
        // results of the save started below therefore never reach this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts a separate saver service only when changes are pending; the saver runs
        // independently of this service's lifetime.
        this.saveCurrentCache();

        // The static map can still hold this cache, and those switched away from, after the
        // service is gone. Clearing their callbacks stops them from calling back into a destroyed
        // service.
        if (caches != null) {
            for (AudioCacheMap cache : caches.values()) {
                cache.statusCallback = null;
                cache.deleteCallback = null;
            }
        }
        if (this.currentCache != null) {
            this.currentCache.statusCallback = null;
            this.currentCache.deleteCallback = null;
        }
        // After this, every AudioCacheApi method returns its default value: false, "", or
        // CacheItem.empty().
        this.currentCache = null;

        super.onDestroy();
    }

    /**
     * Used for every fresh map this service creates, both at construction and in onCreate and
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every queued download adds one to the count and reuses the same notification id. Each
     * finishing path (downloaded, cancelled, error, updater result) subtracts one and leaves
     * foreground at zero.
     */
    private void startForegroundNotification(Notification notification) {
        // Every call reuses the same notification id. A second queued download only raises the
        // count, and the notification is replaced with the new one.
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so each PROGRESS update changes the same builder; download() resets
     * the content text to "" for each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Null or empty names are ignored, and a null map removes the entry. For example,
     * putCache("a", null) unregisters "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any putCache, or when no map is registered under the
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Writes the flag "notfound_<filename>" as true into the private "AudioCacheService"
     * preferences; apply() writes it in the background. An empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Only the current map is saved, under currentFilename. It runs when the foreground count
     * reaches zero and in onDestroy.
     */
    private void saveCurrentCache() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Saves without checking for pending changes; callers that want the check, such as SAVE_CACHE
     * with ONLY_IF_CHANGED, apply it first.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name just
     * before the saver starts. A save for a different name replaces savingFilename: after saving
     * "a" and then starting "b", the SAVED for "a" no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(this.savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCache(filename, cache);
                    intent.putExtra("com.elreza.catwallpaper1.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    this.savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Sent after a download completes, with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.catwallpaper1.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the key is cached and its file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.catwallpaper1.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by deleteCached and by cacheListener when a map reports a delete.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.catwallpaper1.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been switched in or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers when their matching operation is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, which sets it apart from broadcastErrorMessage
     * and from the downloader-error message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners get both the key that failed and a readable message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.catwallpaper1.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elreza.catwallpaper1.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, an empty one is registered under the new name and a load is started;
     * the LOADED result calls this again, and then the registered map is found. If that map is no
     * longer the placeholder, the merge copies the placeholder's entries in, such as downloads
     * queued meanwhile; if it is the same object, the identity check skips merging a map into
     * itself.
     */
    final void switchCache(String newFilename, boolean mergeCurrentEntries) {
        AudioCacheMap cache = AudioCacheService.getCache(newFilename);
        if (cache == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
            this.currentCache.statusCallback = this.cacheStatusListener;
            AudioCacheService.putCache(newFilename, this.currentCache);
            this.startLoader(newFilename);
        } else {
            // An adopted map gets this service's callbacks again, since onDestroy clears them on
            // every registered map.
            cache.deleteCallback = this.cacheListener;
            cache.statusCallback = this.cacheStatusListener;
            if (mergeCurrentEntries && this.currentCache != null) {
                if (cache != this.currentCache) cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        // Set in both branches, so ownership checks in FileDownloaderReceiver follow the switch at
        // once, even while the load is still running.
        this.currentFilename = newFilename;
    }

    @Override
    public final boolean download(String sourceUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(sourceUri)) {
            return true;
        }

        if (this.currentCache != null) {
            if (sourceUri != null && sourceUri.length() > 0) {
                // overwrite only skips this shortcut. A key that is cached but whose file has
                // vanished falls through and is downloaded again.
                if (!overwrite && this.currentCache.isCached(sourceUri)) {
                    String path = this.currentCache.getFilePath(sourceUri);
                    File file = new File(path);
                    if (file.exists()) {
                        this.currentCache.setStatus(sourceUri, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(sourceUri, path);
                        return true;
                    }
                }

                if (NetworkUtils.isNetworkAvailable()) {
                    // The status is set before the path is created, so listeners see QUEUED,
                    // through cacheStatusListener, before the downloader starts.
                    this.currentCache.setStatus(sourceUri, CacheItem.Status.QUEUED);
                    File dir = new File(this.currentCache.getDirectory());
                    dir.mkdirs();
                    // The target path is stored in the map, and TO_PATH is read back from the map
                    // after setPath, so the downloader writes exactly where the map will look.
                    String toPath = this.currentCache.createPath(sourceUri);
                    this.currentCache.setPath(sourceUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.elreza.catwallpaper1.extra.FROM_URI", sourceUri);
                    intent.putExtra("com.elreza.catwallpaper1.extra.TO_PATH", this.currentCache.getFilePath(sourceUri));
                    intent.putExtra("com.elreza.catwallpaper1.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.elreza.catwallpaper1.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was current when it started;
                    // results compare this tag with currentFilename to decide ownership.
                    intent.putExtra("com.elreza.catwallpaper1.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.elreza.catwallpaper1.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.elreza.catwallpaper1.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cached-file shortcut above is taken.
                    intent.putExtra("com.elreza.catwallpaper1.extra.OVERWRITE", false);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.elreza.catwallpaper1.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    // The foreground count is raised before the downloader starts, and the URI is
                    // marked pending afterwards. Each finishing result then lowers the count once
                    // for a pending URI.
                    startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                    this.startService(intent);
                    this.addPending(sourceUri);
                    return true;
                }
            }
        }
        return false;
    }

    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeated request for the name already loading is dropped until a loader result
            // resets loadingFilename.
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elreza.catwallpaper1.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(this.queuedFilename)) {
                    this.queuedFilename = "";
                }
            }
        }
    }

    private boolean hasPendingChanges() {
        // For example, a status change at 5000 after a save that started at 4000 gives 5000 >
        // 4000, so changes are pending. Equal times count as saved.
        return this.lastChangeTime > this.lastSavedTime;
    }

    private void addPending(String fromUri) {
        // Created on first use because the set is nulled whenever it empties. ArraySet ignores
        // duplicates, so re-adding a URI on DOWNLOADING is harmless.
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // False for a null URI and whenever the set has been nulled out after emptying.
        return this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fileUri) {
        // Each AudioCacheApi query below delegates to currentCache and returns a neutral default
        // once onDestroy has nulled it.
        if (this.currentCache != null) return this.currentCache.isCached(fileUri);
        return false;
    }

    @Override
    public final String getFileName(String fileUri) {
        if (this.currentCache != null) return this.currentCache.getFileName(fileUri);
        return "";
    }

    @Override
    public final String getFilePath(String fileUri) {
        if (this.currentCache != null) return this.currentCache.getFilePath(fileUri);
        return "";
    }

    @Override
    public final boolean hasItem(String fileUri) {
        if (this.currentCache != null) return this.currentCache.containsItem(fileUri);
        return false;
    }

    @Override
    public final CacheItem getItem(String fileUri) {
        if (this.currentCache != null) return this.currentCache.getItem(fileUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean startDownload(String fileUri) {
        // A plain download: no overwrite, no autoplay.
        return this.download(fileUri, false, false, null);
    }

    @Override
    public final boolean deleteCached(final String fileUri) {
        if (this.currentCache != null && fileUri != null && fileUri.length() > 0
                && this.currentCache.isCached(fileUri)) {
            final String path = this.currentCache.getFilePath(fileUri);
            if (path != null && path.length() > 0) {
                // The map is held here, as onDestroy clears currentCache before the delete may end.
                final AudioCacheMap map = this.currentCache;
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs as a FileDeleteTask. Its callback marks the item unavailable
                    // and READY on success, and broadcasts an error with the path on failure.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                map.setAvailable(fileUri, false);
                                map.setStatus(fileUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fileUri, path);

                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);

                } else {
                    // When the file is already gone, no task is needed; the item is marked
                    // unavailable at once and no DELETED broadcast is sent.
                    this.currentCache.setAvailable(fileUri, false);
                    this.currentCache.setStatus(fileUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setProgress2(String fileUri, int progress2) {
        if (this.currentCache != null) {
            // The AudioCacheApi name setProgress2 maps onto the map's setProgress.
            this.currentCache.setProgress(fileUri, progress2);
        }
    }

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fileUri, status);
        }
    }

    @Override
    public final void updateProgress(String fileUri, int progress, CacheItem.Status status) {
        if (this.currentCache != null) {
            // Progress and status are set in one call on the map.
            this.currentCache.setProgressAndStatus(fileUri, progress, status);
        }
    }

    @Override
    public final void setAvailable(String fileUri, boolean available) {
        if (this.currentCache != null) {
            this.currentCache.setAvailable(fileUri, available);
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Each result carries the AUDIO_CACHE_FILENAME tag set by download(). A result is handled here
     * when that tag matches currentFilename, or when the current map happens to hold the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as owned; such results are handled only through
            // containsItem.
            final boolean ownedByCurrent = filename != null && filename.equals(currentFilename);
            if ("com.elreza.catwallpaper1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (ownedByCurrent || currentCache.containsItem(fileUri)) {
                        String toPath = intent.getStringExtra("com.elreza.catwallpaper1.extra.TO_PATH");

                        currentCache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                        // Re-adds the URI so a download that reports progress is tracked for the
                        // later result handling.
                        addPending(fileUri);

                        Intent message = new Intent();
                        message.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.DOWNLOADING");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("com.elreza.catwallpaper1.extra.FROM_URI", fileUri);
                        message.putExtra("com.elreza.catwallpaper1.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(message);
                    }
                }
            }

            if ("com.elreza.catwallpaper1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    boolean wasPending = false;
                    // When the tag is another file but the current map holds the URI, both this
                    // block and the updater handoff below run.
                    if (ownedByCurrent || currentCache.containsItem(fileUri)) {
                        String toPath = intent.getStringExtra("com.elreza.catwallpaper1.extra.TO_PATH");
                        currentCache.setAvailable(fileUri, true);
                        currentCache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent travels through the downloader in the
                        // broadcast extras; a cancelled one is ignored.
                        if (intent.getBooleanExtra("com.elreza.catwallpaper1.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.catwallpaper1.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URI is removed below, so the foreground count drops
                        // exactly once per finished download.
                        wasPending = ownedByCurrent || isPending(fileUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fileUri, toPath);
                        if (wasPending) {
                            // With two downloads queued the count is 2; the first DOWNLOADED
                            // leaves 1 and stays in the foreground, and the second reaches 0,
                            // saves the current map and removes the notification.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads that belong to another cache file are written into that file by the updater
                    if (!ownedByCurrent) {
                        // A download tagged for another cache file is passed on with all of its
                        // original extras, plus the filename, KEY and PATH, so that file's entry
                        // is updated; the result returns to AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.elreza.catwallpaper1.extra.TO_PATH");
                        if(filename != null && filename.length() > 0
                                && fileUri != null && fileUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent i = new Intent("com.elreza.catwallpaper1.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.elreza.catwallpaper1.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.elreza.catwallpaper1.extra.KEY", fileUri);
                            i.putExtra("com.elreza.catwallpaper1.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Updates the shared download notification in place, using the same id as
            // startForeground.
            if ("com.elreza.catwallpaper1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (ownedByCurrent || currentCache.containsItem(fileUri)) {
                        long bytes = intent.getLongExtra("com.elreza.catwallpaper1.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.elreza.catwallpaper1.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.elreza.catwallpaper1.extra.TO_PATH");
                        String name = "";

                        // Shows only the last path segment: "/files/cache/song.mp3" becomes
                        // "song.mp3", and "c:\a\b.mp3" becomes "b.mp3" when no '/' is present.
                        if (toPath != null) {
                            name = toPath;
                            int index = name.lastIndexOf('/');
                            if (index < 0) index = name.lastIndexOf('\\');
                            if (index >= 0) {
                                name = name.substring(index + 1);
                            }
                        }

                        // Byte counts are cast to int for the progress bar, so values above
                        // Integer.MAX_VALUE wrap.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) bytes, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.elreza.catwallpaper1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (ownedByCurrent || currentCache.containsItem(fileUri)) {
                        // Only a URI that is pending, or owned by the current cache, releases a
                        // foreground slot; a status-only update is all other cancellations get.
                        currentCache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                        if(ownedByCurrent || isPending(fileUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.elreza.catwallpaper1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.elreza.catwallpaper1.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (ownedByCurrent || currentCache.containsItem(fileUri)) {
                        // The status is marked ERROR before broadcasting, so STATUS_CHANGE
                        // precedes the ERROR event.
                        currentCache.setStatus(fileUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.elreza.catwallpaper1.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when present; otherwise the
                        // generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent message = new Intent();
                            message.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.ERROR");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra("com.elreza.catwallpaper1.extra.ERROR_MESSAGE", errorMessage);
                            message.putExtra("com.elreza.catwallpaper1.extra.FILE", fileUri);
                            broadcastManager.sendBroadcast(message);

                        } else {
                            broadcastError();
                        }

                        // Same release as for a finished download: drop the pending URI, lower the
                        // count, and at zero save and leave the foreground.
                        if(ownedByCurrent || isPending(fileUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are applied only when their FILENAME matches savingFilename. Each outcome clears
     * savingFilename and starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elreza.catwallpaper1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");

                // A save that starts at 1000, followed by a change at 1500, sets lastSavedTime to
                // 1000, so 1500 > 1000 and the map is still seen as changed.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is when the save started, so changes made while it ran stay
                    // unsaved.
                    AudioCacheService.this.lastSavedTime = savingStartTime;

                    Intent message = new Intent();
                    message.setAction("com.elreza.catwallpaper1.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.elreza.catwallpaper1.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(message);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.elreza.catwallpaper1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSavedTime unchanged, so its changes still count as
                // pending.
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elreza.catwallpaper1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");

                // A failed save also leaves lastSavedTime unchanged, so a later gated save will
                // try again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads of the current file, which are switched in, and MERGE_AND_DELETE loads, which
     * fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, a map loaded for a different file takes in the
                    // current map's entries, becomes the current map and is registered under
                    // currentFilename. Its source file is then deleted, flagged as not found, and
                    // removed from the registry.
                    boolean merge = intent.getBooleanExtra("com.elreza.catwallpaper1.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete the loaded file
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                // The loaded map gets this service's callbacks before it replaces
                                // currentCache, so its later status changes are broadcast.
                                cache.deleteCallback = cacheListener;
                                cache.statusCallback = cacheStatusListener;

                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }

                                currentCache = cache;
                                AudioCacheService.putCache(currentFilename, currentCache);

                                // The loaded file lives in the app's private files directory. Its
                                // delete result is not used, and the not-found flag is written
                                // whether or not the file existed.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });

                                    task.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map counts as changed, so the next gated save writes it
                            // under currentFilename.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored. For the current
                        // file, switchCache with merge folds any entries gathered meanwhile into
                        // the loaded map.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";

                            // The freshly switched map counts as changed, so the next gated save
                            // writes it under currentFilename.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
                // Only the load that is still expected is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elreza.catwallpaper1.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded in the preferences; in normal mode
                // it is reported as an error for the expected load.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elreza.catwallpaper1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.catwallpaper1.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elreza.catwallpaper1.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped; only the expected normal load is
                // reported.
                if (!merge && (filename != null && filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of the SET_DOWNLOADED handoffs. A download tagged for another cache
     * file, and not held in the current map, keeps its pending entry and foreground slot until one
     * of these results arrives.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elreza.catwallpaper1.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elreza.catwallpaper1.extra.PATH");
                    // The autoplay intent comes back through the extras copied from the original
                    // download broadcast.
                    if (intent.getBooleanExtra("com.elreza.catwallpaper1.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.catwallpaper1.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // When the current map also held the URI, the downloader receiver has already
                    // released it. This result is then not pending and only broadcasts DOWNLOADED.
                    boolean wasPending = AudioCacheService.this.isPending(key);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elreza.catwallpaper1.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update releases the pending entry and foreground slot, without
                    // any broadcast of its own.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.elreza.catwallpaper1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elreza.catwallpaper1.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A failed update releases the slot the same way and sends no error broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
