/*
 * Robolectric tests for the Audio414912 screen: opening it from its launcher entry, playing a
 * tapped track, the track-info dialog for an asset and for a stream, a stream whose status page
 * fails, and context-menu pause. Each test drives the screen through a ScreenHost, which launches
 * it, serves HTTP answers, waits for conditions and hands out the bound AudioService. tearDown
 * stops that host after every test. Tests that need their own list save a playlist file before
 * launching, so the screen shows that list instead of its two default tones.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.row;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio414912Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Launches the screen over its asset tone and a stream, as its manager keeps the list. */
    private Activity launchWithStream(String url) throws Exception {
        // The four arrays are parallel, one entry per track: paths, titles, descriptions and
        // types. Row 0 is the asset tone and row 1 is the stream at url, with an empty
        // description.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio414912/playlist_849782_671315_414912", "Audio414912");
        new Playlist.PlaylistLoader(builder.addTracks(new String[]{"tone_440.ogg", url}, new String[]{"Tone 440 Hz", "Radio"},
                new String[]{"Two seconds of A4", ""}, new String[]{"asset", "stream"}).build())
                .save(host.app, "Audio414912_playlist.json");
        // The file is saved before launch, so the screen starts with this list rather than its
        // default one.
        return host.launch("Audio414912").get();
    }

    /**
     * Waits for a dialog other than before that has a title field. ShadowDialog keeps returning
     * the last shown dialog even after it closes, so passing the previous info dialog stops it
     * from being taken for the new answer. Pass null when no info dialog has been shown yet.
     */
    private AlertDialog infoDialog(Dialog before) {
        host.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromItsLauncherEntryAndPlaysATappedTrack() throws Exception {
        Activity screen = host.launch("Audio414912").get();
        assertEquals("Audio414912", screen.getTitle().toString());
        // Without a saved playlist the list holds the two default tones, in this order.
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));

        // Row 1 is the second tone, so the service and the bar must both name Tone 660 Hz.
        row(screen, 1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        // A visible pause button is how the screen shows that playback is running.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsStatusPage() throws Exception {
        // The host answers 200 for the stream's status page. The listener and song text expected
        // below must match what that page serves.
        String url = host.serve(200) + "/stream";
        // the host's media framework: the asset file carries these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The tags are registered under the name the transform returns, so all three reach the
        // retriever whichever asset it opens.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Activity screen = launchWithStream(url);

        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        AlertDialog info = infoDialog(null);
        // Title and description come from the playlist; artist, album and year come from the tags.
        assertEquals(Arrays.asList("Tone 440 Hz", "Singer", "Tones", "2001", "Two seconds of A4"), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it: drop this one
        screen.removeDialog(2);

        // Row 1 is the stream. Passing info makes the wait skip the dialog that was just closed.
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        AlertDialog status = infoDialog(info);
        // The playlist title, a blank line, then the current song taken from the status page.
        assertEquals("Radio\n\nArtist - Song", text(status, R.id.title_text));
        assertTrue(text(status, R.id.shoutcast_text).contains("Listeners: 3 (unique: 2)"));
    }

    @Test
    public void aStreamWhosePageFailsIsRememberedAndThenShownByTitleOnly() throws Exception {
        // The status page answers 404, so the lookup fails.
        String url = host.serve(404) + "/stream";
        Audio414912 screen = (Audio414912) launchWithStream(url);
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        // The screen records the failed url in lastBadHtml. Waiting on it makes sure the failure
        // was handled before the dialog is cancelled.
        host.until(() -> url.equals(screen.lastBadHtml));
        ShadowDialog.getLatestDialog().cancel();
        host.settle();

        // Asked again, the remembered url leads straight to an info dialog that shows only the
        // playlist title and hides the status text.
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        AlertDialog info = infoDialog(null);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextMenuPauseActsOnlyOnTheCurrentTrack() throws Exception {
        Activity screen = host.launch("Audio414912").get();
        row(screen, 0).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        // Counts down from 1 to 0 while track 0 plays. Item 1 in group 16 must leave the service
        // playing, then item 0 must pause it, so pause takes effect only for the current track's
        // index.
        for (int index = 1; index >= 0; index--) {
            RoboMenuItem pause = new RoboMenuItem(index);
            pause.setGroupId(16);
            screen.onContextItemSelected(pause);
            host.settle();
            assertEquals(index == 0, service.isPaused());
        }
    }
}
