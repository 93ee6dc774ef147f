package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/** Receives a file's tags from AssetFetchTask or RemoteLoadTask; null when they could not be read. */
public interface TrackInfoListener {
    /**
     * A null info means the tags could not be read, so check it before use.
     */
    void onTrackInfo(TrackInfo info);
}
