/*
 * Fills outer's track-info fields from the item's title and description, with artist, album, year
 * and shoutcast left empty, then replaces dialog 3 with dialog 2.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414906_TrackResetRunnable implements Runnable {
	final Audio414906 outer;
	final AudioItem item;

	Audio414906_TrackResetRunnable(Audio414906 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();			
		// Here the views are refreshed before the fields are set, whereas
		// Audio414906_TrackInfoCallback refreshes them after applyTrackInfo.
		outer.refreshTrackInfoViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";					
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
