/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers start it with an ACTION_ intent;
 * onHandleIntent dispatches on the action, loadPlaylist and savePlaylist go through
 * PlaylistFileLoader, and expansion builds a new playlist with PlaylistExpander from string-array
 * resources. The loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so a LOAD must succeed before either of them. Every status change
 * is written to shared preferences, letting the static status checks answer without the service
 * instance. Cancellation arrives through onStartCommand on the main thread and reaches the worker
 * through volatile fields.
 */
package com.elreza.catwallpaper1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.elreza.catwallpaper1.Playlist.PlaylistExpander;
import com.elreza.catwallpaper1.Playlist.PlaylistExpander.ExpandState;
import com.elreza.catwallpaper1.Playlist.PlaylistFileLoader;
import com.elreza.catwallpaper1.Playlist.PlaylistFileLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589671695_685d5e9a45_PlaylistManager extends IntentService {

	/**
	 * Names the shared preferences file that holds the status, and forms the prefix returned by
	 * getActionPrefix.
	 */
	private static final String NAME = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager";

	private static final String ACTION_LOAD = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elreza.catwallpaper1.Audioplayer_1589671695_685d5e9a45.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.elreza.catwallpaper1.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elreza.catwallpaper1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elreza.catwallpaper1.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elreza.catwallpaper1.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elreza.catwallpaper1.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elreza.catwallpaper1.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elreza.catwallpaper1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elreza.catwallpaper1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elreza.catwallpaper1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so it outlives a single service instance: IntentService stops itself once its queue
	 * is empty, yet a later EXPAND or SAVE still finds the playlist from an earlier LOAD.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFileLoader fileLoader;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the last value stored by setStatus; broadcastError and the not-loaded broadcast copy
	 * it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1589671695_685d5e9a45_PlaylistManager() {
		super(Audioplayer_1589671695_685d5e9a45_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is; an intent without this extra would fall back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589671695_685d5e9a45_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, found the file missing or too old, or hit
	 * an IOException; only the missing, stale and IOException cases set a status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		fileLoader = new PlaylistFileLoader();
		if (fileLoader != null) {
			try {
				// The clock is read before loading starts, so the age is measured from when this
				// request began.
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (!fileLoader.isCancelled() && fileLoader.state != LoadState.FAILED) {
					long fileAge = now - fileLoader.timestamp;
					// A timestamp in the future gives a negative age and also counts as stale.
					// Example: maxAgeMillis 86400000 and a file written two days before now give
					// fileAge 172800000, which exceeds the limit, so STALE is set and null
					// returned.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(fileLoader, this, (byte) 0);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static so other components can query the state without a service instance; an absent key
	 * gives UNKNOWN, and a stored name must match a PlaylistStatus constant because valueOf throws
	 * otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ string in this class begins with this prefix.
	 */
	public static String getActionPrefix() {
		return NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1589671695_685d5e9a45_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// The status is set before broadcastError because that broadcast copies the status field
		// into EXTRA_STATUS.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new PlaylistFileLoader(playlist);
		if (fileLoader != null) {
			try {
				fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Sent only after save returns without an IOException.
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				e.printStackTrace();
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Updates the field and the persisted copy together, so the static readers see the same value
	 * as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Either identifier is left out of the intent when null; expansion errors pass only the
	 * playlist id, while load and save errors pass only the file name.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroying the service leaves a save in progress running; a pending or running load is
		// marked cancelled, and the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.state == LoadState.PENDING || fileLoader.state == LoadState.RUNNING)) {
				fileLoader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == ExpandState.PENDING || expander.state == ExpandState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the file may be at most one day old; createLoadIntent
				// always passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after loading returns, so a cancel that arrives mid-load discards any
				// result and reports CANCELLED_LOADING instead of a loaded playlist.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				Intent failureIntent = new Intent();
				failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND.
				failureIntent.putExtra(EXTRA_STATUS, status.name());
				failureIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(failureIntent);
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each resource id must name a string array; getStringArray throws
				// Resources.NotFoundException for an id that names none.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag is true and the file name is not empty.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copying the metadata makes the expanded playlist keep the author,
							// artwork, description and extras of the one it replaces.
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.extras = playlist.extras;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during addTracks or build wins over any result, so a cancelled
				// expansion never replaces currentPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast, so listeners see EXPANDED before the
					// saved or error broadcast that savePlaylist sends.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds, which is the last loaded or expanded
				// playlist; with none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because the worker is busy with the
			// running request and would reach a queued CANCEL only after that request finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) fileLoader.state = LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
