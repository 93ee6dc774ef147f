package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads what the track-info dialog shows for one track, off the main thread: a live stream's
 * status page (Downloader) or a file's tags (AssetFetchTask, RemoteLoadTask). The result is the
 * status text, in the format DownloadResult parses; for a file it carries no listeners, the
 * file's bitrate and its "artist - title" tags as the song title. Listeners are called on the
 * main thread, and not at all once the task is cancelled.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, String> {

    public interface InfoLoadListener {
        void onInfoLoaded(String html);
    }

    private final InfoLoadListener infoListener;
    private final TrackInfoListener trackInfoListener;

    /** The file's tags, once a file loader has read them. */
    TrackInfo trackInfo;

    InfoLoadTask(InfoLoadListener listener) {
        infoListener = listener;
        trackInfoListener = null;
    }

    InfoLoadTask(TrackInfoListener listener) {
        infoListener = null;
        trackInfoListener = listener;
    }

    /**
     * Each constructor sets only one of the two listeners. trackInfo stays null unless readTags
     * ran.
     */
    protected void onPostExecute(String html) {
        if (infoListener != null) {
            infoListener.onInfoLoaded(html);
        }
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(trackInfo);
        }
    }

    /** Keeps the retriever's tags in trackInfo and returns them as a status text. */
    String readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));

        String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        int kbps = 0;
        try {
            // The tag is in bits per second, so "128000" becomes 128. A missing tag reads as "",
            // fails to parse, and leaves 0.
            kbps = Integer.parseInt(bitrate) / 1000;
        } catch (NumberFormatException e) {
            // no bitrate tag
        }

        // "artist - title" when both are present, either one alone, or "" when neither is.
        String song = trackInfo.artist;
        if (title.length() > 0) {
            song = (song.length() > 0) ? song + " - " + title : title;
        }
        // For example, bitrate "128000", artist "A" and title "T" give "0,0,0,0,0,128,A - T".
        return "0,0,0,0,0," + kbps + "," + song;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
