/*
 * Requests pass from onStartCommand, which sees each intent as it arrives, to onHandleIntent,
 * which runs them in order on the single worker thread. The static cancelled set is how the two
 * sides communicate. A download is checked against that set before it starts and after every read.
 * Once past the early checks, it broadcasts DOWNLOADING, then PROGRESS at intervals, then
 * DOWNLOADED, CANCELLED or ERROR. The target file is deleted on a mid-transfer cancel or on any
 * IOException.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread, and reports by local
 * broadcast. Every broadcast carries the request's extras. A CANCEL is noted at once, so the
 * download of that URI stops, or is skipped if still queued; handling the CANCEL itself in turn
 * forgets it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";
    /**
     * Static and concurrent because onStartCommand adds on the main thread while the worker
     * removes. One entry is used up by the first remove, so a single CANCEL stops only one request
     * for that URI.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL is recorded here, on arrival, because the worker may be busy with the very
        // download being cancelled and would reach the queued CANCEL only after that download
        // ends.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
            FileDownloader.cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // The CANCEL reaches the worker after every request queued before it, so clearing the key
        // here keeps it from cancelling a later request for the same URI.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            FileDownloader.cancelled.remove(key);
            return;
        }
        // A request whose URI was cancelled while it waited is dropped before any network access
        // or file is touched.
        if (FileDownloader.cancelled.remove(key)) {
            this.broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // With OVERWRITE unset, an existing target is kept and reported as an ERROR before any
        // network traffic.
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && file.exists()) {
            this.broadcastError(intent, file + " exists");
            return;
        }
        this.broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any non-2xx answer, 3xx included, ends the request as an ERROR before the target
            // file is opened.
            if (code < 200 || code > 299) {
                this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html"
            String type = connection.getContentType();
            if (type != null) {
                // List entries are compared exactly, so they must be lower case and carry no
                // parameters.
                type = type.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    this.broadcastError(intent, "Unacceptable content type " + type);
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            boolean stopped = false;
            // Opening the output truncates an existing file, which only happens when OVERWRITE
            // allowed it above.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read, so a cancel takes effect within one read, and the
                    // chunk just read is not written.
                    if (FileDownloader.cancelled.remove(key)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // progress goes out at most twice a second
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After a report
                    // at time t, the next goes out with the first chunk read at t+500 ms or later.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        this.broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (stopped) {
                // The partial file is removed before CANCELLED is sent, so a listener reacting to
                // it finds no file at TO_PATH.
                file.delete();
                this.broadcast(intent, "CANCELLED");
            } else
                this.broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // This is also reached when connecting or reading the response code fails, before the
            // output is opened. The delete then removes whatever already stood at TO_PATH.
            file.delete();
            this.broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The action is the name appended to the broadcast prefix, e.g. "DOWNLOADED". A receiver's
     * filter must include CATEGORY_DEFAULT to match.
     */
    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE holds the existing-file note, the HTTP status line, the content-type rejection
     * or the IOException's text.
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(intent);
    }
}
