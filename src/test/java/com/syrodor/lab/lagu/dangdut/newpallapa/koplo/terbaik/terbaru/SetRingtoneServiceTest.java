/*
 * Runs SetRingtoneService under Robolectric and checks what it leaves behind: the default tone URI
 * that RingtoneManager reports, the MediaStore row and bytes written for the track, and the local
 * broadcasts it sends. setUp records every RINGTONE_SET or ERROR intent in order. setRingtone runs
 * the service on the test thread and then drains the main looper, so every assertion comes after
 * delivery.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; each name used here is P plus a
     * suffix, for example P + "ERROR".
     */
    private static final String P = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.";
    /**
     * Passed as the AUDIO_FOLDER extra; the first test reads FOLDER/tone_440.ogg from the assets
     * to compare with what was written.
     */
    private static final String FOLDER = "Audio414906/playlist_849782_671315_414906";

    private Application app;
    /**
     * Broadcasts in delivery order, so index 0 is the first one the service sent.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter.match fails when an intent carries a category the filter lacks, so this
        // admits intents tagged DEFAULT; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // Starts the service with the extras the screens put in startSetRingtoneService().
    private void setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // create() attaches the service, and onHandleIntent then runs here synchronously, without
        // onStartCommand or a worker thread, so the work is done before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The broadcast manager posts deliveries to the main looper; without idling it, received
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        // MediaStore's first row; its file is caught in memory, as closing Robolectric's
        // MediaStore files needs java.io opened to reflection.
        Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The content resolver now returns this buffer when an output stream is opened on the
        // expected URI.
        shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);

        setRingtone(new AudioItem("tone_440.ogg", "Tone 440 Hz", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);

        // Row 1 must be both the inserted track and the stored default ringtone.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor cursor = app.getContentResolver().query(expected, null, null, null, null)) {
            cursor.moveToFirst();
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Ringtones"));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        try (InputStream asset = app.getAssets().open(FOLDER + "/tone_440.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
        assertEquals(P + "RINGTONE_SET", received.get(0).getAction());
    }

    @Test
    public void missingFileIsReportedAndNothingIsSet() {
        // Points the FILE item at a path in the files dir that nothing creates.
        setRingtone(new AudioItem(new File(app.getFilesDir(), "gone.ogg").getPath(), "Gone", "", AudioItem.Type.FILE),
                RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(P + "ERROR", received.get(0).getAction());
        // Exactly one broadcast, so no RINGTONE_SET followed the ERROR.
        assertEquals(1, received.size());
    }
}
