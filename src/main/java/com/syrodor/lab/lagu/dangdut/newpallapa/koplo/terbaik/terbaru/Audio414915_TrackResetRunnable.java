/*
 * Shows the track info dialog with only the item's title and description, and blanks artist,
 * album, year and shoutcast. Unlike the track info callback, it calls prepareTrackInfoDialog
 * before setting the fields and updates the views afterward.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414915_TrackResetRunnable implements Runnable {
	final Audio414915 owner;
	final AudioItem item;

	Audio414915_TrackResetRunnable(Audio414915 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio414915.clearTrackInfo(this.owner);
		Audio414915.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = ""; //$NON-NLS-1$
		this.owner.trackInfoAlbum = ""; //$NON-NLS-1$
		this.owner.trackInfoYear = ""; //$NON-NLS-1$
		this.owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.owner.trackInfoDescription = this.item.description;
		Audio414915.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
