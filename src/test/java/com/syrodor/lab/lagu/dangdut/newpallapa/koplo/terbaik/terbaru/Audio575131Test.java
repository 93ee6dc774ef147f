/*
 * Robolectric tests for the Audio575131 screen. They cover its launcher entry and the toolbar
 * colours on its buttons, playing a tapped track, and track info both from an asset's tags and
 * from the playlist when the asset cannot be found. They also check that the screen sends neither
 * LOAD nor SAVE to its playlist manager while the manager's stored status says it is expanding.
 * The checks on actions read the intents the ScreenHost saw started, in order, through actions().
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
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio575131Test {
    /**
     * Action prefix of this screen's playlist manager, with a trailing dot. Without the dot it is
     * also the name of the manager's preferences.
     */
    private static final String MANAGER = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.";

    private final ScreenHost host = new ScreenHost();

    /** Long-presses the row, picks "Track info" and waits for the info dialog. */
    private AlertDialog trackInfo(Activity screen, int index) {
        host.pick(screen, index, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog has a title field, so an earlier dialog without one is not
        // taken for the info dialog.
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the action of every intent the host saw started, in start order.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void startsFromItsLauncherEntryAndATappedTrackPlays() throws Exception {
        Activity screen = host.launch("Audio575131").get();
        assertEquals("Pallapa Terbaik", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone 440 Hz", "Tone 660 Hz"), ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title));

        // The indicators take the toolbar theme's inactive colour, the transport buttons its active one.
        Context toolbar = ThemeUtils.wrapTheme(screen, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme));
        // Both colours come from the toolbar theme, and the inactive one is derived from the
        // active one.
        int active = ThemeUtils.getActiveColor(toolbar);
        int inactive = ThemeUtils.getInactiveColor(toolbar, active);
        // The filter checks below can only tell the two apart if the colours differ.
        assertTrue(active != inactive);
        // PorterDuffColorFilter equality compares both colour and mode, so this checks both.
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        row(screen, 1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        assertEquals("Tone 660 Hz", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheTrackTextWhenTheAssetCannotBeOpened() throws Exception {
        // the host's media framework: the asset file carries these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only artist and year are registered; the album tag is left unset.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Activity screen = host.launch("Audio575131").get();

        AlertDialog info = trackInfo(screen, 0);
        assertEquals("Tone 440 Hz", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Singer", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2020", text(info.getWindow().getDecorView(), R.id.year_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("Two seconds of A4", text(info.getWindow().getDecorView(), R.id.description_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it: drop this one
        screen.removeDialog(2);

        // Points the service's playlist folder at a location that does not exist, so the next
        // asset cannot be found there.
        host.service(AudioService.class).getPlaylist().folder = "missing";
        AlertDialog fallback = trackInfo(screen, 1);
        // A new dialog, not the closed one, and it is showing.
        assertTrue(fallback != info && fallback.isShowing());
        assertEquals("Tone 660 Hz", text(fallback.getWindow().getDecorView(), R.id.title_text));
        // With no tags read, the artist field is hidden, while the title and description still
        // come from the playlist.
        assertEquals(View.GONE, fallback.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Two seconds of E5", text(fallback.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aBusyManagerIsNeitherAskedToLoadNorToSave() throws Exception {
        // A full lifecycle ends with SAVE as the last action sent to the manager.
        ActivityController<? extends Activity> first = host.launch("Audio575131");
        first.pause().stop().destroy();
        host.settle();
        assertEquals(MANAGER + "action.SAVE", actions().get(actions().size() - 1));

        // While the manager expands, the screen waits for its broadcast and leaves the file alone.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        // Cleared so that only the second launch's intents are checked.
        host.started.clear();
        ActivityController<? extends Activity> second = host.launch("Audio575131");
        // Paused and stopped, but not destroyed.
        second.pause().stop();
        host.settle();
        // While the status says EXPANDING, neither LOAD nor SAVE is sent.
        assertFalse(actions().contains(MANAGER + "action.LOAD"));
        assertFalse(actions().contains(MANAGER + "action.SAVE"));
    }
}
