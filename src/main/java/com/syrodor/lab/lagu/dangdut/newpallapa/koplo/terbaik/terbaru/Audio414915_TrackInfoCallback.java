/*
 * Fills the owner's track info fields from a lookup result and shows the info dialog. Dialog 3 is
 * removed first. The title and description come from the item, while artist, album and year come
 * from trackInfo, or are empty strings when it is null. The shoutcast field is always cleared, and
 * the views are updated before dialog 2 is shown.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414915_TrackInfoCallback implements TrackInfoListener {
	final Audio414915 owner;
	final AudioItem item;

	Audio414915_TrackInfoCallback(Audio414915 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio414915.clearTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = ""; //$NON-NLS-1$
			this.owner.trackInfoAlbum = ""; //$NON-NLS-1$
			this.owner.trackInfoYear = ""; //$NON-NLS-1$
		}
		this.owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.owner.trackInfoDescription = this.item.description;
		Audio414915.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Audio414915.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
