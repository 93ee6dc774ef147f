package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Download callback bound to one item; a successful result is passed to the outer activity along
 * with that item.
 */
final class Audio575131_TrackDownloadCallback implements Downloader.Listener {
    final Audio575131 owner;
    final AudioItem item;

    Audio575131_TrackDownloadCallback(Audio575131 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The result goes out with the item this listener was built for.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the URL as the last bad HTML; other errors are ignored.
        if (error == -3 || error == -1) {
            // Each later failure overwrites this, so only the latest URL is kept.
            this.owner.lastBadHtml = url;
        }
    }
}
