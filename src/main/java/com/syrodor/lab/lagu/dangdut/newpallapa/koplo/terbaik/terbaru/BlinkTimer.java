/*
 * The wrapped runnable reposts itself after each run. start and stop both clear pending posts
 * first.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second between start() and stop(). */
public final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            public final void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a second start() from doubling the ticks. The first run still waits
        // a full 500 ms.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
