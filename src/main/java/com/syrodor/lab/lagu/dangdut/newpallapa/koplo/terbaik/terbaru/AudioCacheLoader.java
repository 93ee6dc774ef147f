/*
 * Two steps form a load: read() streams the whole private file into memory, decodes it as UTF-8
 * JSON and builds an AudioCacheMap through AudioCacheMap.fromJson(); onHandleIntent() then hands
 * the result to AudioCacheService and broadcasts the outcome locally. IntentService delivers the
 * requests one at a time on its worker thread, so onHandleIntent() may block on file access.
 * AudioCacheUpdater also calls read(), when no map is registered for its file.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, each with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The file is read to its end before parsing, because a JSONObject needs the complete text; an
     * empty file gives an empty string, which the JSONObject constructor rejects with a
     * JSONException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, count);
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to its request, FILENAME
        // included.
        reply.putExtras(intent);
        try {
            // The FileNotFoundException catch must stay ahead of the IOException one, because it
            // is a subclass; swapping them would turn a missing file into ERROR.
            AudioCacheService.putCacheMap(fileName, AudioCacheLoader.read(this, fileName));
            reply.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            reply.setAction(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException e) {
            reply.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        // After any of the three caught outcomes, exactly one reply is broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
