/*
 * Immutable holder for three tags; the package-private constructor lets only code in this package
 * create one.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/** A file's tags; a missing tag is "". */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
