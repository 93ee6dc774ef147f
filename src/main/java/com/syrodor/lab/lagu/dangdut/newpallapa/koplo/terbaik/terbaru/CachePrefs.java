package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.os.Environment;

public class CachePrefs {
    /** The cache lives on external storage (see AudioCacheMap.getDirectory), usable while it is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
