/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio414906_TrackInfoErrorRunnable implements Runnable {
	final Audio414906 outer;

	Audio414906_TrackInfoErrorRunnable(Audio414906 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
