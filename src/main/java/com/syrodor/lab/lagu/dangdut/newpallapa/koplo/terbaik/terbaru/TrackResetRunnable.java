/*
 * Fills the owner's track info with just the item's title and description and leaves every other
 * field blank, after dismissing dialog 3 and stopping the lookup, then shows dialog 2. Unlike
 * TrackInfoCallback, it clears the lookup state before refreshing the view.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class TrackResetRunnable implements Runnable {
    final Audio414912 owner;
    final AudioItem item;

    TrackResetRunnable(Audio414912 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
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
