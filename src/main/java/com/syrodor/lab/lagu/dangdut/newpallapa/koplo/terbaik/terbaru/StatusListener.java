/*
 * Callback handed the new cache state of a file, keyed by file name.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

public interface StatusListener {
    void onStatusChange(String fileName, CacheItem.CacheState state);
}
