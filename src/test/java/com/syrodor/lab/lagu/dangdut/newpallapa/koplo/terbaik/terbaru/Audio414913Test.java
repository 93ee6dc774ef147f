/*
 * Robolectric tests for the Audio414913 screen: its launcher entry, playing and skipping tracks,
 * track info built from an asset's tags, and the fallbacks when a stream's page answers 404 or an
 * asset's tags cannot be read. Every track-info request goes through trackInfo, which picks the
 * context-menu entry and then waits for the screen's progress dialog to leave its managed dialogs.
 * A ScreenHost launches the screen, serves HTTP, counts requests and hands out the AudioService,
 * and tearDown stops it after each test.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.row;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio414913Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Long-presses the row, picks "Track info" and waits until the progress dialog (3) is removed. */
    private Dialog trackInfo(Activity screen, int index) {
        host.pick(screen, index, R.string.audio_context_menu_track_info);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        host.until(() -> shadowOf(screen).getDialogById(3) == null);
        // The removed progress dialog is never dismissed. If an info dialog followed, it is the
        // latest dialog; otherwise the progress dialog still is. The failure case below relies on
        // this.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromItsLauncherEntryAndATappedTrackPlaysWithItsTitle() throws Exception {
        Activity screen = host.launch("Audio414913").get();
        // The title is checked as the user sees it, which is not the class name.
        assertEquals("Koplo Terbaru", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        // Before any tap, the bar shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        row(screen, 1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        // The two-second tone shows its total time in m:ss form.
        assertEquals("0:02", text(screen, R.id.time_total));
        // Next from the last of the two rows wraps to the first. Row 1 plus one goes back to row
        // 0, so the result is Tone 440 Hz.
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Tone 440 Hz", service.getCurrentItem().title);
        assertEquals("Tone 440 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void anAssetsTagsFillTheirOwnFieldsOfTheTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo");
        Activity screen = host.launch("Audio414913").get();

        Dialog info = trackInfo(screen, 0);
        assertEquals("Tone 440 Hz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Koplo", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        // No year tag was registered, so the year field is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void failedLookupsFallBack() throws Exception {
        // a stream whose status page answers 404: shown from the playlist, and not asked again
        String url = host.serve(404) + "/radio";
        // The stream comes first and the asset second, so row 0 is the stream at url and row 1 is
        // the asset tone.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio414913/playlist_849782_671315_414913", "Audio414913");
        new Playlist.PlaylistLoader(builder.addTracks(new String[]{url, "tone_440.ogg"}, new String[]{"Radio", "Tone 440 Hz"},
                new String[]{"", ""}, new String[]{"stream", "asset"}).build()).save(host.app, "Audio414913_playlist.json");
        Audio414913 screen = (Audio414913) host.launch("Audio414913").get();

        Dialog info = trackInfo(screen, 0);
        assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed url is remembered on the screen.
        assertEquals(url, screen.lastBadHtml);
        info.dismiss();
        // Removing managed dialog 2 lets the next request build a fresh info dialog instead of
        // reusing this one.
        screen.removeDialog(2);
        AlertDialog again = (AlertDialog) trackInfo(screen, 0);
        // There is still only one request: the second lookup used the remembered failure and did
        // not fetch the page again.
        assertEquals(1, host.requests.get());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // an asset whose tags cannot be read: the progress dialog goes and no info follows
        DataSource.setFileDescriptorTransform((fd, offset) -> "broken");
        // Opening the data source named broken throws, so reading the asset's tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken"), new IllegalArgumentException());
        Dialog last = trackInfo(screen, 1);
        // The latest dialog is still the forgotten progress dialog, which shows that no info
        // dialog followed.
        assertTrue(last instanceof ProgressDialog);
        // The screen's showingTrackInfo flag is false again after the failure.
        assertFalse(screen.showingTrackInfo);
    }
}
