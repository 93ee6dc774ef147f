/*
 * Tests the playlist managers and Playlist itself. The managers are IntentServices that load,
 * expand and save a screen's playlist file and report through local broadcasts. Each command is an
 * intent carrying EXTRA-prefixed extras. run() builds the IntentService named by the intent's
 * component, calls onHandleIntent reflectively on the test thread, then idles the main looper so
 * the broadcasts land in received. The current playlist lives in the manager's static state, which
 * setUp resets. The last tests build Playlists directly and step them with advance, previous and
 * setCurrentIndex to check shuffle and repeat rules.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.AdvanceReason;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistBuilder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistOrder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager reads its extras under this same prefix; the loop test puts these names on
     * each manager's intents.
     */
    private static final String EXTRA = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.";
    private static final String FILENAME = "Audio414906_playlist.json";
    private static final String PATH = "Audio414906/playlist_849782_671315_414906";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // These are the five broadcasts a manager can send. broadcasts() strips the same prefix
        // plus "broadcast." back off, so the two must stay in step.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio414906_PlaylistManager.getPackagePrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Static state survives between tests, so it is cleared here to stop one test's playlist
        // reaching the next.
        Audio414906_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Takes the class from the intent's component so the one helper can drive any manager.
     * onHandleIntent is protected on IntentService, so it is called through reflection.
     */
    private void run(Intent intent) throws ClassNotFoundException {
        IntentService manager = Robolectric.buildIntentService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers on the main looper, so nothing reaches received until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // For example, prefix + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(Audio414906_PlaylistManager.getPackagePrefix().length() + "broadcast.".length()));
        }
        return names;
    }

    // Audio414906.loadPlaylistFile
    private Intent loadIntent() {
        Intent intent = new Intent(Audio414906_PlaylistManager.getPackagePrefix() + "action.LOAD", null, app, Audio414906_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // 86400000 ms is one day; a file saved earlier in the same test is within it, so the load
        // reports FRESH.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    @Test
    public void expandSavesThePlaylistFileAndSaveAndLoadKeepIt() throws Exception {
        // The EXPAND path below relies on these arrays being expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio414906_track_types, R.array.Audio414906_track_files));

        // Audio414906.expandPlaylist: an empty playlist, then EXPAND with the four arrays
        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.path = PATH;
        // EXPAND adds tracks to the current playlist, so an empty one carrying the path is
        // installed first; the path comes back as PLAYLIST_ID and folder.
        Audio414906_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(Audio414906_PlaylistManager.getPackagePrefix() + "action.EXPAND", null, app, Audio414906_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio414906_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio414906_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio414906_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio414906_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILENAME);
        // With this flag the manager also saves, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED and
        // the file exists afterwards.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PATH, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio414906_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILENAME).exists());
        Playlist expanded = Audio414906_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Audio414906", expanded.name);
        assertEquals(PATH, expanded.folder);
        assertEquals("tone_440.ogg", expanded.getItem(0).url);
        // The second entry of the types array makes this item an asset.
        assertTrue(expanded.getItem(1).isAsset());

        // Audio414906 applies its saved modes to the expanded playlist, plays a track and saves
        expanded.order = PlaylistOrder.SHUFFLE;
        expanded.repeatMode = RepeatMode.ALL_TRACKS;
        // Moves to a track so that a current index exists to be saved along with the modes.
        expanded.advance(AdvanceReason.MANUAL);
        // Cleared so the assertion after SAVE sees only SAVE's broadcasts.
        received.clear();
        Intent save = new Intent(Audio414906_PlaylistManager.getPackagePrefix() + "action.SAVE", null, app, Audio414906_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        run(save);
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());

        received.clear();
        // Dropping the static playlist forces the next LOAD to rebuild it from the file.
        Audio414906_PlaylistManager.setCurrentPlaylist(null);
        run(loadIntent());

        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PATH, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio414906_PlaylistManager.getStatus(app));
        Playlist loaded = Audio414906_PlaylistManager.getCurrentPlaylist();
        // isEqualTo compares the loaded playlist with the expanded one.
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
        // Equal indexes before and after one more manual step in both playlists show that the
        // saved shuffle order survived, not only the current index.
        loaded.advance(AdvanceReason.MANUAL);
        expanded.advance(AdvanceReason.MANUAL);
        assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals("Two seconds of E5", loaded.getItem(1).description);
    }

    @Test
    public void loadWithoutAFileIsNotFound() throws Exception {
        // Nothing has saved the file in this test, so the load finds none.
        run(loadIntent());

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        // The STATUS extra carries the status as its enum name.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio414906_PlaylistManager.getStatus(app));
        assertNull(Audio414906_PlaylistManager.getCurrentPlaylist());
    }

    // Every manager hands the playlist it expanded to a PLAY that waits for it (one sent after a
    // download, the screen gone), so a track that only the expansion added plays.
    @Test
    public void expandHandsTheExpandedPlaylistToAWaitingPlay() throws Exception {
        ScreenHost host = new ScreenHost();
        // The host registered and created this AudioService, and every bind of it is answered with
        // this instance.
        AudioService service = host.service(AudioService.class);
        String prefix = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";
        for (String manager : new String[] {"Audio414906", "Audio414908", "Audio414910", "Audio414912", "Audio414913",
                "Audio414915", "Audio414916", "Audio575131"}) {
            // Audio414908's manager works on Audio414906's file and arrays, so the screen name,
            // not the manager name, picks the file and resource names.
            String screen = manager.equals("Audio414908") ? "Audio414906" : manager;
            // The saved file has one track, so the index 2 requested below exists only once
            // expansion adds tracks.
            host.savePlaylist(screen, "old.ogg", "Old track", "asset");
            Class<?> type = Class.forName(prefix + manager + "_PlaylistManager");
            Intent load = new Intent(prefix + manager + ".PlaylistManager.action.LOAD", null, app, type);
            load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            run(load);

            // With no playlist, the PLAY has to wait for the one the manager hands over.
            service.setPlaylist(null);
            Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
            play.putExtra(prefix + "extra.TRACK_INDEX", 2);
            // For example, screen "Audio414906" gives "Audio414906/playlist_849782_671315_414906",
            // because substring(5) drops "Audio".
            play.putExtra(prefix + "extra.PLAYLIST_ID", screen + "/playlist_849782_671315_" + screen.substring(5));
            play.putExtra(prefix + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
            // This calls the service directly, with no looper idle, so the play is still pending
            // when EXPAND runs.
            service.onStartCommand(play, 0, 1);

            Intent expand = new Intent(prefix + manager + ".PlaylistManager.action.EXPAND", null, app, type);
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // For example, "TRACK_TYPES" lowercases to "track_types" and becomes "types",
                // giving the array "Audio414906_track_types"; "FILES" gives
                // "Audio414906_track_files".
                String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
            }
            run(expand);
            // The manager name is the failure message, and 3 is the one saved track plus those the
            // arrays add.
            assertEquals(manager, 3, service.getPlaylist().size());
            assertEquals(manager, "Tone 660 Hz", service.getCurrentItem().title);
        }
    }

    private Playlist threeTracks(PlaylistOrder order, RepeatMode repeatMode) {
        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.path = PATH;
        builder.order = order;
        builder.repeatMode = repeatMode;
        // All three tracks are assets with empty descriptions, so only order and repeat mode
        // differ between callers.
        return builder.addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceAndStepsBackTheSameWay() {
        Playlist playlist = threeTracks(PlaylistOrder.SHUFFLE, RepeatMode.OFF);
        List<Integer> visited = new ArrayList<>();
        // With repeat OFF, advance on completion returns false once every track has played, which
        // ends the loop after one full pass.
        while (playlist.advance(AdvanceReason.COMPLETED)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertTrue(visited.containsAll(List.of(0, 1, 2)));
        // previous steps back along the shuffled visit order, from the third visited track to the
        // second.
        playlist.previous();
        assertEquals((int) visited.get(1), playlist.getCurrentIndex());
    }

    @Test
    public void completedTrackFollowsRepeatMode() {
        Playlist off = threeTracks(PlaylistOrder.SEQUENTIAL, RepeatMode.OFF);
        off.setCurrentIndex(2);
        // The last track completing with OFF stops play, but a manual advance still wraps to 0.
        assertFalse(off.advance(AdvanceReason.COMPLETED));
        assertTrue(off.advance(AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(PlaylistOrder.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = threeTracks(PlaylistOrder.SEQUENTIAL, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps the index when a track completes, but a manual advance moves on to the
        // next one.
        assertTrue(one.advance(AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        assertFalse(one.isSamePlaylist(null));
        // Both playlists were built from the same path, and they match even though their repeat
        // modes differ.
        assertTrue(one.isSamePlaylist(all));
    }
}
