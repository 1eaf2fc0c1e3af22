package com.elreza.catwallpaper1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's playlist. Its file, in the app's private files, is a JSON object; the file's
 * modification time is the time it was saved.
 */
public class Playlist {

	String id;
	String title;
	String author;
	String artwork;
	String description;
	String extras;
	final List<Track> tracks = new ArrayList<>();

	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Builds the playlist that the loader read.
	 */
	Playlist(PlaylistFileLoader loader, Context context, byte flags) {
		JSONObject json = loader.json;
		id = json.optString("id");
		title = json.optString("title");
		author = json.optString("author");
		artwork = json.optString("artwork");
		description = json.optString("description");
		extras = json.optString("extras");
		JSONArray entries = json.optJSONArray("tracks");
		for (int i = 0; entries != null && i < entries.length(); i++) {
			JSONObject track = entries.optJSONObject(i);
			tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
		}
	}

	private JSONObject toJson() throws JSONException {
		JSONArray entries = new JSONArray();
		for (Track track : tracks) {
			entries.put(new JSONObject().put("file", track.file).put("title", track.title)
					.put("description", track.description).put("type", track.type));
		}
		return new JSONObject().put("id", id).put("title", title).put("author", author).put("artwork", artwork)
				.put("description", description).put("extras", extras).put("tracks", entries);
	}

	static class PlaylistFileLoader {

		enum LoadState { PENDING, RUNNING, FAILED, CANCELLED, DONE }

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * When the loaded file was saved, in milliseconds.
		 */
		long timestamp;
		private JSONObject json;
		private final Playlist playlist;

		PlaylistFileLoader() {
			this(null);
		}

		PlaylistFileLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the app's private file of that name: FileNotFoundException when there is none,
		 * IOException when it cannot be read.
		 */
		void load(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(fileName)) {
				timestamp = context.getFileStreamPath(fileName).lastModified();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while (!isCancelled() && (n = in.read(buffer)) > 0) out.write(buffer, 0, n);
				if (isCancelled()) return;
				json = new JSONObject(out.toString("UTF-8"));
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist given to the constructor; the file is stamped with the time now.
		 */
		void save(Context context, String fileName) throws IOException {
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	static class PlaylistExpander {

		enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

		volatile ExpandState state = ExpandState.PENDING;
		String author;
		String artwork;
		String description;
		String extras;
		private final Playlist playlist;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		/**
		 * Adds one track for each file, with the title, description and type at the same index.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpandState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when the expansion was cancelled.
		 */
		Playlist build() {
			if (isCancelled()) return null;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.extras = extras;
			state = ExpandState.DONE;
			return playlist;
		}

		void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
