/*
 * Relays a track download's outcome to its owner: a result opens the track info dialog for the
 * item, and errors with status -1 or -3 store the url in lastHtml.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Downloader.Listener;

final class Audio414915_TrackDownloadCallback implements Listener {
	final Audio414915 owner;
	final AudioItem item;

	Audio414915_TrackDownloadCallback(Audio414915 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int status) {
		switch (status) {
			case 0:
			case -2:
			default:
				break;
			case -1:
			case -3:
				this.owner.lastHtml = url;
			break;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfoDialog(this.item, result);
	}
}
