/*
 * Drives the playlist manager service synchronously and records what it reports. setUp creates the
 * service with Robolectric and registers a local receiver for its five result broadcasts. run()
 * calls onHandleIntent on the test thread, idles the main looper so the posted broadcasts arrive,
 * then returns the received names joined by commas plus the status read back from the service. The
 * current playlist is static state that outlives a single test, so setUp clears it first. Playlist
 * files are written as JSON into the service's private storage with a chosen timestamp, which lets
 * tests control freshness.
 */
package com.RalriVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name, while
     * extras use the shorter EXTRA prefix.
     */
    private static final String PREFIX = "com.RalriVia.Audioplayer_1587163143_f53d48e790.PlaylistManager.";
    private static final String EXTRA = "com.RalriVia.PlaylistManager.extra.";

    private Audioplayer_1587163143_f53d48e790_PlaylistManager manager;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        Audioplayer_1587163143_f53d48e790_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audioplayer_1587163143_f53d48e790_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // IntentFilter.match rejects an intent that carries any category the filter lacks, so this
        // category must be present for broadcasts that carry it to be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 10 is the length of "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" is
                // recorded as "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(PREFIX.length() + 10));
            }
        }, filter);
    }

    private String run(Intent intent) {
        // Cleared first so each call reports only its own broadcasts.
        received.clear();
        manager.onHandleIntent(intent);
        // Broadcasts are delivered through the main looper after sending, so without idling here
        // the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Yields, for example, "PLAYLIST_EXPANDED,PLAYLIST_SAVED SAVED"; with no broadcast the
        // string starts with a space.
        return String.join(",", received) + " " + Audioplayer_1587163143_f53d48e790_PlaylistManager.readStatus(manager);
    }

    private Intent intent(String action, String filename) {
        // Builds action intents by hand where no factory method is used; a null filename still
        // puts the extra, with a null value.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private String load(String filename) {
        return run(Audioplayer_1587163143_f53d48e790_PlaylistManager.createLoadIntent(manager, filename));
    }

    private void write(String filename, long timestamp) throws Exception {
        String json = "{\"timestamp\":" + timestamp + ",\"playlistId\":\"p1\",\"name\":\"Mix\",\"author\":\"Ann\","
                + "\"tracks\":[{\"file\":\"https://example.com/a.mp3\",\"title\":\"A\",\"description\":\"a\",\"trackType\":\"audio/mpeg\"}]}";
        // MODE_PRIVATE truncates an existing file, so writing the same name again replaces its
        // content.
        try (OutputStream out = manager.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Flattens a playlist into one pipe-separated string, with unset fields printing as "null", so
     * whole playlists can be compared with a single assertEquals.
     */
    private static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(p.playlistId + "|" + p.name + "|" + p.image + "|" + p.description + "|" + p.author + "|" + p.category);
        for (Playlist.Track t : p.tracks) {
            s.append("|").append(t.file).append(";").append(t.title).append(";").append(t.description).append(";").append(t.trackType);
        }
        return s.toString();
    }

    @Test
    public void loadsFreshFileAndReportsStaleMissingAndNameless() throws Exception {
        write("p.json", System.currentTimeMillis());
        assertEquals("PLAYLIST_LOADED FRESH", load("p.json"));
        assertEquals("p1|Mix|null|null|Ann|null|https://example.com/a.mp3;A;a;audio/mpeg",
                dump(Audioplayer_1587163143_f53d48e790_PlaylistManager.getCurrentPlaylist()));

        // 90,000,000 ms is 25 hours in the past, beyond the 86,400,000 ms (24 hour) maximum age
        // passed with the load, so the file is reported STALE and not loaded.
        write("old.json", System.currentTimeMillis() - 90000000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // An absent file is reported as not loaded rather than as an error.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("missing.json"));
        assertEquals("ERROR ERROR_LOADING", load(""));
    }

    @Test
    public void expandsCurrentPlaylistFromResourcesAndSaves() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        assertEquals("ERROR ERROR_EXPANDING", run(intent("EXPAND", null)));

        write("p.json", System.currentTimeMillis());
        load("p.json");
        // The four array resources are parallel lists of files, titles, descriptions and track
        // types; the header fields from p.json must survive, with the resource tracks first and
        // three tracks in all.
        Intent expand = intent("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertEquals("PLAYLIST_EXPANDED EXPANDED", run(expand));
        Playlist expanded = Audioplayer_1587163143_f53d48e790_PlaylistManager.getCurrentPlaylist();
        assertTrue(dump(expanded).startsWith("p1|Mix|null|null|Ann|null|https://example.com/audio/track1.mp3;Track One;The first track;audio/mpeg|"));
        assertEquals(3, expanded.tracks.size());

        // putExtra changes the same Intent, so this reruns the expansion with saving added; the
        // expanded and saved broadcasts must arrive in that order.
        assertEquals("PLAYLIST_EXPANDED,PLAYLIST_SAVED SAVED", run(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("PLAYLIST_LOADED FRESH", load("e.json"));
        assertEquals(dump(expanded), dump(Audioplayer_1587163143_f53d48e790_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void savesCurrentPlaylistThatLoadsBack() {
        // Saving with no current playlist is an error.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "s.json")));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", "Talks");
        expander.image = "https://example.com/i.png";
        expander.description = "Weekly";
        expander.author = "Bo";
        expander.category = "News";
        // addTracks takes four parallel arrays that are read at the same index.
        Playlist playlist = expander.addTracks(new String[] {"https://example.com/1.mp3", "https://example.com/2.mp3"},
                new String[] {"One", "Two"}, new String[] {"first", "second"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
        Audioplayer_1587163143_f53d48e790_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED SAVED", run(intent("SAVE", "s.json")));

        // Cleared so the playlist compared below can only have come from the saved file.
        Audioplayer_1587163143_f53d48e790_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", load("s.json"));
        assertEquals(dump(playlist), dump(Audioplayer_1587163143_f53d48e790_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsFollowingLoadAndBusyFlagsReadStatus() throws Exception {
        write("p.json", System.currentTimeMillis());
        // Sent through onStartCommand instead of run(); both the load and the expand that follow
        // must report cancellation.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", load("p.json"));
        // A cancelled load leaves no current playlist behind.
        assertNull(Audioplayer_1587163143_f53d48e790_PlaylistManager.getCurrentPlaylist());
        Audioplayer_1587163143_f53d48e790_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "n").build());
        assertEquals("ERROR CANCELLED_EXPANDING", run(intent("EXPAND", null)));

        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        String[] flags = {"-L-", "BLE", "B--", "---"};
        for (int i = 0; i < statuses.length; i++) {
            // commit() writes synchronously, so the status queries below see the new value at
            // once.
            manager.getSharedPreferences(PREFIX, Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
            // Each flag string spells isBusy, isLoading and isExpanding in order; EXPANDING must
            // make all three true ("BLE"), while LOADING sets only isLoading ("-L-").
            assertEquals(flags[i], (Audioplayer_1587163143_f53d48e790_PlaylistManager.isBusy(manager) ? "B" : "-")
                    + (Audioplayer_1587163143_f53d48e790_PlaylistManager.isLoading(manager) ? "L" : "-")
                    + (Audioplayer_1587163143_f53d48e790_PlaylistManager.isExpanding(manager) ? "E" : "-"));
        }
    }
}
