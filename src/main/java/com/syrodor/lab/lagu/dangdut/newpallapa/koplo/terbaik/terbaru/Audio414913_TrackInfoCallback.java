/*
 * Handles a track-info lookup result for one AudioItem by filling the owning Audio414913's
 * track-info fields, then closing dialog 3 and opening dialog 2; the title and description always
 * come from the item, and the Shoutcast field is always blank.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414913_TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;

    final Audio414913 audio;

    Audio414913_TrackInfoCallback(Audio414913 owner, AudioItem item) {
        audio = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // failing.
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
    }
}
