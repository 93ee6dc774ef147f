/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio414916_TrackInfoErrorRunnable implements Runnable {
	Audio414916_TrackInfoErrorRunnable(Audio414916 parent) {
		this.parent = parent;
	}
	final Audio414916 parent;
	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
