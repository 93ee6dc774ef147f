/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the item, asset folder and sound type from extras keyed by PREFIX, fills the MediaStore columns,
 * opens the source with openTrack and writes the bytes with copy. On Android Q and later the
 * MediaStore row is made first and the bytes go through its output stream; before Q the file is
 * written to disk first and then registered by its path with insert. Any IOException along the way
 * becomes the ERROR broadcast carrying its message instead of the success broadcast.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers the copy in
 * MediaStore and makes it the default sound of that type (RingtoneManager.TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2, TYPE_ALARM 4). Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Callers must supply AUDIO_ITEM; a missing RINGTONE_TYPE defaults to a ringtone, and the
        // folder extra may be absent.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        // Any type other than notification or alarm lands in the Ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }

        try {
            // The copy keeps the last path segment of the source as its name, e.g.
            // "music/tone.ogg" gives "tone.ogg", and that name also supplies the extension for the
            // MIME lookup.
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // getMimeTypeFromExtension returns null for an unknown or absent extension, and the
            // column is then stored as null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri;
            InputStream in = openTrack(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore makes the file in the public folder and the copy
                    // is written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // The row exists before any bytes are written; if MediaStore refuses it,
                    // insert throws and nothing is copied.
                    uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is not checked; if the folder cannot be made, the
                    // FileOutputStream below throws an IOException that becomes the ERROR
                    // broadcast.
                    dir.mkdirs();
                    // A file of the same name already in the folder is overwritten, since
                    // FileOutputStream truncates it.
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // Before Q the row is tied to the written file through DATA, and the table URI
                    // is chosen from the file's path.
                    uri = insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // The source is closed here while copy closes the output itself, so both streams
                // are released even when a write fails.
                in.close();
            }

            // uri cannot be null here, because insert throws rather than return null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
            // Intent categories must all appear in a receiver's filter, so listeners have to
            // register with the DEFAULT category to match.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException e) {
            Intent broadcast = new Intent(PREFIX + "ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The message can be null for an exception built without one.
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    // Bundled tracks come from the playlist's asset folder; other items name a local file.
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is the item's url under the folder when one is given, e.g. folder
            // "tracks" and url "a.ogg" open "tracks/a.ogg"; a null or empty folder opens the url
            // from the asset root.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
        }
        return new FileInputStream(item.url);
    }

    private Uri insert(Uri table, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(table, values);
        // ContentResolver.insert returns null when the provider does not create the row; turning
        // that into an IOException lets onHandleIntent report it as ERROR.
        if (uri == null) {
            throw new IOException("MediaStore refused " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Only the output is closed here, on success or failure; the input stays open for the
            // caller to close.
            out.close();
        }
    }
}
