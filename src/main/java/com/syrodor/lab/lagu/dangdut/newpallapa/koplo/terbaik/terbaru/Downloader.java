package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page ("/7.html" on the stream's server) over HTTP. The result is
 * the page, or null when it could not be fetched.
 */
public class Downloader extends InfoLoadTask<String> {

    /** Receives the parsed statistics, or the stream URL and an error code when there are none. */
    public interface Listener {
        void onResult(DownloadResult result);

        /** error: -1 the server answered with something other than a status page, -2 the page
         * could not be fetched, -3 the server answered with an error status. */
        void onError(String url, int error);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;
    private String url;
    private int error;

    public Downloader(InfoLoadListener listener) {
        super(listener);
        // The raw page goes to the InfoLoadListener; with listener null, onPostExecute parses
        // nothing.
        this.listener = null;
    }

    public Downloader(Listener listener) {
        // The cast picks the InfoLoadListener constructor, since a bare null would match both.
        super((InfoLoadListener) null);
        this.listener = listener;
    }

    protected String doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers send the page only to browsers; anything else gets the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Codes of 400 and up are reported as -3 without reading the body.
            if (connection.getResponseCode() >= 400) {
                error = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read() blocks until it has at least one byte, so this loop ends only at end of
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // Set before returning the page: if DownloadResult finds no status page in it, onError
            // reports -1.
            error = -1;
            // Decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onPostExecute(String html) {
        // The base class calls its listeners first. Here its listener is null when a Listener was
        // given.
        super.onPostExecute(html);
        if (listener != null) {
            DownloadResult result = new DownloadResult(html);
            if (result.valid) {
                listener.onResult(result);
            } else {
                listener.onError(url, error);
            }
        }
    }
}
