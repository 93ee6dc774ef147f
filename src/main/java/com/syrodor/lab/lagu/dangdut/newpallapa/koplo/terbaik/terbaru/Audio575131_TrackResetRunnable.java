package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Fallback when no track info is available: it shows the item's own title and description, with
 * every other field blank.
 */
final class Audio575131_TrackResetRunnable implements Runnable {
    final Audio575131 this$0;
    final AudioItem val$item;

    Audio575131_TrackResetRunnable(Audio575131 audio575131, AudioItem audioItem) {
        this.this$0 = audio575131;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.refreshTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
