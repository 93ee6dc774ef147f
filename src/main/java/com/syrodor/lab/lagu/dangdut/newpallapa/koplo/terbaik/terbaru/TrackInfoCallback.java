/*
 * Takes track info for one item and copies it into the owner's track-info fields, using empty
 * artist, album and year when none arrived; the shoutcast field is always cleared. It first
 * dismisses dialog 3 and stops the pending lookup, then refreshes the view, clears the lookup
 * state and shows dialog 2.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio414912 owner;
    final AudioItem item;

    TrackInfoCallback(Audio414912 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.cancelTrackInfoLoading();
      owner.trackInfoTitle = item.title;
      if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      }
      else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";          
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfoView();
      owner.showingTrackInfo = true;
      owner.clearTrackInfoState();
      owner.showDialog(2);        
    }
  }
