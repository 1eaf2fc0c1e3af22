/*
 * Tests the playlist manager intent service by sending it action intents and capturing the local
 * broadcasts it answers with. Before each test a receiver is registered for the five broadcast
 * actions and the static current playlist is cleared. run() handles one intent, drains the main
 * looper so broadcasts arrive, and returns the newest one. expand() seeds a current playlist and
 * expands it from resource arrays. The other tests build on that to cover save, load (fresh,
 * stale, missing, unnamed) and cancel, and they check the status the manager keeps in shared
 * preferences.
 */
package com.elreza.catwallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action intents are PREFIX plus "action." and a name, and broadcasts are PREFIX plus
	 * "broadcast." and a name; extra keys use the fixed prefix below.
	 */
	private static final String PREFIX = Audioplayer_1589671695_685d5e9a45_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.elreza.catwallpaper1.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Collects every broadcast in arrival order, so index 0 is the first and the last index is the
	 * newest.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_SAVED", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// The default category is added so broadcasts that carry it still match, because a filter
		// must hold each category an intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The current playlist is static and outlives a test, so it is reset before each one.
		Audioplayer_1589671695_685d5e9a45_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// Unregistered so a finished test's receiver does not keep collecting the next test's
		// broadcasts.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private static Intent action(String action, String fileName) {
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	/** Runs the intent as Android runs an IntentService's intent, and returns the last broadcast. */
	private Intent run(IntentServiceController<Audioplayer_1589671695_685d5e9a45_PlaylistManager> controller) {
		controller.handleIntent();
		// Local broadcasts are posted to the main looper, so they reach the receiver only after it
		// is idled.
		ShadowLooper.idleMainLooper();
		// Throws if the service sent no broadcast at all.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent run(Intent intent) {
		return run(Robolectric.buildIntentService(Audioplayer_1589671695_685d5e9a45_PlaylistManager.class, intent).create());
	}

	private static void assertBroadcast(String action, String status, Intent broadcast) {
		assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
		if (status != null) assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	private Intent expand(String fileName) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("cats", "Cat sounds");
		// EXPAND works on the current playlist; with none set it fails with ERROR_EXPANDING, as
		// the first test shows.
		Audioplayer_1589671695_685d5e9a45_PlaylistManager.setCurrentPlaylist(expander.build());
		// SAVE_AFTER_EXPANDING makes the service save once expansion is done, so the first
		// broadcast is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED.
		return run(action("EXPAND", fileName)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Test
	public void expandAddsOneTrackPerFileAndSaves() {
		assertBroadcast("PLAYLIST_SAVED", null, expand("cats.json"));
		assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
		assertEquals("cats", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audioplayer_1589671695_685d5e9a45_PlaylistManager.getCurrentPlaylist();
		// Expansion adds one track per entry of the files array, which has three entries here.
		assertEquals(3, expanded.tracks.size());
		// The expanded playlist is also handed to AudioService as the very same object.
		assertSame(expanded, AudioService.playlist);
		assertEquals("Meow", expanded.tracks.get(1).title);
		assertEquals("A cat meowing", expanded.tracks.get(1).description);
		assertTrue(app.getFileStreamPath("cats.json").exists());

		Audioplayer_1589671695_685d5e9a45_PlaylistManager.setCurrentPlaylist(null);
		assertBroadcast("ERROR", "ERROR_EXPANDING", run(action("EXPAND", "cats.json")));
	}

	@Test
	public void saveWritesCurrentPlaylistOrFails() {
		// The call is used only for the current playlist that expansion leaves behind.
		expand(null);
		assertBroadcast("PLAYLIST_SAVED", null, run(action("SAVE", "saved.json")));
		assertTrue(app.getFileStreamPath("saved.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1589671695_685d5e9a45_PlaylistManager.readStatus(app));

		Audioplayer_1589671695_685d5e9a45_PlaylistManager.setCurrentPlaylist(null);
		assertBroadcast("ERROR", "ERROR_SAVING", run(action("SAVE", "saved.json")));
	}

	@Test
	public void loadGivesSavedPlaylistUnlessStaleMissingOrUnnamed() {
		expand("cats.json");
		Audioplayer_1589671695_685d5e9a45_PlaylistManager.setCurrentPlaylist(null);
		// createLoadIntent builds the LOAD intent for the given file name.
		Intent loaded = run(Audioplayer_1589671695_685d5e9a45_PlaylistManager.createLoadIntent(app, "cats.json"));
		assertBroadcast("PLAYLIST_LOADED", null, loaded);
		assertEquals("cats", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audioplayer_1589671695_685d5e9a45_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.tracks.size());
		assertEquals("https://example.com/audio/lullaby.mp3", playlist.tracks.get(2).file);
		// Loading a file that is within its age limit leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1589671695_685d5e9a45_PlaylistManager.readStatus(app));

		// Without MAX_AGE_MILLISECS a file may be a day old.
		assertTrue(app.getFileStreamPath("cats.json").setLastModified(System.currentTimeMillis() - 90000000L));
		// The file was backdated by 90,000,000 ms, which is 25 hours and past the 86,400,000 ms of
		// a day, so the load is refused as STALE.
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(action("LOAD", "cats.json")));
		// A missing file is a not-loaded result rather than an error, while an empty name (next
		// line) is an error.
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(action("LOAD", "none.json")));
		assertBroadcast("ERROR", "ERROR_LOADING", run(action("LOAD", "")));
	}

	@Test
	public void cancelTakesEffectAtOnceAndStatusHelpersFollow() {
		expand("cats.json");
		Playlist current = Audioplayer_1589671695_685d5e9a45_PlaylistManager.getCurrentPlaylist();
		IntentServiceController<Audioplayer_1589671695_685d5e9a45_PlaylistManager> controller =
				Robolectric.buildIntentService(Audioplayer_1589671695_685d5e9a45_PlaylistManager.class, action("LOAD", "cats.json")).create();
		// CANCEL arrives through onStartCommand before handleIntent runs the LOAD, so the LOAD
		// ends as CANCELLED_LOADING and the current playlist stays the same object.
		controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertBroadcast("ERROR", "CANCELLED_LOADING", run(controller));
		assertSame(current, Audioplayer_1589671695_685d5e9a45_PlaylistManager.getCurrentPlaylist());
		assertFalse(Audioplayer_1589671695_685d5e9a45_PlaylistManager.isLoading(app));

		// The status lives under STATUS in preferences named after PREFIX without its last
		// character; commit writes it synchronously, so the helpers below read the new value at
		// once.
		app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		// An EXPANDING status makes all three helpers report true.
		assertTrue(Audioplayer_1589671695_685d5e9a45_PlaylistManager.isLoading(app));
		assertTrue(Audioplayer_1589671695_685d5e9a45_PlaylistManager.isExpanding(app));
		assertTrue(Audioplayer_1589671695_685d5e9a45_PlaylistManager.isSavingOrExpanding(app));
	}
}
