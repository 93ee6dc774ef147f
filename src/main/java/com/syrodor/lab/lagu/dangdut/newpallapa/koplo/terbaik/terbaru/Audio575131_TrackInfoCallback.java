package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Replaces the loading dialog (3) with the track info dialog (2); when trackInfo is null, artist,
 * album and year are set to empty strings.
 */
final class Audio575131_TrackInfoCallback implements TrackInfoListener {
    final Audio575131 this$0;
    final AudioItem val$item;

    Audio575131_TrackInfoCallback(Audio575131 audio575131, AudioItem audioItem) {
        this.this$0 = audio575131;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields must be filled before this call and before showDialog so that the dialog
        // shows the values for this item.
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showDialog(2);
    }
}
