/*
 * Shows one AudioItem's title and description in the owner's track-info dialog with artist, album,
 * year and Shoutcast left empty: it closes dialog 3, clears and refreshes the views, sets the
 * fields, applies them and opens dialog 2.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414913_TrackResetRunnable implements Runnable {

    final AudioItem item;

    final Audio414913 audio;

    Audio414913_TrackResetRunnable(Audio414913 owner, AudioItem item) {
        audio = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
