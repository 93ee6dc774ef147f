/*
 * Exercises AudioService under Robolectric by sending it start-command intents and reading its
 * state in two ways: through its getters, and through the local STATE_CHANGED broadcasts collected
 * in states. setUp creates the service from a START intent and reaches the instance through the
 * binder's serviceRef. It also builds a two-track playlist from the resource arrays. The tests
 * play, pause, skip and stop tracks. They let a track end by advancing the main looper clock
 * TRACK_MS, and they cover repeat modes and a PLAY that arrives before its playlist is loaded.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioService.PlaybackState;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the service's action, extra and broadcast names, so P + "extra.STATE" is
     * the full extra key.
     */
    private static final String P = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";
    /**
     * Every fake source reports this length, and finishTrack advances the clock by exactly this
     * much so the current track completes.
     */
    private static final int TRACK_MS = 2000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Whole-list assertions on this check both the order of states and that no extra state was
     * broadcast.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(duration, preparation delay): each source lasts TRACK_MS and prepares with no
        // delay, so one idle takes a play through Preparing to Playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        // An intent matches a filter only if every category it carries is listed there, so
        // broadcasts sent with DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);

        // Bound with the START intent, as the screens do in onStart().
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Reaches the service object through its binder, the way a bound screen would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio414906/playlist_849782_671315_414906";
        playlist = builder.fromResources(app, R.array.Audio414906_track_files, R.array.Audio414906_track_titles,
                R.array.Audio414906_track_descriptions, R.array.Audio414906_track_types).build();
    }

    /**
     * Each command reuses startId 1, then idles the main looper so posted player callbacks and
     * broadcasts run before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Moving the fake clock by a full track lets the shadow player reach the end and report
        // completion to the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    @Test
    public void playsPausesResumesAndGoesToTheNextTrack() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Both states arrive within the single idle in send because preparation has no delay.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Tone 440 Hz", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());

        send(service.getPauseAction(), 0);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(PlaybackState.Paused, playlist.playerState);

        // Play on the paused track resumes it.
        send(service.getPlayAction(), 0);
        // Resuming a paused track goes straight to Playing, with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);

        send(service.getNextAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        send(service.getStopAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completedTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);

        // OFF: the last track stops at its end.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(PlaybackState.Stopped, service.getState());

        // ALL_TRACKS: the last track wraps to the first.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        // ALL_TRACKS in the middle of the list goes on to the next track.
        finishTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // ONE_TRACK: the track starts again.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Cleared so the assertion below sees only what the ONE_TRACK restart broadcasts.
        states.clear();
        finishTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The restart prepares the same item again, so it passes through Preparing once more.
        assertEquals(List.of("Preparing", "Playing"), states);
    }

    @Test
    public void playAfterDownloadLoadsTheMissingPlaylistFirst() throws Exception {
        // Writes the file that the load intent names, so the manager has something to load.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio414906_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio414906_PlaylistManager.createLoadIntent(app, "Audio414906_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // setPlaylist was never called in this test, so the play must wait for the playlist.
        assertNull(service.getPlaylist());

        // The service fired the load intent; the manager loads the file and hands the playlist over.
        Intent load = shadowOf(app).getNextStartedService();
        // Calling onHandleIntent directly runs the load on the test thread, without the
        // IntentService worker.
        Robolectric.buildIntentService(Audio414906_PlaylistManager.class, load).create().get().onHandleIntent(load);
        // Runs the manager's hand-over and the deferred play that was posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.id, service.getPlaylist().id);
        // "Tone 660 Hz" is item 1, the track the waiting play asked for.
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals(PlaybackState.Playing, service.getState());
    }
}
