/*
 * Reports a failed track-info lookup: it closes dialog 3 on the owning Audio414913, then shows the
 * unable_to_get_track_info string as a toast.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio414913_TrackInfoErrorRunnable implements Runnable {

    final Audio414913 audio;

    Audio414913_TrackInfoErrorRunnable(Audio414913 owner) {
        audio = owner;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The message is shown for Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
