package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * registered map if AudioCacheService holds one, else in the file's contents) and saves that file.
 * Answers SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra means the reply carries KEY and PATH as well as the file
        // name.
        reply.putExtras(intent);
        try {
            // The map AudioCacheService holds takes precedence over the file. A missing file
            // starts an empty map; any other read failure gets ERROR.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path element is stored, e.g. "/x/cache/abc.mp3" gives "abc.mp3",
            // because CacheItem.filePath is a name inside the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            // Reached only when write() succeeded. Any earlier exception leaves the ERROR action.
            reply.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            // the ERROR reply goes out
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
