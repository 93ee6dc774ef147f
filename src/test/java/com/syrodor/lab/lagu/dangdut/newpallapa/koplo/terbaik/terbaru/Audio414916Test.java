/*
 * Robolectric tests for the Audio414916 screen and the playlist manager behind it. The tests cover
 * its launcher entry and playback with next, refreshing a saved one-track list into the expanded
 * one, a stream's listener figures, and download-and-play through AudioCacheService. A ScreenHost
 * saves playlists, launches the screen, serves HTTP and records every started intent in started.
 * Several checks read that list to see which actions the screen sent. tearDown stops the host
 * after each test.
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
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio414916Test {
    /**
     * Package prefix used to build the app's intent action and extra names.
     */
    private static final String P = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void opensFromItsLauncherEntryAndATappedTrackPlays() throws Exception {
        Activity screen = host.launch("Audio414916").get();
        assertEquals("Dangdut Terbaru", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        // The service is fetched before the tap, and the same instance is checked afterwards.
        AudioService service = host.service(AudioService.class);
        row(screen, 0).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Tone 440 Hz", text(screen, R.id.track_title));
        // Next from row 0 moves to row 1.
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
    }

    // The manager's actions and the screen's match, and the loaded and expanded lists are one playlist.
    @Test
    public void savedPlaylistLoadsAndRefreshExpandsIt() throws Exception {
        // A one-track saved playlist, so the first launch shows only Old track.
        host.savePlaylist("Audio414916", "old.ogg", "Old track", "asset");
        Activity screen = host.launch("Audio414916").get();
        assertEquals(Arrays.asList("Old track"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        // Records how many intents had already started, so get(before) is the first one started by
        // the refresh.
        int before = host.started.size();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.settle();
        // Refresh asks the playlist manager to expand.
        assertEquals(P + "Audio414916.PlaylistManager.action.EXPAND", host.started.get(before).getAction());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        // The manager's loaded playlist now carries the expanded list's id, so the screen and the
        // manager hold the same playlist.
        assertEquals("Audio414916/playlist_849782_671315_414916", Audio414916_PlaylistManager.getLoadedPlaylist().id);
    }

    @Test
    public void streamInfoShowsCurrentAndUniqueListeners() throws Exception {
        // A one-track playlist whose stream is served by the host with status 200.
        host.savePlaylist("Audio414916", host.serve(200) + "/stream", "Radio", "stream");
        Activity screen = host.launch("Audio414916").get();
        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog has a shoutcast field, which means the stream info dialog
        // has replaced any earlier one.
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nArtist - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The stats text is passed as the message, so a failure shows what the page produced.
        assertTrue(stats, stats.contains("Listeners: 3 (unique: 2)"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() throws Exception {
        // A track of type file at an http url that the host serves with 200.
        String url = host.serve(200) + "/song.mp3";
        host.savePlaylist("Audio414916", url, "Remote song", "file");
        Activity screen = host.launch("Audio414916").get();
        host.pick(screen, 0, R.string.audio_context_menu_download_and_play);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);
        // Both conditions must hold: the url is cached and playback has started.
        host.until(() -> cache.isCached(url) && service.isPlaying());
        assertEquals("Remote song", service.getCurrentItem().title);
        Intent play = null;
        // Keeps the last PLAY intent started. If none was started, play stays null and the final
        // check throws.
        for (Intent intent : host.started) {
            if ((P + "audio.action.PLAY").equals(intent.getAction())) {
                play = intent;
            }
        }
        // The PLAY intent names this screen's manager by its action prefix, including the trailing
        // dot.
        assertEquals(P + "Audio414916.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
    }
}
