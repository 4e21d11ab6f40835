/*
 * Runs as an Android service that keeps one active AudioCacheMap, named by currentFileName, and
 * starts separate worker services to download, load, save and update cache files. It talks to
 * those workers through local broadcasts and relays their results to its own listeners. A download
 * marks the item QUEUED, raises a foreground notification, bumps activeDownloads, starts
 * FileDownloader and records the URI in pendingDownloads. Each completion, cancel or error lowers
 * the count, and at zero the service saves if lastChangeTime is newer than lastSaveTime and then
 * leaves the foreground. Maps are also kept in a static registry by file name, so loaders, savers
 * and later instances can find the same map object.
 */
package com.RalriVia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the active map through the AudioCacheApi methods below, which delegate to cacheMap
 * after a null check, because onDestroy sets cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles AudioCacheLoader results. Most branches act only when the file name matches what
     * this service is tracking, so results for loads it no longer waits for are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            // A LOADED result has two modes. In merge mode, the registered map for fileName
            // absorbs the current map, becomes current, and its own file, registry entry and name
            // are then discarded. Otherwise the result only counts if it is for the current file.
            if ("com.RalriVia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeDeleted = false;
                    boolean merge = intent.getBooleanExtra("com.RalriVia.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merging a file into itself is skipped here, because the steps below
                        // would otherwise delete the current file and drop its registry entry.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap m = findMap(fileName);
                            if (m != null) {
                                // The adopted map gets this service's listeners, so its deletions
                                // and status changes turn into this service's broadcasts and
                                // change times.
                                m.deleteListener = mapListener;
                                m.statusListener = mapCallback;
                                // The map is compared by identity so that a map is never attached
                                // to itself. When no map was current yet, the loaded map is
                                // adopted as it is.
                                if (m != cacheMap && cacheMap != null) {
                                    m.attachMap(cacheMap);
                                }
                                cacheMap = m;
                                // The merged map is registered under currentFileName, not
                                // fileName, so later lookups by the current name find it. The
                                // entry for fileName is removed a few lines below.
                                registerMap(currentFileName, cacheMap);
                                File oldFile = getFileStreamPath(fileName);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // The old file is deleted on a background task. The callback
                                    // ignores the outcome, so a failed delete produces no
                                    // broadcast.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(oldPath);
                                }
                                // Sets the "notfound_" preference flag for the merged file name.
                                // It is set whether or not a file was on disk to delete.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                mergeDeleted = true;
                            }
                        }
                        // Bumping lastChangeTime makes isChangedSinceSave true, so the next
                        // saveIfChanged writes out the merged map.
                        if (mergeDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // loadingFileName is cleared only after switchToFile returns. If no map
                        // was registered under this name, the startLoader call inside switchToFile
                        // sees the same loadingFileName and returns early instead of starting the
                        // same load again.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.RalriVia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.RalriVia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.RalriVia.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.RalriVia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.RalriVia.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file whose map is in cacheMap. It stays "" until switchToFile runs, and
     * the receivers and saveIfChanged compare against it.
     */
    String currentFileName = "";
    /**
     * Set on each status change and on each load or merge. isChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved, not when a save starts.
     */
    private long lastSaveTime;
    /**
     * Name of the load now running, or "". startLoader uses it to refuse duplicates, and the
     * loader receiver uses it to filter results. onCreate sets it to "".
     */
    private String loadingFileName;
    /**
     * Name of the save now running, or "". startSaver refuses a second save of the same name, and
     * each saver outcome clears it.
     */
    private String savingFileName;
    /**
     * A load to start once the current save finishes. Each saver outcome starts it and then resets
     * it to "".
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads this service tracks. It is created lazily and set back to null whenever
     * it becomes empty, so isPending must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground starts not yet matched by a finish, cancel or error. It is clamped at
     * zero, and reaching zero triggers the save and the stopForeground call.
     */
    private int activeDownloads;

    public AudioCacheService() {
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Registry shared by all instances and keyed by cache file name. It is built lazily as a
     * ConcurrentHashMap, which rejects null values, so registerMap removes the entry instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Each call adds one to activeDownloads. Every call reuses the same notification id, so
     * repeated downloads update a single foreground notification instead of stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap findMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, because putting null into a
     * ConcurrentHashMap would throw.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
     * preferences. apply() commits in the background, so a read right after may still see the old
     * value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    String key = "notfound_" + fileName;
                    e.putBoolean(key, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a save of this name already running. The map
     * is registered under the name before the saver starts, because the intent carries only the
     * file name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, cacheMap);
        intent.putExtra("com.RalriVia.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Started as a foreground service, so it can run when the app is in the background on
        // newer platform versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Strictly greater: when the change and save times are equal, the map counts as saved.
     */
    private boolean isChangedSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Saves under currentFileName. If no file is current, the name is "" and startSaver returns
     * without saving.
     */
    private void saveIfChanged() {
        if (!isChangedSinceSave()) {
            return;
        }
        startSaver(currentFileName, this.cacheMap);
    }

    /**
     * Writes the current map under the given name and registers it there. Naming another file here
     * therefore points that registry entry at the current map.
     */
    final void save(String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.FROM_URI", fromUri);
        intent.putExtra("com.RalriVia.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused. The download start notification and each progress update change this
     * same builder, so values that are not overwritten, such as the last progress, carry over into
     * later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so the DOWNLOADING broadcast can re-add a URI that download
     * already added.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Turns the map's per-item delete results into DELETED or ERROR broadcasts.
     */
    AudioCacheMap.ItemDeleteListener mapListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public void onItemDeleted(String fromUri, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change stamps lastChangeTime, so a later saveIfChanged will save. It then
     * broadcasts the status by enum name and forwards it to the optional listener.
     */
    AudioCacheApi.StatusListener mapCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.RalriVia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.RalriVia.extra.STATUS", status.name());
            intent.putExtra("com.RalriVia.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Created at construction. onCreate replaces it only if it is null or AudioCacheMap.EMPTY, and
     * then attaches mapCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);
    @Override
    public final void setItemPriority(String fromUri, int priority) {
        if (cacheMap != null) {
            cacheMap.setItemPriority(fromUri, priority);
        }
    }

    @Override
    public final void setItemStatusWithPriority(String fromUri, int priority, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusWithPriority(fromUri, priority, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.FROM_URI", fromUri);
        intent.putExtra("com.RalriVia.extra.TO_PATH", localPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, it creates an empty one, registers it and starts the loader for the
     * name. With a registered map, it adopts it, rewires its listeners and, when asked, attaches
     * the previous map. currentFileName changes in both cases.
     */
    final void switchToFile(String fileName, boolean addToCurrent) {
        AudioCacheMap m = findMap(fileName);
        if (m == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.statusListener = mapCallback;
            registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            m.deleteListener = mapListener;
            m.statusListener = mapCallback;
            if (addToCurrent && cacheMap != null && m != cacheMap) {
                m.attachMap(cacheMap);
            }
            cacheMap = m;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true if the URI is already pending, is cached with its file still on disk, or a
     * download was started. Returns false for an empty URI, a missing map or no network. The
     * pending check comes first, so repeated requests do not start duplicate downloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean startPlayback, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // The cached shortcut needs the file to exist on disk. If the map says cached but the file
        // is gone, the code falls through and downloads it again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                notifyAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // Setting QUEUED goes through mapCallback, which broadcasts it and stamps lastChangeTime
        // before the download starts.
        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // The result of mkdirs is ignored. It only makes sure the target directory exists before
        // the downloader writes into it.
        new File(cacheMap.getDirectory()).mkdirs();
        String timestamp = cacheMap.createTimestamp(fromUri);
        cacheMap.setTimestamp(fromUri, timestamp);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.RalriVia.extra.FROM_URI", fromUri);
        intent.putExtra("com.RalriVia.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.RalriVia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.RalriVia.extra.AUTOPLAY", startPlayback);
        // The downloader's broadcasts carry this name back, so FileDownloaderReceiver can tell
        // whether a result belongs to the map that is current when it arrives.
        intent.putExtra("com.RalriVia.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.RalriVia.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.RalriVia.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.RalriVia.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.RalriVia.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // The foreground notification and the counter increment come before the worker starts, and
        // the URI is marked pending only after startService.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        startForegroundNotification(notification);
        startService(intent);
        addPending(fromUri);
        return true;
    }

    @Override
    public final boolean enqueue(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns false for a missing map, an empty URI, no network or an uncached item. It returns
     * true for a cached item even when its path is empty and nothing is done.
     */
    @Override
    public final boolean deleteCached(String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File path = new File(filePath);
                if (path.exists()) {
                    // On success the callback clears the item flag, resets the status to READY and
                    // broadcasts DELETED. On failure it broadcasts an error naming the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // When the file is already gone, the flag and status are reset at once, with
                    // no DELETED broadcast.
                    cacheMap.setItemFlag(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, this returns CacheItem.empty() instead of null.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(fromUri);
        }
        return result;
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromUri, flag);
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Tells listeners which cache file finished loading or merging.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.FROM_URI", fromUri);
        intent.putExtra("com.RalriVia.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and a load already running for the same name. Starting a queued name
     * directly also takes it off the queue.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.RalriVia.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.RalriVia.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used where no URI or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.RalriVia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RalriVia.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // For FileDownloader

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * matchesCurrent is false for a null name. Each branch otherwise also accepts URIs that
         * the current map already holds, so results tagged with an older file name still update
         * items the current map has.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.RalriVia.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.RalriVia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Re-adding the URI covers downloads this service did not start itself. The
                    // status change also stamps lastChangeTime through mapCallback.
                    if (matchesCurrent || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.RalriVia.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.RalriVia.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.RalriVia.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.RalriVia.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.RalriVia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.RalriVia.extra.TO_PATH");
                        // The flag is set before the status changes to DOWNLOADED. If the
                        // PendingIntent was cancelled, autoplay is skipped and the cancellation is
                        // ignored.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.RalriVia.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.RalriVia.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is decided before the URI is removed from the pending set below,
                        // because isPending would always be false afterwards.
                        boolean remove = false;
                        if (matchesCurrent || isPending(fromUri)) {
                            remove = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // When the count reaches zero, the map is saved first if it changed, then
                        // stopForeground(true) removes the notification.
                        if (remove) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file, one with a non-empty name other than
                    // currentFileName, is passed to AudioCacheUpdater. It gets all original extras
                    // plus KEY and PATH, so that file's stored map can be updated. This runs
                    // whether or not the branch above matched.
                    if (fileName == null || !fileName.equals(currentFileName)) {
                        String path = intent.getStringExtra("com.RalriVia.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updaterIntent = new Intent("com.RalriVia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.RalriVia.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updaterIntent.putExtra("com.RalriVia.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.RalriVia.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.RalriVia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.RalriVia.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.RalriVia.extra.TOTAL_BYTES", 0L);

                        String path = intent.getStringExtra("com.RalriVia.extra.TO_PATH");
                        // The notification shows only the last path segment. For example,
                        // "/x/y/song.mp3" becomes "song.mp3", and a path with no '/' or '\\' is
                        // shown whole.
                        String name = "";
                        if (path != null) {
                            name = path;
                            int slash = name.lastIndexOf('/');
                            if (slash < 0) {
                                slash = name.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = name.substring(slash + 1);
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // The byte counts are narrowed to int for setProgress, and missing extras
                        // give 0 of 0.
                        Notification notification = builder.setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as the foreground notification, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.RalriVia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.hasItem(fromUri)) {
                        // The status is always set to CANCELLED, but the counter only drops for
                        // downloads tracked here or tagged with the current file, which keeps
                        // untracked results from unbalancing activeDownloads.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (matchesCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.RalriVia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.hasItem(fromUri)) {
                        // A non-empty message from the downloader is passed on with the URI.
                        // Otherwise a generic error with no file is sent.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.RalriVia.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (matchesCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // For AudioCacheSaver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results for the save in progress. All three outcomes clear
         * savingFileName and then start any queued load, and only SAVED advances lastSaveTime.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.RalriVia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.RalriVia.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.RalriVia.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.RalriVia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.RalriVia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // For AudioCacheUpdater

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater results, keyed by the KEY extra. SAVED always broadcasts
         * DOWNLOADED, and every branch lowers the download count only when the URI is pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;

            if ("com.RalriVia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.RalriVia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.RalriVia.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.RalriVia.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Autoplay is carried through the updater because the intent sent to it
                        // copies the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.RalriVia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.RalriVia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.RalriVia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.RalriVia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.RalriVia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fileUri) {
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    // Binding Service interface

    //
    // Return a local binder for this service.
    //
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * The notification channel must exist on Android O and later before the foreground
     * notification posts. Its id "audio_cache" matches the builder. Each receiver is registered
     * only if not already set, and loadingFileName and savingFileName start as "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(
            "audio_cache",
            this.getString(R.string.audio_manager_notification_channel),
            importance);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map, then sets the status callback, which the field
        // initializer does not attach.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        this.cacheMap.statusListener = mapCallback;

        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.RalriVia.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.RalriVia.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.RalriVia.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.RalriVia.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.RalriVia.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadedFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.RalriVia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.RalriVia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.RalriVia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.RalriVia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.RalriVia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.RalriVia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.RalriVia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.RalriVia.AudioCacheUpdater.broadcast.SAVED");
            downloadedFilter.addAction("com.RalriVia.AudioCacheUpdater.broadcast.CANCELLED");
            downloadedFilter.addAction("com.RalriVia.AudioCacheUpdater.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(this.updaterReceiver, downloadedFilter);
        }
    }

    /**
     * Receivers are unregistered first so no worker results arrive during teardown. saveIfChanged
     * runs before cacheMap is set to null, because startSaver needs the map.
     */
    @Override
    public void onDestroy() {
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        // The listeners are detached because the map may stay reachable in the static registry and
        // should no longer call into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches by action and always returns START_NOT_STICKY. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFileName when no name is given. With ONLY_IF_CHANGED, a save is skipped when
     * nothing changed since the last one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName = "";

        if (action.equals("com.RalriVia.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.RalriVia.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.RalriVia.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (!isChangedSinceSave()) {
                    return Service.START_NOT_STICKY;
                }
            }
            // If neither the extra nor currentFileName gives a name, the name is null or "" and
            // startSaver returns without saving.
            this.save(fileName);
        } else if (action.equals("com.RalriVia.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.RalriVia.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            this.startLoader(fileName);
        } else if (action.equals("com.RalriVia.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.RalriVia.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.RalriVia.extra.OVERWRITE", false);
            boolean startPlayback = intent.getBooleanExtra("com.RalriVia.extra.AUTOPLAY", false);
            // DOWNLOAD passes its extras straight to download, so the same return rules apply, but
            // the result is dropped here.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.RalriVia.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, startPlayback, pendingIntent);
        } else if (action.equals("com.RalriVia.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
            this.deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }
}
