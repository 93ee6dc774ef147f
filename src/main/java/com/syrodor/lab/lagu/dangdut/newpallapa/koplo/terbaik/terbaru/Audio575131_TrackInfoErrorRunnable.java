/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio575131_TrackInfoErrorRunnable implements Runnable {
    final Audio575131 owner;

    Audio575131_TrackInfoErrorRunnable(Audio575131 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
