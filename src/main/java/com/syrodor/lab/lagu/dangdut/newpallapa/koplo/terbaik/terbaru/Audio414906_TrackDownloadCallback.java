package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

// Inner classes for Audio414906
final class Audio414906_TrackDownloadCallback implements Downloader.Listener {
	/**
	 * Download listener for track info: results are shown, and the URL of a failed stream is
	 * kept for inspection.
	 */
	final Audio414906 outer;
	final AudioItem item;

	Audio414906_TrackDownloadCallback(Audio414906 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The result goes out with the item this listener was built for.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 keep the stream URL; other errors are ignored.
		if (error == -3 || error == -1) {
			// Each such failure overwrites the previous URL, so only the latest is kept.
			outer.lastBadHtml = url;
		}
	}
	
}
