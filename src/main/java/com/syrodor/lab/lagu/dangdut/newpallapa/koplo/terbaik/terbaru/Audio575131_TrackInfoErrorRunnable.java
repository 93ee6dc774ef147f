package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast when track info can't be fetched.
 */
final class Audio575131_TrackInfoErrorRunnable implements Runnable {
    final Audio575131 this$0;

    Audio575131_TrackInfoErrorRunnable(Audio575131 audio575131) {
        this.this$0 = audio575131;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
