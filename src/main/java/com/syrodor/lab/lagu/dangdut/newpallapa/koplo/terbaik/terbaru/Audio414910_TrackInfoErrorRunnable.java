/*
 * When run, removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio414910_TrackInfoErrorRunnable implements Runnable {
	final Audio414910 owner;

	Audio414910_TrackInfoErrorRunnable(Audio414910 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
