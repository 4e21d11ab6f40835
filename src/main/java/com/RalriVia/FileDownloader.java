package com.RalriVia;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH. A failed request or a response of an unacceptable
 * MIME type is an ERROR and leaves no file at TO_PATH.
 */
public class FileDownloader extends CacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.RalriVia.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.RalriVia.extra.TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.RalriVia.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so it comes even when the request then fails.
        send(reply(intent, "com.RalriVia.FileDownloader.broadcast.DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.RalriVia.extra.ACCEPT_HEADER"));
            try {
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 is an error, e.g. 404 / 100 = 4.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + ": " + fromUri);
                }
                String type = connection.getContentType();
                // A missing Content-Type or no list lets any body through.
                if (type != null && unacceptable != null) {
                    for (String t : unacceptable) {
                        // Prefix match: an entry text/html also rejects "text/html;
                        // charset=utf-8".
                        if (type.startsWith(t)) {
                            throw new IOException("Unacceptable type " + type + ": " + fromUri);
                        }
                    }
                }
                // -1 when the server sends no length; passed on unchanged in TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    // Checked before each read, so a stop ends the copy after at most one more
                    // buffer.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // One PROGRESS per buffer with the running total, e.g. an 8-byte body
                        // gives a single PROGRESS of 8 of 8.
                        Intent progress = reply(intent, "com.RalriVia.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.RalriVia.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.RalriVia.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes any partial file; try-with-resources has already closed it.
            file.delete();
            Intent error = reply(intent, "com.RalriVia.FileDownloader.broadcast.ERROR");
            error.putExtra("com.RalriVia.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
            return;
        }
        // A stopped copy leaves a partial file, removed here.
        if (cancelled) {
            file.delete();
            send(reply(intent, "com.RalriVia.FileDownloader.broadcast.CANCELLED"));
        } else {
            send(reply(intent, "com.RalriVia.FileDownloader.broadcast.DOWNLOADED"));
        }
    }
}
