package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URL. Each entry names its downloaded
 * file inside the cache directory. The map is used on the main thread and written by the saver on
 * its worker thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called by setState() after the lock is released.
     */
    StatusListener statusListener;
    DeleteResultListener deleteListener;
    /**
     * Insertion order is kept, and put() on an existing key leaves the key in its first position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock. An unknown key gets a new, default entry, so every setter also adds
     * the key.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the entries of other, which replace this map's entries of the same key unless only
     * this map's entry is cached. A cached file left without an entry by that is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Files to delete are gathered under the locks and deleted after both are released. File
        // I/O and listener calls then run without holding either map.
        Map<String, String> dropped = new LinkedHashMap<String, String>();
        // Locks other first, then this.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = this.items.get(entry.getKey());
                    CacheItem theirs = entry.getValue();
                    // Our cached entry wins over an uncached one. For example, ours cached as
                    // "a_1" and theirs not cached: ours is kept and nothing is deleted.
                    if (mine != null && mine.cached && !theirs.cached)
                        continue;
                    // Example: ours cached as "a_1" and theirs named "a_2". Then a_1's path is
                    // queued for deletion and their entry replaces ours.
                    if (mine != null && mine.cached && !mine.filePath.equals(theirs.filePath))
                        dropped.put(entry.getKey(), this.getFilePath(entry.getKey()));
                    this.items.put(entry.getKey(), theirs);
                }
            }
        }
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            // delete() returns false when the file is already gone. The listener gets that result
            // for each key.
            boolean result = new File(entry.getValue()).delete();
            if (this.deleteListener != null)
                this.deleteListener.onDeleteResult(entry.getKey(), entry.getValue(), result);
        }
    }

    public synchronized boolean isKnown(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.cached;
    }

    /**
     * The full path of the file of the entry for key. An argument that is not a key is taken as a file
     * name in the cache directory. Empty when there is no name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        // A key with no entry is itself used as the file name.
        String name = item != null ? item.filePath : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(this.getDirectory(), name).getAbsolutePath();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The state is set under the lock, but the listener runs outside it. An unknown key gets a new
     * entry.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            this.itemFor(key).state = state;
        }
        if (this.statusListener != null)
            this.statusListener.onStatusChange(key, state);
    }

    public synchronized void setCached(String key, boolean cached) {
        this.itemFor(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        this.itemFor(key).progress = progress;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // Never null: an unknown key yields CacheItem.empty(), and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own folder on external storage, which it may write without a permission. */
    public String getDirectory() {
        // Only builds the path; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru/files/audio_cache").getAbsolutePath();
    }

    /** A new name for a download of key, so a fresh download never replaces an older file. */
    public String makeFileName(String key) {
        // Example: a key whose hashCode() is 255, at time 1000, gives "ff_1000". A negative hash
        // gives eight hex digits, such as "ffffffff" for -1.
        return Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis();
    }

    public synchronized void setFileName(String key, String name) {
        this.itemFor(key).filePath = name;
    }

    /** The cache file format: one JSON object per key with the item's fields. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("cached", item.cached);
            value.put("filePath", item.filePath);
            // The state is stored by its enum name. fromJson() reads it back with valueOf(), so
            // renaming a CacheState constant makes older files unreadable.
            value.put("state", item.state.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A parsed map has no delete listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.cached = value.getBoolean("cached");
            item.filePath = value.getString("filePath");
            // valueOf() throws IllegalArgumentException for a name with no matching constant.
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.progress = value.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
