/*
 * Runs playlist loading, expanding from resource arrays, and saving on the IntentService worker
 * thread, one intent at a time, and reports each outcome as a local broadcast whose action is
 * getActionPrefix() plus a suffix. Each step records a PlaylistStatus both in a volatile field and
 * in a private SharedPreferences file named by the same prefix, so static helpers such as isBusy
 * can read progress from any Context. A loaded or expanded playlist is stored in the static
 * currentPlaylist before its broadcast goes out, and expand and save both act on that stored
 * playlist, so one must already be there. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.RalriVia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587163143_f53d48e790_PlaylistManager extends IntentService {
    /**
     * The %1$s slot takes the app identifier; the formatted result is both the prefix of every
     * broadcast action and the name of the SharedPreferences file holding the status, so
     * readStatus and saveStatusPref meet on the same file.
     */
    static final String ACTION_FORMAT_BASE = "com.RalriVia.%1$s.PlaylistManager.";

    // IntentService actions (sent to IntentService)
    private static final String ACTION_LOAD = "com.RalriVia.Audioplayer_1587163143_f53d48e790.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.RalriVia.Audioplayer_1587163143_f53d48e790.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.RalriVia.Audioplayer_1587163143_f53d48e790.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.RalriVia.Audioplayer_1587163143_f53d48e790.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.RalriVia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.RalriVia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.RalriVia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.RalriVia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.RalriVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.RalriVia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RalriVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions (prefixed with getActionPrefix())
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    // Extras for broadcasts
    private static final String EXTRA_PLAYLIST_ID = "com.RalriVia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.RalriVia.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance and by callers through the static accessors; it is replaced by
     * broadcastLoaded, broadcastExpanded or setCurrentPlaylist, and it is the input to expand and
     * save requests.
     */
    static private Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; savePlaylist reuses this field for the writer it creates.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value given to setStatus; the not-loaded and error broadcasts copy its name
     * into EXTRA_STATUS, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested = false;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load started with this
     * intent accepts a file of any age; an intent lacking the extra would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587163143_f53d48e790_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * fresh enough; every other path returns null after setting a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Read before load so time spent reading does not count toward the age. Example:
            // maxAge 86,400,000 and a timestamp two days before now gives age 172,800,000, above
            // maxAge, so the status becomes STALE; a negative age, from a timestamp later than
            // now, is stale too.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader that did not fail matches neither branch, so the status stays
            // LOADING and null is returned; onHandleIntent then reports CANCELLED_LOADING.
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist is not current; we should retrieve a fresh copy
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = new Playlist(loader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.state == Playlist.PlaylistLoader.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status setStatus persisted, from any Context, and returns UNKNOWN when none has
     * been written yet. The stored text is parsed with valueOf, so it must be a PlaylistStatus
     * constant name, which saveStatusPref ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(String.format(ACTION_FORMAT_BASE, "Audioplayer_1587163143_f53d48e790"), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                final String defValue = PlaylistStatus.UNKNOWN.name();
                status = PlaylistStatus.valueOf(pref.getString("STATUS", defValue));
            }
        }
        return status;
    }

    /**
     * True while a save or expand is recorded; a plain LOADING does not count as busy.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers waiting on either step see one flag.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587163143_f53d48e790_PlaylistManager.currentPlaylist = playlist;
    }

    public Audioplayer_1587163143_f53d48e790_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_1587163143_f53d48e790_PlaylistManager");
    }

    public static String getActionPrefix() {
        return String.format(ACTION_FORMAT_BASE, "Audioplayer_1587163143_f53d48e790");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance; every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while SAVING was made by savePlaylist to write the file and is left
        // alone; a loader still pending or running a read is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistLoader.State.PENDING
                    || loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // An expander still pending or running is cancelled whatever the status.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling queued intents one at a time in arrival order and
     * dispatching on the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so isLoading reports true for the whole load; the
            // empty-filename path overwrites it at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the intent carries no max age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load because a cancel from onStartCommand can arrive mid-load; any
            // cancel signal wins over a loaded playlist, which is then not broadcast even if
            // loadPlaylist already passed it to AudioService.
            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null here covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
            // EXTRA_STATUS in the not-loaded broadcast.
            if (playlist != null) {
                broadcastLoaded(filename, playlist);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the playlist last stored; with none stored the request ends in
            // ERROR_EXPANDING with neither filename nor id.
            final Playlist targetPlaylist = getCurrentPlaylist();
            if (targetPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String targetId = targetPlaylist.playlistId;
            // Each array id comes from the intent and is 0 when absent; the four arrays are handed
            // in parallel to addTracks.
            final int filesResID =
                    intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            final int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            final int descriptionsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            final int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is set and the filename is not empty; a null
            // filename still passes this test and then ends in ERROR_SAVING inside savePlaylist.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, targetId);
                return;
            } else if (targetPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the target's id and name, and the image,
                    // description, author and category are copied so the expanded playlist keeps
                    // the same details.
                    expander = new Playlist.PlaylistExpander(targetPlaylist.playlistId, targetPlaylist.name);
                    String[] files =
                            resources.getStringArray(filesResID);
                    String[] titles =
                            resources.getStringArray(titlesResID);
                    String[] descriptions =
                            resources.getStringArray(descriptionsResID);
                    String[] trackTypes =
                            resources.getStringArray(trackTypesResID);
                    expander.image = targetPlaylist.image;
                    expander.description = targetPlaylist.description;
                    expander.author = targetPlaylist.author;
                    expander.category = targetPlaylist.category;
                    playlist =
                            expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // detect cancel request
            if (expander != null && expander.isCancelled()) {
                // A cancel arriving during addTracks or build is only seen here, after the work,
                // so the expanded playlist is never published.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, targetId);
                return;
            }

            // AudioService is told before receivers, and a requested save runs after the expanded
            // broadcast, so its result arrives as a second broadcast.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast that the playlist was successfully expanded
                broadcastExpanded(playlist);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, targetId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
            // ERROR_SAVING.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * work already running on the worker thread; the cancel intent still goes to super and later
     * does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so it stays true for the rest of this instance.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist; success gives SAVED and a saved
     * broadcast, while a null playlist, null or empty filename, or an IOException gives
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means onDestroy, seeing SAVING, leaves this writer untouched.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is committed to preferences synchronously, so readStatus elsewhere sees it as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Broadcast that a valid playlist was loaded
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending so receivers calling getCurrentPlaylist get this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that no valid playlist was loaded
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist write completed successfully
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the playlist was successfully expanded
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the stored playlist with the expanded one, which later save requests write out.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that an error occurred associated with the specified filename and/or playlist id
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // One error action covers load, expand and save, so the status name tells receivers which
        // step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known: expand errors carry the id, load and save
        // errors the filename.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
