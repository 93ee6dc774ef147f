/*
 * Shows dialog 2 for an item with no fetched details: after removing dialog 3, stopping loading
 * and clearing state, it takes title and description from the item and blanks artist, album, year
 * and shoutcast.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414910_TrackResetRunnable implements Runnable {
	final Audio414910 owner;
	final AudioItem item;

	Audio414910_TrackResetRunnable(Audio414910 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoLoading();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
