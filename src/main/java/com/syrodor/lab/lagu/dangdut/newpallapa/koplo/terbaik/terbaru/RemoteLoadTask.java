package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file on a web server; the result is null when they cannot be read. */
public class RemoteLoadTask extends InfoLoadTask<String> {
    public RemoteLoadTask(InfoLoadListener listener) {
        super(listener);
    }

    public RemoteLoadTask(TrackInfoListener listener) {
        super(listener);
    }

    protected String doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A source that cannot be read throws a RuntimeException,
            // caught below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The listener gets null.
            return null;
        } finally {
            try {
                // release() declares IOException, so it must be caught here.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
