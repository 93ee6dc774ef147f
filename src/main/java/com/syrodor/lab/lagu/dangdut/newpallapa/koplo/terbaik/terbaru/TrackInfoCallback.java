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
      Audio414912.access$5300(owner);
      owner.trackTitle = item.title;
      if (trackInfo != null) {
        owner.trackArtist = trackInfo.artist;
        owner.trackAlbum = trackInfo.album;
        owner.trackGenre = trackInfo.genre;
      }
      else {
        // Missing track info leaves empty strings rather than null, so the dialog can show blank
        // fields.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";          
      }
      owner.trackComment = "";
      owner.trackLocation = item.location;
      Audio414912.access$5100(owner);
      owner.trackInfoShown = true;
      Audio414912.access$5500(owner);
      owner.showDialog(2);        
    }
  }
