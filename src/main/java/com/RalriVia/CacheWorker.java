package com.RalriVia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the loader, saver, downloader and updater services. Each result goes back as a local
 * broadcast that carries the request's extras, and a worker stopped before its work ends reports
 * it as cancelled.
 */
abstract class CacheWorker extends IntentService {
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    volatile boolean cancelled;

    CacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Workers started with startForegroundService call this from onCreate.
     */
    final void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    final Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so replies identify their request; extras put after this
        // replace same-named ones.
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent intent) {
        // A local broadcast: only receivers in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
