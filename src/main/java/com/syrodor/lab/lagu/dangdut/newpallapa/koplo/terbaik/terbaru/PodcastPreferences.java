package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.content.Context;

public class PodcastPreferences {
    /**
     * The player type the screens hand to AudioService. The app has only the streaming
     * MediaPlayer, so that is the one in use.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is ignored; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
