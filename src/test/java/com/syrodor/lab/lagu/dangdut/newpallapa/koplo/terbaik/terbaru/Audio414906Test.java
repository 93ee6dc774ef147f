/*
 * Robolectric tests that drive the Audio414906 screen through ScreenHost: they launch it, tap
 * rows, controls and menu items, pick context-menu entries, and check the views, the bound
 * AudioService and the intents the screen starts. The host holds what a test builds up, such as
 * the list of started intents, served HTTP pages, saved playlists and running services, and
 * tearDown stops it after each test. Clicks are followed by host.settle, or by host.until where
 * the result comes from background work. Tests that seed a playlist or media tags do so before
 * launch, since their assertions expect the seeded tracks in the first list shown.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.row;
import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.ScreenHost.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistOrder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio414906Test {
    /**
     * P is the package name with a trailing dot; the extra keys and actions checked below are P
     * plus a suffix, matching SetRingtoneService's PREFIX and the manager's action name.
     */
    private static final String P = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host and
     * nothing carries over.
     */
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * the screen or take it with get().
     */
    private ActivityController<? extends Activity> launch() throws Exception {
        return host.launch("Audio414906");
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // settle runs after every click so work the click queued has finished before the next
        // assertion.
        host.settle();
    }

    private static boolean checked(Activity screen, int menuId, int itemId) {
        // Reads a checkable item inside a submenu of the options menu, e.g. shuffle_mode_on under
        // shuffle_mode, from the menu Robolectric recorded for the activity.
        return shadowOf(screen).getOptionsMenu().findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    @Test
    public void opensWithTitleTracksAndControls() throws Exception {
        Activity screen = launch().get();
        assertEquals("Dangdut Koplo", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // TimeFormat shows zero or negative times as "0:00", so no track length is known yet.
        assertEquals("0:00", text(screen, R.id.time_total));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowPauseAndNext() throws Exception {
        Activity screen = launch().get();
        AudioService service = host.service(AudioService.class);
        row(screen, 0).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Tone 440 Hz", text(screen, R.id.track_title));
        // TimeFormat cuts to whole seconds, so any length from 2000 to 2999 ms shows as "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
        // Advancing the paused main looper by 1000 ms runs the screen's delayed work for that
        // span, after which the current time reads "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from the paused state starts the following row playing, not just selecting it.
        click(screen, R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void playbackGoesOnWhenTheScreenClosesAndTheReopenedScreenShowsIt() throws Exception {
        ActivityController<? extends Activity> first = launch();
        row(first.get(), 1).performClick();
        host.settle();
        // Destroying the screen must not stop playback, which is checked before the screen is
        // launched again.
        first.pause().stop().destroy();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());

        Activity screen = launch().get();
        // The new screen has to take the title and the visible pause button from the service that
        // kept playing.
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuReachTheServiceAndSurviveARestart() throws Exception {
        ActivityController<? extends Activity> first = launch();
        ShadowActivity menu = shadowOf(first.get());
        menu.clickMenuItem(R.id.shuffle_mode_on);
        menu.clickMenuItem(R.id.repeat_mode_all);
        // No settle follows the menu clicks, so both choices must reach the service before
        // clickMenuItem returns.
        AudioService service = host.service(AudioService.class);
        assertEquals(PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        first.pause().stop().destroy();

        Activity screen = launch().get();
        assertTrue(checked(screen, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode, R.id.repeat_mode_all));
        // The service fetched before the restart is still the one checked, so the repeat indicator
        // on the new screen must drive that same instance.
        click(screen, R.id.indicator_repeat);
        assertEquals(RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetTracksTextAndAStreamsStatusPage() throws Exception {
        // serve(200) returns the base URL of a local server answering 200; the stream item points
        // at its /stream page.
        String base = host.serve(200);
        // Items are given as url, title, kind triples: one asset tone and one stream.
        host.savePlaylist("Audio414906", "tone_440.ogg", "Tone 440 Hz", "asset", base + "/stream", "Radio", "stream");
        // the host's media framework: the asset file carries these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Tags are keyed by the transformed data-source name, so reading the asset's file
        // descriptor yields these artist and title tags.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "A4");
        Activity screen = launch().get();

        // The dialog's text arrives after background work, so the test polls with until rather
        // than relying on settle.
        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // This layout puts the title, a blank line and "artist - title" in one text view.
        assertEquals("Tone 440 Hz\n\nSinger - A4", text(info, R.id.title_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it: drop this one
        screen.removeDialog(2);

        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        // until must see a dialog other than the one just closed before the stream's text is read.
        host.until(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        AlertDialog stream = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nArtist - Song", text(stream, R.id.title_text));
        String stats = text(stream, R.id.shoutcast_text);
        // The listener and bitrate figures come from the status page the local server returns for
        // the stream.
        assertTrue(stats, stats.contains("Listeners: 3 (unique: 2)") && stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        Activity screen = launch().get();
        host.pick(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // For this asset tone the shared text is only the title after "Listening to ".
        assertEquals("Listening to Tone 660 Hz", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneIsSetWhenPermittedAndThePermissionIsAskedForWhenNot() throws Exception {
        Activity screen = launch().get();
        host.pick(screen, 0, R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The first pick only asks for WRITE_EXTERNAL_STORAGE under request code 1; the service
        // starts only after the grant.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test grants the permission and then delivers the result to the screen itself.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Type 1 is RingtoneManager.TYPE_RINGTONE, read under SetRingtoneService's prefix.
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 440 Hz", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        // A saved one-track playlist is shown first, so the refresh result shows up as a change in
        // the list.
        host.savePlaylist("Audio414906", "old.ogg", "Old track", "asset");
        Activity screen = launch().get();
        assertEquals(Arrays.asList("Old track"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
        int before = host.started.size();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.settle();
        // The intent started right after the menu click must carry the manager's EXPAND action,
        // and once settled the list holds the two bundled tones in place of the saved one.
        assertEquals(P + "Audio414906.PlaylistManager.action.EXPAND", host.started.get(before).getAction());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));
    }

    @Test
    public void downloadFromTheContextMenuLandsTheTrackInTheCache() throws Exception {
        // The remote track is a file item on the local server, which the download entry hands to
        // AudioCacheService.
        String url = host.serve(200) + "/song.mp3";
        host.savePlaylist("Audio414906", url, "Remote song", "file");
        Activity screen = launch().get();
        host.pick(screen, 0, R.string.audio_context_menu_download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // until polls because the download runs in the background; the cached file must then hold
        // exactly the bytes served as ScreenHost.SONG.
        host.until(() -> cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(ScreenHost.SONG, Files.readAllBytes(file.toPath()));
    }
}
