package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What the seven screens do alike, run on each through its launcher entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name each case is reported under is the screen's class name.
        return Arrays.asList(new Object[][] {{"Audio414906"}, {"Audio414910"}, {"Audio414912"}, {"Audio414913"},
                {"Audio414915"}, {"Audio414916"}, {"Audio575131"}});
    }

    private final String name;
    private final ScreenHost host = new ScreenHost();

    public ScreensTest(String name) {
        this.name = name;
    }

    /** Whether the view shows or hides itself within half a second, as the paused time blinks. */
    private static boolean blinks(View view) {
        int visibility = view.getVisibility();
        // Moves the main looper's clock on 500 ms, running the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return view.getVisibility() != visibility;
    }

    @Test
    public void thePausedTimeBlinksUntilTheScreenIsClosed() throws Exception {
        ActivityController<? extends Activity> controller = host.launch(name);
        ScreenHost.row(controller.get(), 0).performClick();
        host.settle();
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        View time = controller.get().findViewById(R.id.time_current);
        assertTrue(blinks(time));
        // After destroy the view must keep its visibility over the next half second.
        controller.pause().stop().destroy();
        assertFalse(blinks(time));
    }

    // The screen is recreated while the row's track-info lookup still runs (its task held back);
    // the framework then shows the lookup's progress dialog (3) again, which Robolectric's
    // showDialog leaves to the test. The recreated screen's expandable playlist is still loading.
    @Test
    public void trackInfoRestoredWhileThePlaylistStillLoadsEndsItsProgressDialog() throws Exception {
        ActivityController<? extends Activity> controller = host.launch(name);
        // Set before the pick, so the lookup's task is queued and never runs during the test.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        host.pick(controller.get(), 0, R.string.audio_context_menu_track_info);
        Activity screen = controller.recreate().get();
        // As the framework does for a dialog that was showing when the screen was recreated.
        screen.showDialog(3);
        host.settle();
        // Passes only if the recreated screen removed the dialog on its own.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
