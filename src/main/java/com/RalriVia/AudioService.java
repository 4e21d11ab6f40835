// Stand-in for the app's audio player service, which is not part of this project.
package com.RalriVia;

/**
 * Keeps the playlist the player plays.
 */
public class AudioService {
    /**
     * Null until a playlist is loaded or expanded; the latest call wins.
     */
    private static Playlist playlist = null;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
