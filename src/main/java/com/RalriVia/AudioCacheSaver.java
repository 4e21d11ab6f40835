package com.RalriVia;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map of FILENAME to that file in the app's files.
 */
public class AudioCacheSaver extends CacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 1; the updater uses 2, so their notifications stay apart. Zero is not
        // allowed.
        startForeground(1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        // ERROR stays the result when no map is registered for FILENAME or the write throws.
        String action = "com.RalriVia.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.RalriVia.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces the earlier file of that name.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                action = "com.RalriVia.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        send(reply(intent, action));
    }
}
