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
      Audio414912.access$5300(owner);
      Audio414912.access$5500(owner);
      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";          
      owner.trackComment = "";
      owner.trackLocation = item.location;
      Audio414912.access$5100(owner);
      owner.trackInfoShown = true;
      owner.showDialog(2);        
    }
}
