/*
 * Takes a TrackInfo result for one AudioItem and, after removing dialog 3 and stopping track info
 * loading, copies it into the owner's track info fields, refreshes the view and shows dialog 2.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414910_TrackInfoCallback implements TrackInfoListener {
	final Audio414910 owner;
	final AudioItem item;

	Audio414910_TrackInfoCallback(Audio414910 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // Without info, artist, album and year are blanked; title and description always come from
        // the item, and the shoutcast field is cleared either way.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        // Here the state is cleared after the fields are filled; in Audio414910_TrackResetRunnable it is
        // cleared before.
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
