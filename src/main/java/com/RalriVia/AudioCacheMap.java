package com.RalriVia;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache state of up to capacity URIs, oldest first, and the JSON file format the loader,
 * saver and updater share. Past the capacity the lowest-priority, oldest entry is dropped and its
 * cached file deleted. Methods are synchronized because the workers use registered maps off the
 * main thread.
 */
public class AudioCacheMap {

    public interface ItemDeleteListener {
        void onItemDeleted(String fromUri, String path, boolean ok);
    }

    /**
     * Stands for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public ItemDeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Enforced only when item() adds a URI; read and attachMap never trim and can go past it.
     */
    private final int capacity;
    /**
     * Insertion order is age order; replacing an existing key keeps its place, and trim breaks
     * ties by it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, ItemDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Like the other setters, this creates the entry when absent, which can drop another, then
     * tells statusListener.
     */
    public synchronized void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        item(fromUri).status = status;
        changed(fromUri);
    }

    public synchronized void setItemPriority(String fromUri, int priority) {
        item(fromUri).priority = priority;
        changed(fromUri);
    }

    public synchronized void setItemStatusWithPriority(String fromUri, int priority, CacheItem.CacheStatus status) {
        CacheItem item = item(fromUri);
        item.priority = priority;
        item.status = status;
        changed(fromUri);
    }

    public synchronized void setItemFlag(String fromUri, boolean flag) {
        item(fromUri).cached = flag;
        changed(fromUri);
    }

    /**
     * Unlike the other setters, this does not notify statusListener.
     */
    public synchronized void setTimestamp(String fromUri, String timestamp) {
        item(fromUri).timestamp = timestamp;
    }

    /**
     * Milliseconds since the epoch as decimal text; fromUri has no effect on it.
     */
    public String createTimestamp(String fromUri) {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Never null: an unknown URI gets a fresh default item that is not stored.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * An unknown URI gets the name it will get when added, so its path is the same before and
     * after.
     */
    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : nameFor(fromUri);
    }

    public String getFilePath(String fromUri) {
        return new File(getDirectory(), getFileName(fromUri)).getAbsolutePath();
    }

    /**
     * The public Music folder's AudioCache subfolder, the same for every map.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /**
     * Adds the other map's entries; an entry of the other map replaces one for the same URI.
     */
    public synchronized void attachMap(AudioCacheMap other) {
        // Locks this map first, then other.
        synchronized (other) {
            // Entries are shared, not copied: a later change to one through either map shows in
            // both.
            items.putAll(other.items);
        }
    }

    /**
     * Adds to the current entries; a URI already present is replaced but keeps its place. On a
     * missing key, entries read before it stay.
     */
    public synchronized void read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // Decoded as UTF-8, the encoding write uses.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.priority = o.getInt("priority");
            item.cached = o.getBoolean("cached");
            item.timestamp = o.getString("timestamp");
            item.fileName = o.getString("file");
            items.put(o.getString("uri"), item);
        }
    }

    /**
     * One JSON array of objects with uri, status (enum name), priority, cached, timestamp and
     * file, oldest first; read needs every key.
     */
    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("status", item.status.name())
                    .put("priority", item.priority).put("cached", item.cached)
                    .put("timestamp", item.timestamp).put("file", item.fileName));
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Name-based UUID of the URI's UTF-8 bytes: the same URI always gets the same name, with no
     * extension.
     */
    private static String nameFor(String fromUri) {
        return UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Returns the URI's item, creating it when absent; a new item may push another one out.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = nameFor(fromUri);
            items.put(fromUri, item);
            // Trim after the put and exclude the new URI, so the item returned is never the one
            // dropped.
            trim(fromUri);
        }
        return item;
    }

    /**
     * Drops entries until the size fits. The victim is the oldest entry of the lowest priority,
     * never keep. E.g. capacity 3 with a:1, b:0, c:0, keep drops b.
     */
    private void trim(String keep) {
        while (items.size() > capacity) {
            String victim = null;
            // Set from the first candidate, so its starting value never decides the victim.
            int lowest = 0;
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (!e.getKey().equals(keep) && (victim == null || e.getValue().priority < lowest)) {
                    victim = e.getKey();
                    lowest = e.getValue().priority;
                }
            }
            // Only keep is left; with capacity zero the map stays one over.
            if (victim == null) {
                return;
            }
            CacheItem item = items.remove(victim);
            // Only an entry whose flag says a file holds its download gets that file deleted; the
            // listener hears of no other drop.
            if (item.cached) {
                File file = new File(getDirectory(), item.fileName);
                // A file already gone counts as deleted.
                boolean ok = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onItemDeleted(victim, file.getAbsolutePath(), ok);
                }
            }
        }
    }

    /**
     * Called only after item() has created the entry, so items.get is not null here.
     */
    private void changed(String fromUri) {
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, items.get(fromUri).status);
        }
    }
}
