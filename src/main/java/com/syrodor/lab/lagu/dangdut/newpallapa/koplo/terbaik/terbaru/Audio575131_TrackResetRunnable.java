/*
 * Shows dialog 2 for one item with only its title and description filled in and the artist, album,
 * year and shoutcast fields blank, after removing dialog 3 and clearing the pending track-info
 * task.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio575131_TrackResetRunnable implements Runnable {
    final Audio575131 owner;
    final AudioItem item;

    Audio575131_TrackResetRunnable(Audio575131 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        // The views are refreshed here, before the fields below change, so this refresh still uses
        // the previous trackInfo values.
        this.owner.refreshTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
