package com.RalriVia;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files and registers its map before it broadcasts
 * LOADED.
 */
public class AudioCacheLoader extends CacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
        // A fresh map, so a failed or cancelled read never touches the map already registered for
        // this file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String action;
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            action = "com.RalriVia.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.RalriVia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.RalriVia.AudioCacheLoader.broadcast.ERROR";
        }
        // Cancellation overrides every result, even a completed read, and then nothing is
        // registered.
        if (cancelled) {
            action = "com.RalriVia.AudioCacheLoader.broadcast.CANCELLED";
        } else if (action.equals("com.RalriVia.AudioCacheLoader.broadcast.LOADED")) {
            AudioCacheService.registerMap(fileName, map);
        }
        // The reply carries the request's extras, so listeners get FILENAME back.
        send(reply(intent, action));
    }
}
