/*
 * Fills the parent's track-info fields for one item from a lookup result and then opens the
 * track-info dialog.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414916_TrackInfoCallback implements TrackInfoListener {
	Audio414916_TrackInfoCallback(Audio414916 parent, AudioItem audioItem) {
		this.parent = parent;
		this.item = audioItem;
	}
	final Audio414916 parent;
	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, and every field is set before
		// prepareTrackInfoDialog is called.
		parent.removeDialog(3);
		parent.createDialogs();
		parent.trackInfoTitle = item.title;
		if (trackInfo != null) {
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.prepareTrackInfoDialog();
		parent.showingTrackInfo = true;
		parent.dismissTrackInfoDialog();
		parent.showDialog(2);
	}
}
