package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio414913_TrackInfoErrorRunnable implements Runnable {

    final Audio414913 audio;

    Audio414913_TrackInfoErrorRunnable(Audio414913 ctx) {
        audio = ctx;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
