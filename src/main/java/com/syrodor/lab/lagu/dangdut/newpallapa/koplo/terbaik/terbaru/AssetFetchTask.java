package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file shipped in the assets; the result is null when they cannot be read. */
public class AssetFetchTask extends InfoLoadTask<AssetFileDescriptor> {
    public AssetFetchTask(InfoLoadListener listener) {
        super(listener);
    }

    public AssetFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    /**
     * Only files[0] is read; any further descriptors are ignored.
     */
    protected String doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset's descriptor can point into the packed
            // APK. Reading the whole descriptor would start at the wrong byte.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable or unsupported media makes setDataSource() throw, which is reported as a
            // null result.
            return null;
        } finally {
            // This task owns the descriptor. The retriever is released before the file is closed,
            // and both happen on success and on failure.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
