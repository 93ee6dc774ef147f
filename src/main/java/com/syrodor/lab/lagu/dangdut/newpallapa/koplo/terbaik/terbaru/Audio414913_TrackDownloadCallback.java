package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Download listener for one item of Audio414913; the owner is kept as audio.
 */
final class Audio414913_TrackDownloadCallback implements Downloader.Listener {

    final AudioItem item;

    final Audio414913 audio;

    Audio414913_TrackDownloadCallback(Audio414913 owner, AudioItem item) {
        audio = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The result is handed to the outer activity together with the item this listener was
        // created for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Codes -3 and -1 keep the URL as the last bad HTML; -2 and any other code are
        // ignored.
        switch (error) {
            case -3:
            case -1:
                // Each later -3 or -1 failure overwrites this, so only the latest URL is kept.
                audio.lastBadHtml = url;
                break;

            case -2:
            default:
                break;
        }
    }
}
