package com.RalriVia;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (its registered map when that
 * file is loaded, else the file itself) and saves the file. Its path is PATH, as the map names
 * files after their URI.
 */
public class AudioCacheUpdater extends CacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.RalriVia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.RalriVia.extra.KEY");
        // A registered map is changed in place, so the live map sees the change too; otherwise the
        // file is read into a throwaway map.
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String action = "com.RalriVia.AudioCacheUpdater.broadcast.ERROR";
        try {
            if (map == null) {
                // A missing or unreadable file ends in ERROR with nothing written.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                }
            }
            // Checked only after loading; once writing starts, a stop no longer changes the
            // result.
            if (cancelled) {
                action = "com.RalriVia.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Both calls notify any statusListener; the status change, DOWNLOADED, is reported
                // last.
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Rewrites the whole file, replacing what was there.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.write(out);
                }
                action = "com.RalriVia.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | JSONException e) {
        }
        send(reply(intent, action));
    }
}
