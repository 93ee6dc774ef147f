package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

final class Audio414913_TrackDownloadCallback implements Downloader.Listener {

    final AudioItem item;

    final Audio414913 audio;

    Audio414913_TrackDownloadCallback(Audio414913 ctx, AudioItem item) {
        audio = ctx;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        // The result is handed to the outer activity together with the item this listener was
        // created for.
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 keep the message as the last bad HTML; -2 and any other code are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;

            case -2:
            default:
                break;
        }
    }
}
