/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track-info field as it was.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio414912 owner;

    TrackInfoErrorRunnable(Audio414912 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
