/*
 * write() turns a map into UTF-8 JSON text and replaces the private file of that name with it;
 * AudioCacheUpdater reuses it. onHandleIntent() looks up the registered map on the IntentService
 * worker thread, writes it and broadcasts the result locally. The notification posted in
 * onCreate() keeps the service in the foreground while the queued requests run.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened; openFileOutput with MODE_PRIVATE truncates
        // the file, so a toJson() failure here leaves the old contents intact.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Running in onCreate(), this happens once per service instance, before the first intent
        // is handled, and uses notification id audio_cache_notification on the "audio_cache"
        // channel.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Null when AudioCacheService holds no map under this name; nothing is written then.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The reply starts as ERROR and only a successful write switches it to SAVED, so a missing
        // map and a failed write both answer ERROR.
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied back here, while the loader and the updater copy every extra of
        // the request.
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        if (map != null) {
            try {
                AudioCacheSaver.write(this, fileName, map);
                reply.setAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | JSONException e) {
                // the ERROR reply goes out
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
