package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/** Formats a playback time. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, e.g. 75000 as "1:15"; negative times show as "0:00". */
    public static String format(int millis) {
        // Division truncates to whole seconds, so 75999 ms still shows as "1:15".
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
    }
}
