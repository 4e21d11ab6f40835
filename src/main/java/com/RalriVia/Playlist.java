package com.RalriVia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks; PlaylistLoader reads and writes it as a JSON file in the app's
 * files, PlaylistExpander builds it.
 */
public class Playlist {
    /**
     * load needs all four fields, and save leaves out null values, so a track saved with a null
     * field cannot be loaded.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String playlistId;
    final String name;
    final String image;
    final String description;
    final String author;
    final String category;
    final List<Track> tracks;

    /**
     * The playlist the loader has read; the context and flags are not used here.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // Needs a load that got past the id and name; otherwise contents is null and this throws
        // NullPointerException.
        this(loader.contents);
    }

    private Playlist(PlaylistExpander expander) {
        playlistId = expander.playlistId;
        name = expander.name;
        image = expander.image;
        description = expander.description;
        author = expander.author;
        category = expander.category;
        // Copied, so tracks added to the expander later do not change this playlist.
        tracks = new ArrayList<>(expander.tracks);
    }

    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private PlaylistExpander contents;
        private Playlist playlist;

        PlaylistLoader() {
        }

        /**
         * For saving; a loader made with no playlist can only load.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // An I/O failure here leaves the state RUNNING; only a JSON failure sets FAILED.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // playlistId and name are required; a missing image, description, author or
                // category becomes null.
                contents = new PlaylistExpander(json.getString("playlistId"), json.getString("name"));
                contents.image = json.optString("image", null);
                contents.description = json.optString("description", null);
                contents.author = json.optString("author", null);
                contents.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    contents.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // A CANCELLED set by another thread during the load is kept, not overwritten.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Null image, description, author or category are left out, as JSONObject.put
                // drops null values; load reads them back as null.
                text = new JSONObject().put("timestamp", timestamp)
                        .put("playlistId", playlist.playlistId).put("name", playlist.name)
                        .put("image", playlist.image).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("tracks", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Collects tracks for a playlist; each build copies the tracks added so far and can be called
     * again.
     */
    static class PlaylistExpander {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.PENDING;
        final String playlistId;
        final String name;
        String image;
        String description;
        String author;
        String category;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled
            // but still takes tracks.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // files sets the count; the other arrays must be at least as long. E.g. 3 files and 2
            // titles throw on the third track after adding two.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            // With no tracks ever added the state stays PENDING; a cancelled one stays cancelled.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return new Playlist(this);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
