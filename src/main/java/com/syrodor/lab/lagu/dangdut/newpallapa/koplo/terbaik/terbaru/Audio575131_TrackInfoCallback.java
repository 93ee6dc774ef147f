/*
 * Receives the result of a track-info lookup for one AudioItem, copies it into the owner's
 * trackInfo* fields and shows dialog 2 after removing dialog 3.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio575131_TrackInfoCallback implements TrackInfoListener {
    final Audio575131 owner;
    final AudioItem item;

    Audio575131_TrackInfoCallback(Audio575131 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the task is cleared before the fields are filled, so the
        // finished lookup no longer counts as pending.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, but the title and description still come
        // from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(2);
    }
}
