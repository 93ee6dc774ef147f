package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other track fields blank.
 */
final class Audio414916_TrackResetRunnable implements Runnable {
	Audio414916_TrackResetRunnable(Audio414916 parent, AudioItem audioItem) {
		this.parent = parent;
		this.item = audioItem;
	}
	final Audio414916 parent;
	final AudioItem item;
	@Override
	public final void run() {
		parent.removeDialog(3);
		// Rebuilt before the fields are written, as in the listener path.
		parent.createDialogs();
		// dismissTrackInfoDialog is empty, so nothing is dismissed; calling it before the fields are
		// set rather than after, as Audio414916_TrackInfoCallback does, changes nothing.
		parent.dismissTrackInfoDialog();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		// Prepared after the fields are set, so the dialog gets the item's title and description.
		parent.prepareTrackInfoDialog();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
}
