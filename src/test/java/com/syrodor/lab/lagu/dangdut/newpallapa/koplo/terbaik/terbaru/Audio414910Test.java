/*
 * Robolectric tests of the Audio414910 screen through ScreenHost: a first start with no saved
 * playlist, auto-play from the launch intent, the track-info dialog with separate artist and year
 * views, and sharing a link. Each test gets a fresh host, which tearDown stops. Seeding with
 * savePlaylist or media tags happens before the screen is launched, and results of background work
 * are awaited with host.until.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.row;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio414910Test {
    /**
     * Package prefix used to build the playlist manager's action name checked in the first test.
     */
    private static final String P = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherStartShowsTheExpandedListAndATappedTrackPlays() throws Exception {
        Activity screen = host.launch("Audio414910").get();
        assertEquals("Dangdut Pallapa", screen.getTitle().toString());
        // No playlist file yet: LOAD reports it missing, EXPAND builds the list from the arrays and saves it.
        assertTrue(host.started.stream().anyMatch(i -> (P + "Audio414910.PlaylistManager.action.EXPAND").equals(i.getAction())));
        // The expanded list is saved in the files directory under the screen name plus
        // "_playlist.json".
        assertTrue(new File(host.app.getFilesDir(), "Audio414910_playlist.json").exists());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));

        // A tap on row 1 plays the second tone, and its total time shows "0:02".
        row(screen, 1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    @Test
    public void autoPlayTrackOfTheIntentPlaysWhileTheServiceIsStopped() {
        // AutoPlayTrack gives the row to play by index, here 1 for the second tone.
        Intent intent = new Intent(host.app, Audio414910.class).putExtra("AutoPlayTrack", 1);
        // The activity is built directly rather than through host.launch; setup() runs create
        // through resume, and settle then lets playback start.
        Activity screen = Robolectric.buildActivity(Audio414910.class, intent).setup().get();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatusPage() throws Exception {
        host.savePlaylist("Audio414910", "tone_440.ogg", "Tone 440 Hz", "asset",
                host.serve(200) + "/stream", "Radio", "stream");
        // the host's media framework: the asset file carries these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // Only artist and year are set here, and each is checked in its own view of the dialog.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Activity screen = host.launch("Audio414910").get();

        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        // Polls until the dialog has an artist_text view, since its content arrives after
        // background work.
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tone 440 Hz", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it: drop this one
        screen.removeDialog(2);

        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        // Waits for a dialog other than the closed one before reading the stream's status page.
        host.until(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        AlertDialog stream = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nArtist - Song", text(stream, R.id.title_text));
        String stats = text(stream, R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Listeners: 3 (unique: 2)") && stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void sharingALinkAddsItsAddress() throws Exception {
        // An rtsp stream item: sharing a link appends its url after the title.
        host.savePlaylist("Audio414910", "rtsp://localhost/live", "Live", "stream");
        Activity screen = host.launch("Audio414910").get();
        host.pick(screen, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to ", the title, a space and the address.
        assertEquals("Listening to Live rtsp://localhost/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
