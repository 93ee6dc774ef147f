package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414913$17 implements TrackInfoCallback {

    final AudioItem item;

    final Audio414913 audio;

    Audio414913$17(Audio414913 ctx, AudioItem item) {
        audio = ctx;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed before dialog 2, the track info dialog, is shown.
        audio.removeDialog(3);
        Audio414913.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            // With no track info, the artist, album and year are blanked so values from an earlier
            // item are not shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio414913.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio414913.access$5500(audio);
        audio.showDialog(2);
    }
}
