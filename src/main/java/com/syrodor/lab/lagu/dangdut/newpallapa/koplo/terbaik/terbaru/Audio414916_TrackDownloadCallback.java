/*
 * Passes a download outcome for one audio item to the owning Audio414916: a result goes to
 * showTrackInfo with the item, while an error is only recorded.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414916_TrackDownloadCallback implements Downloader.Listener {
	Audio414916_TrackDownloadCallback(Audio414916 parent, AudioItem audioItem) {
		this.parent = parent;
		this.item = audioItem;
	}
	final Audio414916 parent;
	final AudioItem item;
	@Override
	public final void onResult(DownloadResult downloadResult) {
		parent.showTrackInfo(item, downloadResult);
	}
	@Override
	public final void onError(String urlString, int failureStatus) {
		// Only failure statuses -3 and -1 record the URL in lastBadHtml; any other failure is
		// dropped.
		if (failureStatus == -3 || failureStatus == -1) {
			parent.lastBadHtml = urlString;
		}
	}
}
