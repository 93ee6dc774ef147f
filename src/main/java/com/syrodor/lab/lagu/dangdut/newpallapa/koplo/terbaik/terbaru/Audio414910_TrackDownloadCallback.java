package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Fetches stream metadata for one item; only a successful fetch shows track info.
 */
final class Audio414910_TrackDownloadCallback implements Downloader.Listener {
	final Audio414910 owner;
	final AudioItem item;

	Audio414910_TrackDownloadCallback(Audio414910 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The result goes out with the item this listener was built for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error)
    {
        // For codes -3 and -1 the URL is kept in lastBadHtml; any other failure is dropped
        // without a trace.
        if (error == -3 || error == -1)
        {
            // Each later -3 or -1 failure overwrites this, so only the latest URL is kept.
            owner.lastBadHtml = url;
            return;
        } else
        {
            return;
        }
    }
}
