/*
 * Removes dialog 3 on the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.widget.Toast;

final class Audio414915_TrackInfoErrorRunnable implements Runnable {
	final Audio414915 owner;

	Audio414915_TrackInfoErrorRunnable(Audio414915 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
