package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * Fetches stream metadata for one item; only a successful fetch shows track info.
 */
final class Audio414910_TrackDownloadCallback implements Downloader.Listener {
	final Audio414910 owner;
	final AudioItem item;

	Audio414910_TrackDownloadCallback(Audio414910 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult streammetadata)
    {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For codes -3 and -1 the message is kept in lastBadHtml; any other failure is dropped
        // without a trace.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }
}
