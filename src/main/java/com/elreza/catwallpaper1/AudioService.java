package com.elreza.catwallpaper1;

/**
 * The audio player's side of the playlist manager: it keeps the playlist that it plays.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
