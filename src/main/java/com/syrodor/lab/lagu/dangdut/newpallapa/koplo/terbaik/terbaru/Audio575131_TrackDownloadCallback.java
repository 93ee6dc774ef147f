package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Download callback bound to one item; a successful result is passed to the outer activity along
 * with that item.
 */
final class Audio575131_TrackDownloadCallback implements Downloader.Listener {
    final Audio575131 this$0;
    final AudioItem val$item;

    Audio575131_TrackDownloadCallback(Audio575131 audio575131, AudioItem audioItem) {
        this.this$0 = audio575131;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message as the last bad HTML; other errors are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
