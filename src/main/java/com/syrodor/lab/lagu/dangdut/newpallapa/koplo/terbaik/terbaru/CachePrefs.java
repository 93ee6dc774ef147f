package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.os.Environment;

/**
 * Every check here comes down to external storage being mounted. E.g. MEDIA_MOUNTED_READ_ONLY
 * counts as unavailable.
 */
public class CachePrefs {
    /** The cache lives on external storage (see AudioCacheMap.getDirectory), usable while it is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are played while the cache storage is usable. */
    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    /** Queued downloads start on their own while the cache storage is usable. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheAvailable();
    }
}
