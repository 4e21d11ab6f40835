package com.RalriVia;

import static com.RalriVia.CacheItem.CacheStatus.DOWNLOADED;
import static com.RalriVia.CacheItem.CacheStatus.ERROR;
import static com.RalriVia.CacheItem.CacheStatus.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name.
     */
    private static final String P = "com.RalriVia.";
    private final List<Intent> got = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private Intent next;
    private Notification progressNote;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers null for a and b, so no map a previous test registered is found.
        AudioCacheService.registerMap("a", null);
        AudioCacheService.registerMap("b", null);
        // AsyncTasks run at once on the calling thread, so a delete is done before the test
        // checks.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Only these service broadcasts and the downloader's PROGRESS are recorded; the
        // downloader's own DOWNLOADED is not.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Taken while the download runs, since the notification can change once it
                    // ends.
                    progressNote = shadowOf(nm).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        // Port 0 lets the system pick a free port; base uses the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending .html get text/html, anything else audio/mpeg, so a test can make the
            // download be rejected.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // 8 bytes, the value the progress notification's maximum is checked against.
            byte[] body = (html ? "<html></html>" : "ID3audio").getBytes();
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The length is sent, so the downloader sees 8, not -1, as the total.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService service() {
        // Only created; tests call onStartCommand themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private Intent action(String action, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // Extras come as name, value pairs; an odd count throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Takes the next started service of class c (its intent in next) and creates it, as Android would. */
    private <T extends Service> T worker(Class<T> c) {
        do {
            next = shadowOf(app).getNextStartedService();
        } while (!next.getComponent().getClassName().equals(c.getName()));
        return Robolectric.buildService(c, next).create().get();
    }

    private void idle() {
        // Runs work posted to the main thread, such as broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest matching broadcast, or null when none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private String extra(String action, String name) {
        return last(action).getStringExtra(P + "extra." + name);
    }

    private File cachedFile(AudioCacheService s, String uri) throws Exception {
        s.setItemFlag(uri, true);
        File file = new File(s.getFilePath(uri));
        file.getParentFile().mkdirs();
        // Fails when the file already exists.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void apiThroughBinderAnswersFromMap() {
        AudioCacheService s = service();
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) s.onBind(new Intent())).getService();
        String u = base + "x.mp3";
        api.setItemStatus(u, ERROR);
        api.setItemStatusWithPriority(u, 3, QUEUED);
        api.setItemPriority(u, 5);
        api.setItemFlag(u, true);
        idle();
        // One STATUS_CHANGE per call: status, status with priority, priority and flag make 4.
        assertEquals(4, got.size());
        assertEquals(u, extra("STATUS_CHANGE", "FILE"));
        // The last change, the flag, reports the status set before it.
        assertEquals("QUEUED", extra("STATUS_CHANGE", "STATUS"));
        assertEquals(QUEUED, api.getItem(u).status);
        assertEquals(5, api.getItem(u).priority);
        assertTrue(api.hasItem(u) && api.isCached(u));
        // Reading an unknown URI does not store it.
        assertFalse(api.hasItem(base + "y") || api.isCached(base + "y"));
        assertEquals(new File(api.getCacheDirectory(), api.getFileName(u)).getPath(), api.getFilePath(u));
    }

    @Test
    public void downloadFetchesIntoCacheFolder() throws Exception {
        AudioCacheService s = service();
        String u = base + "a.mp3";
        s.onStartCommand(action("DOWNLOAD", "FROM_URI", u), 0, 1);
        // Runs the download on the test thread.
        worker(FileDownloader.class).onHandleIntent(next);
        idle();
        assertEquals(u, extra("DOWNLOADED", "FROM_URI"));
        assertEquals(DOWNLOADED, s.getItem(u).status);
        assertTrue(s.isCached(u));
        assertEquals("ID3audio", new String(Files.readAllBytes(new File(s.getFilePath(u)).toPath())));
        assertEquals(8, progressNote.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A cached URI is accepted but not fetched again.
        assertTrue(s.enqueue(u));
        idle();
        assertEquals(s.getFilePath(u), extra("ALREADY_IN_CACHE", "TO_PATH"));

        String h = base + "page.html";
        assertTrue(s.enqueue(h));
        worker(FileDownloader.class).onHandleIntent(next);
        idle();
        assertEquals(ERROR, s.getItem(h).status);
        // The rejected download leaves neither the flag nor a file.
        assertFalse(s.isCached(h) || new File(s.getFilePath(h)).exists());
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertEquals(h, extra("ERROR", "FILE"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService s = service();
        String u = base + "d.mp3";
        File file = cachedFile(s, u);
        s.onStartCommand(action("DELETE", "FROM_URI", u), 0, 1);
        idle();
        // Both the file and the flag are gone.
        assertFalse(file.exists() || s.isCached(u));
        assertEquals(file.getPath(), extra("DELETED", "TO_PATH"));
    }

    @Test
    public void saveThenLoadInNewService() {
        AudioCacheService s = service();
        s.switchToFile("a", false);
        worker(AudioCacheLoader.class).onHandleIntent(next);
        idle();
        assertEquals("", extra("ERROR", "FILE"));
        String u = base + "s.mp3";
        s.setItemStatus(u, DOWNLOADED);
        s.onStartCommand(action("SAVE_CACHE"), 0, 1);
        worker(AudioCacheSaver.class).onHandleIntent(next);
        idle();
        assertEquals("a", extra("SAVED", "FILENAME"));
        // With no change since the save, no saver is started.
        s.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        s.onDestroy();

        AudioCacheService.registerMap("a", null);
        // A new service with no map registered for a has to read the file back.
        AudioCacheService s2 = service();
        s2.onStartCommand(action("LOAD_CACHE", "FILENAME", "a"), 0, 1);
        worker(AudioCacheLoader.class).onHandleIntent(next);
        idle();
        s2.switchToFile("a", false);
        assertEquals(DOWNLOADED, s2.getItem(u).status);
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileIntoCurrentMap() throws Exception {
        AudioCacheService s = service();
        s.switchToFile("a", false);
        String x = base + "x";
        String y = base + "y";
        s.setItemStatus(y, QUEUED);
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setItemFlag(x, true);
        try (OutputStream out = app.openFileOutput("b", 0)) {
            other.write(out);
        }
        // MERGE_AND_DELETE folds b into the current map a, deletes file b and records it as not
        // found.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "b").putExtra(P + "extra.MERGE_AND_DELETE", true));
        shadowOf(app).getNextStartedService(); // the load of "a"
        worker(AudioCacheLoader.class).onHandleIntent(next);
        idle();
        assertEquals("b", extra("LOADED", "FILENAME"));
        assertTrue(s.isCached(x) && s.hasItem(y));
        // The merged entry is in the map registered for a.
        assertTrue(AudioCacheService.findMap("a").isCached(x));
        assertFalse(app.getFileStreamPath("b").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_b", false));
    }

    @Test
    public void downloadFinishingAfterSwitchIsWrittenToItsOwnFile() throws Exception {
        AudioCacheService s = service();
        s.switchToFile("a", false);
        String u = base + "u.mp3";
        assertTrue(s.enqueue(u));
        // Switching while the download is queued; its result still goes to file a through the
        // updater.
        s.switchToFile("b", false);
        worker(FileDownloader.class).onHandleIntent(next);
        idle();
        worker(AudioCacheUpdater.class).onHandleIntent(next);
        idle();
        assertEquals(u, extra("DOWNLOADED", "FROM_URI"));
        // The current map, b, never gets u.
        assertFalse(s.hasItem(u));
        AudioCacheMap a = new AudioCacheMap(9, null);
        try (InputStream in = app.openFileInput("a")) {
            a.read(in);
        }
        assertTrue(a.isCached(u));
        assertEquals(DOWNLOADED, a.getItem(u).status);
    }

    @Test
    public void pastCapacityLowestPriorityOldestEntryIsDropped() throws Exception {
        AudioCacheService s = service();
        // Capacity 2, wired to the service's listeners, so a drop reaches the service and is
        // broadcast as DELETED.
        s.cacheMap = new AudioCacheMap(2, s.mapListener);
        s.cacheMap.statusListener = s.mapCallback;
        String older = base + "older";
        String low = base + "low";
        File kept = cachedFile(s, older);
        // older gets priority 1 and low keeps 0, so low goes when a third entry arrives.
        s.setItemPriority(older, 1);
        File dropped = cachedFile(s, low);
        // The third entry makes trim drop low and its file.
        s.setItemStatus(base + "new", QUEUED);
        idle();
        assertTrue(kept.exists() && s.hasItem(older));
        assertFalse(dropped.exists() || s.hasItem(low));
        assertEquals(low, extra("DELETED", "FROM_URI"));
    }
}
