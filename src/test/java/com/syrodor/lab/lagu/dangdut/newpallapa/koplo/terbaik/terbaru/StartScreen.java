package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (README): starts the screen named by -Dscreen (default Audio414906)
 * through its launcher entry, with Robolectric as the host, and prints its title and track list.
 * Not a test: surefire runs it only when named with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // A name with no launcher entry fails with an IllegalArgumentException.
        Activity screen = host.launch(System.getProperty("screen", "Audio414906")).get();
        System.out.println(screen.getTitle());
        // Only rows present in the view tree are printed.
        for (String track : ScreenHost.texts(screen.findViewById(R.id.recycler), R.id.row_title)) {
            System.out.println("  " + track);
        }
    }
}
