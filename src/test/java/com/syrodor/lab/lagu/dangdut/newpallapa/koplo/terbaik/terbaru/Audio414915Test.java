/*
 * Robolectric tests for the Audio414915 screen. The first test opens it from its launcher entry,
 * checks that its playlist was saved, plays a tapped track and lets the clock run to the end of
 * that track so the service moves on to the next one. The second test checks that a failed fetch
 * records its url, and that track info for an asset that cannot be opened still shows an info
 * dialog filled from the playlist. It reaches that dialog through the real long-press menu.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.row;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio414915Test {
    private final ScreenHost host = new ScreenHost();

    @Test
    public void opensFromItsLauncherEntryAndPlaysATappedTrack() throws Exception {
        Activity screen = host.launch("Audio414915").get();
        // The title is checked as the user sees it, which is not the class name.
        assertEquals("Koplo Pilihan", screen.getTitle().toString());
        // the list came through the screen's manager: not loaded, then expanded and saved
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        // The expanded list was written to the playlist file during launch.
        assertTrue(host.app.getFileStreamPath("Audio414915_playlist.json").exists());

        row(screen, 0).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // The title is read through the decor view, so it is found wherever the window places it.
        assertEquals("Tone 440 Hz", text(screen.getWindow().getDecorView(), R.id.track_title));
        // at the end of the track the service goes on to the next one, and the title follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHost.TRACK_MS));
        host.settle();
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheInfoDialog() throws Exception {
        // A one-track playlist whose asset file does not exist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio414915/playlist_849782_671315_414915", "Audio414915");
        new Playlist.PlaylistLoader(builder.addTracks(new String[]{"missing.ogg"}, new String[]{"Missing"},
                new String[]{"Not shipped"}, new String[]{"asset"}).build()).save(host.app, "Audio414915_playlist.json");
        Audio414915 screen = (Audio414915) host.launch("Audio414915").get();
        // a failed fetch records the url as the last one fetched
        new Audio414915_TrackDownloadCallback(screen, null).onError("missing.ogg", -1);
        assertEquals("missing.ogg", screen.lastHtml);

        // A handled long press returns true and shows the context menu as a list dialog.
        assertTrue(row(screen, 0).performLongClick());
        host.settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Track info is the first entry of that menu.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With the asset unreadable, the dialog falls back to the playlist's title and
        // description.
        assertEquals("Missing", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Not shipped", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
