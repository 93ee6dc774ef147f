/*
 * Keeps an in-memory audio cache map for the current cache file, starts download, load, save and
 * update services for it, and turns their local broadcasts into its own AudioCache broadcasts.
 * Callers reach it through the binder or through onStartCommand actions. download queues a
 * FileDownloader job, marks the key pending, raises a counter and holds a foreground notification
 * until the matching replies bring the counter back to zero. Maps for several cache files are
 * shared through a static concurrent table keyed by file name; startSaver publishes a map there
 * before handing only the name to the saver. A save or load of a name already in progress is
 * skipped, and lastChangeTime against lastSaveTime decides whether the current map needs saving.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * Holds one map per cache file name for the whole process. It stays null until the first
     * putCacheMap with a non-empty key, and it outlives any single service instance, so maps
     * stored here before onDestroy are still found by a later instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Stores map under key, or removes the entry when map is null. A null or empty key is ignored
     * entirely, so such a call does not even create the table.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            // The table is created on first use. ConcurrentHashMap rejects null keys and values,
            // which the key check and the null-map branch below already rule out.
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (AudioCacheService.cacheMaps != null) {
                if (map != null)
                    AudioCacheService.cacheMaps.put(key, map);
                else
                    AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been stored, or when nothing is
     * stored under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null)
            return AudioCacheService.cacheMaps.get(key);
        return null;
    }

    /**
     * Name of the cache file the live cacheMap belongs to, empty until a file is made current.
     * Download jobs carry it, and replies are compared with it to tell whether they belong to the
     * live map.
     */
    private String currentFileName = "";
    /**
     * Name handed to the save in progress. startSaver skips a second save of the same name, and
     * the saver receiver only acts on replies naming it; a reply clears it again.
     */
    private String savingFileName;
    /**
     * Name handed to the plain load in progress. startLoader skips the same name while it is set,
     * and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFileName;
    /**
     * File name whose load waits until the current save ends. The saver receiver starts that load
     * and clears it on any reply for savingFileName, and startLoader clears it when it loads that
     * name directly.
     */
    private String queuedFileName = "";
    /**
     * Keys whose downloads were queued or reported as downloading. The set is created on first add
     * and set back to null when its last key is removed, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding downloads. Each path that lowers it clamps it at zero and, on reaching
     * zero, saves the current map if changed and removes the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * Wall-clock time of the last status change, load or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFileName.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes text and bar on the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is null while unregistered; onCreate registers only the ones still null,
     * and onDestroy nulls them after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast, when it is not null.
     */
    private StatusListener externalListener;
    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Turns delete results reported by a cache map into DELETED or ERROR broadcasts. It is
     * attached to each map that becomes current.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result)
                AudioCacheService.this.broadcastDeleted(key, path);
            else {
                // The error text names the path that could not be deleted, while key is sent in
                // the FILE extra.
                String message = getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(key, message);
            }
        }
    };
    /**
     * Starts with only the delete listener; onCreate attaches statusListener. switchToFile and the
     * loader receiver replace it as the current file changes, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to each current map. Every state change stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true, and is then sent as a STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChange(String fileName, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, which a receiver can turn back into the constant
            // with CacheState.valueOf.
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATUS", state.name());
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILE", fileName);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null)
                AudioCacheService.this.externalListener.onStatusChange(fileName, state);
        }
    };

    /**
     * Saves the live map under currentFileName only when something changed since the last
     * confirmed save. startSaver then still skips an empty name or a name already being saved.
     */
    private void saveCurrent() {
        if (AudioCacheService.this.hasUnsavedChanges()) {
            AudioCacheService.this.startSaver(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
        }
    }

    /**
     * Sets a notfound_ flag for fileName in the private AudioCacheService preferences, which makes
     * later loadAndMerge calls skip that name. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a getBoolean right after already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is stored in the static table under fileName before the saver starts, because the
     * intent carries only the name. A request for the name already in savingFileName is skipped,
     * so repeated requests during one save start a single saver.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(AudioCacheService.this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cache);
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME", fileName);
            AudioCacheService.this.savingFileName = fileName;
            // startForegroundService lets the saver be started while the app is in the background
            // on Android O and later; the started service then has to call startForeground itself
            // within the platform's time limit.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName current. With no stored map, a fresh one gets statusListener, is stored under
     * the name and a load is started for it. With a stored map, that map gets this service's
     * listeners and, when savePrevious is set and it differs from the live map, merge is called on
     * it with the live map before it becomes current.
     */
    private void switchToFile(String fileName, boolean savePrevious) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        if (cache == null) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(AudioCacheService.this.mapListener);
            AudioCacheService.this.cacheMap.statusListener = AudioCacheService.this.statusListener;
            AudioCacheService.putCacheMap(fileName, AudioCacheService.this.cacheMap);
            // startLoader ignores this when the same name is already loading.
            AudioCacheService.this.startLoader(fileName);
        } else {
            cache.deleteListener = AudioCacheService.this.mapListener;
            cache.statusListener = AudioCacheService.this.statusListener;
            if (savePrevious && AudioCacheService.this.cacheMap != null && cache != AudioCacheService.this.cacheMap)
                cache.merge(AudioCacheService.this.cacheMap);
            AudioCacheService.this.cacheMap = cache;
        }
        AudioCacheService.this.currentFileName = fileName;
    }

    /**
     * Both times start at zero, so a fresh service reports no changes until something stamps
     * lastChangeTime. Example: a change at 1000 and a save confirmed at 1500 give false; another
     * change at 1600 gives true.
     */
    private boolean hasUnsavedChanges() {
        return AudioCacheService.this.lastChangeTime > AudioCacheService.this.lastSaveTime;
    }

    /**
     * Uses the audio_cache channel created in onCreate. setOnlyAlertOnce keeps repeated progress
     * updates on the same notification from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (AudioCacheService.this.notificationBuilder == null)
            AudioCacheService.this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return AudioCacheService.this.notificationBuilder;
    }

    /**
     * Unlike saveCurrent this does not check for changes, so it saves whenever startSaver's own
     * checks pass.
     */
    private void saveCache(String fileName) {
        AudioCacheService.this.startSaver(fileName, AudioCacheService.this.cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a key added by download and again by the DOWNLOADING reply
     * is held once.
     */
    private void addPendingDownload(String key) {
        if (AudioCacheService.this.pendingDownloads == null)
            AudioCacheService.this.pendingDownloads = new ArraySet<>();
        AudioCacheService.this.pendingDownloads.add(key);
    }

    /**
     * The key goes in FROM_URI and the path in TO_PATH, the same extras used by DOWNLOADED and
     * ALREADY_IN_CACHE.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", key);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH", path);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load becomes current and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME", fileName);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", key);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH", path);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader without the merge flag, so its reply takes the plain branch of the
     * loader receiver. A null or empty name, or the one already loading, is ignored. Clearing a
     * matching queuedFileName keeps the saver receiver from loading the same name a second time.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(AudioCacheService.this.loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME", fileName);
        AudioCacheService.this.loadingFileName = fileName;
        startService(intent);

        if (fileName.equals(AudioCacheService.this.queuedFileName))
            AudioCacheService.this.queuedFileName = "";
    }

    /**
     * Downloads without overwrite or autoplay and returns download's result.
     */
    public final boolean downloadFile(String key) {
        return AudioCacheService.this.download(key, false, false, null);
    }

    /**
     * length is called before any null check, so fileName must not be null. With a live map and a
     * non-empty current name, the old map is kept in the table and saved, then switchToFile runs
     * without merging. Example: current a, call with b: the map for a is stored and saved, then b
     * is loaded or reused. With a live map but no current name yet, switchToFile merges the live
     * map into b's stored map, if any.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0)
            return;

        if (AudioCacheService.this.cacheMap != null) {
            if (fileName.equals(AudioCacheService.this.currentFileName))
                return;

            if (AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0) {
                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                AudioCacheService.this.saveCache(AudioCacheService.this.currentFileName);
            } else {
                AudioCacheService.this.switchToFile(fileName, true);
                return;
            }
        }

        AudioCacheService.this.switchToFile(fileName, false);
    }

    /**
     * Asks the loader to read fileName with MERGE_AND_DELETE set; the loader receiver then merges
     * the result with the live map and deletes that file. Names flagged not found and the current
     * name are skipped. Unlike startLoader it does not set loadingFileName, so merges are not
     * limited to one at a time.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() <= 0)
            return;

        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = AudioCacheService.this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
        }

        if (notFound || fileName.equals(AudioCacheService.this.currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME", fileName);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Falls back to CacheItem.empty() when there is no live map, as after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.getItem(key);

        return CacheItem.empty();
    }

    /**
     * This setter and the two after it forward to the live map and do nothing when there is none.
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (AudioCacheService.this.cacheMap != null)
            AudioCacheService.this.cacheMap.setState(key, state);
    }

    public final void setProgress(String key, int progress) {
        if (AudioCacheService.this.cacheMap != null)
            AudioCacheService.this.cacheMap.setProgress(key, progress);
    }

    public final void setCached(String key, boolean cached) {
        if (AudioCacheService.this.cacheMap != null)
            AudioCacheService.this.cacheMap.setCached(key, cached);
    }

    /**
     * isKnown and isCached report false when there is no live map.
     */
    public final boolean isKnown(String key) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.isKnown(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.isCached(key);
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no live map.
     */
    public final String getFilePath(String key) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Sends ERROR with a message text. The FILE extra carries whatever the caller passes; the
     * delete paths in this class pass a cache key.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILE", fileName);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message extra, for failures that come without
     * text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILE", "");
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return AudioCacheService.this.pendingDownloads != null && key != null && AudioCacheService.this.pendingDownloads.contains(key);
    }

    /**
     * Sent when the loader or saver reports a cancel for the name it is working on.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME", fileName);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * queued; false for a null or empty key, with no live map, or while storage is unavailable.
     * Example: a cached key whose file still exists gets state READY and an ALREADY_IN_CACHE
     * broadcast without downloading; if the file is gone it falls through and is queued again.
     * With overwrite set the cached-file check is skipped.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (AudioCacheService.this.isPending(key))
            return true;

        String path;
        if (AudioCacheService.this.cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && AudioCacheService.this.cacheMap.isCached(key)) {
                path = AudioCacheService.this.cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", key);
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // While cache storage is unavailable nothing is queued and false is returned.
            if (CachePrefs.isCacheAvailable()) {
                // Clearing the content text drops the file name left on the shared builder by an
                // earlier progress update.
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised for every download that is queued. Only the downloader
                // and updater receivers lower it, and the foreground notification stays up until
                // it reaches zero.
                AudioCacheService.this.activeDownloadCount++;
                // Every queued download calls startForeground with the same id, so the one
                // notification is replaced rather than stacked.
                startForeground(R.id.audio_download_notification, notification);
                AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // The directory is created before the target path is chosen so the downloader can
                // write into it; mkdirs returns false when it already exists, and that result is
                // not used.
                File dir = new File(AudioCacheService.this.cacheMap.getDirectory());
                dir.mkdirs();
                // The path is stored in the map before the job starts, so TO_PATH below and later
                // getFilePath calls give the same path.
                path = AudioCacheService.this.cacheMap.makeFileName(key);
                AudioCacheService.this.cacheMap.setFileName(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", key);
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH", AudioCacheService.this.cacheMap.getFilePath(key));
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", autoplay);
                // The current file name rides with the job and is read back from the
                // FileDownloader replies, where it is compared with currentFileName.
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFileName);
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The caller's overwrite only decides whether the cached-file check above is
                // skipped; the job itself is sent with OVERWRITE false.
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // With text/html among the types to reject, an HTML response is not kept as the
                // audio file.
                intent.putStringArrayListExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Once the key is pending, a second download call for it before any reply returns
                // true at the top without queuing another job.
                AudioCacheService.this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only sends a CANCEL action to FileDownloader for keys in QUEUED or DOWNLOADING. State,
     * pending set and counter change later, when the CANCELLED reply arrives.
     */
    public final void cancelDownload(String key) {
        if (AudioCacheService.this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = AudioCacheService.this.cacheMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", key);
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key, whether its file is deleted in the background, was already
     * gone, or has an empty stored path; false when the key is not cached, empty, there is no live
     * map, or storage is unavailable. A missing file updates the map at once without a broadcast;
     * otherwise the update and the DELETED or ERROR broadcast come from the task's completion
     * callback.
     */
    public final boolean deleteFile(String key) {
        if (AudioCacheService.this.cacheMap != null && key != null && key.length() > 0 && CachePrefs.isCacheAvailable()) {
            if (AudioCacheService.this.cacheMap.isCached(key)) {
                String value = AudioCacheService.this.cacheMap.getFilePath(key);
                if (value != null && value.length() > 0) {
                    File file = new File(value);
                    if (file.exists()) {
                        // key and value are effectively final, so the callback works on the same
                        // key and path that were handed to the task.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.CompletionListener() {
                            @Override
                            public final void onComplete(boolean result) {
                                if (result) {
                                    AudioCacheService.this.cacheMap.setCached(key, false);
                                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(key, value);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, value);
                                    AudioCacheService.this.broadcastErrorMessage(key, message);
                                }
                            }
                        });
                        deleteTask.execute(value);
                        return true;
                    } else {
                        AudioCacheService.this.cacheMap.setCached(key, false);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, through which bound clients
     * call the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a live map with statusListener exists and
     * registers the four receivers. Each receiver is registered only when its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheService.this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheService.this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            AudioCacheService.this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map equal to AudioCacheMap.EMPTY is treated like no map and replaced by a fresh one.
        if (AudioCacheService.this.cacheMap == null || AudioCacheService.this.cacheMap == AudioCacheMap.EMPTY)
            AudioCacheService.this.cacheMap = new AudioCacheMap(AudioCacheService.this.mapListener);
        // Needed because the map created at field declaration carries only the delete listener.
        AudioCacheService.this.cacheMap.statusListener = AudioCacheService.this.statusListener;
        if (AudioCacheService.this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.downloaderReceiver = new FileDownloaderReceiver();
            if (AudioCacheService.this.downloaderReceiver != null)
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.downloaderReceiver, filter);
        }
        if (AudioCacheService.this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.saverReceiver = new AudioCacheSaverReceiver();
            if (AudioCacheService.this.saverReceiver != null) {
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.saverReceiver, filter);
                // Starting from an empty name means no saver reply is matched until startSaver
                // records a new name.
                AudioCacheService.this.savingFileName = "";
            }
        }
        if (AudioCacheService.this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (AudioCacheService.this.loaderReceiver != null) {
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.loaderReceiver, filter);
                AudioCacheService.this.loadingFileName = "";
            }
        }
        if (AudioCacheService.this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (AudioCacheService.this.updaterReceiver != null)
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before saveCurrent, so the save started here is not answered
     * within this instance; startSaver leaves the map in the static table under currentFileName.
     * Listeners are then detached because that map outlives the service in the table.
     */
    @Override
    public void onDestroy() {
        if (AudioCacheService.this.downloaderReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            AudioCacheService.this.downloaderReceiver = null;
        }
        if (AudioCacheService.this.saverReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(saverReceiver);
            AudioCacheService.this.saverReceiver = null;
            AudioCacheService.this.savingFileName = "";
        }
        if (AudioCacheService.this.loaderReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            AudioCacheService.this.loaderReceiver = null;
            AudioCacheService.this.loadingFileName = "";
        }
        if (AudioCacheService.this.updaterReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(AudioCacheService.this.updaterReceiver);
            AudioCacheService.this.updaterReceiver = null;
        }
        // Runs only if a status change, load or merge happened after the last confirmed save.
        saveCurrent();
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.statusListener = null;
            AudioCacheService.this.cacheMap.deleteListener = null;
        }
        AudioCacheService.this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent's action; a null intent or action throws here. START_NOT_STICKY
     * means the system does not recreate the service with a null intent after killing it.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no FILENAME is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0)
                fileName = AudioCacheService.this.currentFileName;
            // With ONLY_IF_CHANGED set, saving happens only if hasUnsavedChanges is true;
            // otherwise it is unconditional apart from startSaver's own checks.
            boolean changesOnly = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ONLY_IF_CHANGED", false);
            if (!changesOnly || AudioCacheService.this.hasUnsavedChanges())
                AudioCacheService.this.saveCache(fileName);
        } else if (action.equals("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0)
                fileName = AudioCacheService.this.currentFileName;
            // Only starts the loader; the loader receiver makes the loaded map current only if the
            // name is still the current one when the reply arrives.
            AudioCacheService.this.startLoader(fileName);
        } else if (action.equals("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT");
            AudioCacheService.this.download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
            AudioCacheService.this.deleteFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Applies FileDownloader replies to the live map when the reply's file name is current or the
     * live map already knows the key. DOWNLOADED, CANCELLED and ERROR for such a key lower
     * activeDownloadCount when the key is current or pending; on reaching zero the map is saved if
     * changed and the foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUDIO_CACHE_FILENAME");
            // False for replies without a file name or for jobs queued while another file was
            // current.
            boolean isCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
                // Re-adding a key already queued by download has no effect, since the set ignores
                // duplicates.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isKnown(key))) {
                    String path = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", key);
                    broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decrement = false;
                String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isKnown(key)) {
                        String path = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent comes back in the reply because download put
                        // it in the job; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the key is removed from pendingDownloads below, because
                        // isPending would be false afterwards.
                        if (isCurrent || AudioCacheService.this.isPending(key))
                            decrement = true;

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        if (decrement) {
                            AudioCacheService.this.activeDownloadCount--;
                            // Example: two downloads raise the count to 2. The first DOWNLOADED
                            // leaves 1 and keeps the notification; the second reaches 0, saves if
                            // changed and calls stopForeground(true), which also removes the
                            // notification.
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the key was known to the live map and handled above, so
                    // such a download is recorded both in the live map and, through the updater,
                    // in its own cache file.
                    if (!isCurrent) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH");
                        // The updater needs both the other file's name and the path; a reply
                        // missing either is not passed on.
                        if (fileName != null && fileName.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.KEY", key);
                            updaterIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Updates the shared notification's text and progress bar; nothing in the map is
            // changed here.
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isKnown(key))) {
                    long downloaded = intent.getLongExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TO_PATH");
                    String description = "";
                    if (path != null) {
                        // show only the file name part of the path
                        int ix = path.lastIndexOf('/');
                        // The backslash is tried only when no slash is found. Example:
                        // /x/y/song.mp3 gives song.mp3, and a path with neither separator is shown
                        // whole.
                        if (ix < 0)
                            ix = path.lastIndexOf('\\');
                        if (ix >= 0)
                            description = path.substring(ix + 1);
                        else
                            description = path;
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(description)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    // Notifying with the same id as startForeground replaces the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The state becomes CANCELLED for any current or known key, but only current or
            // pending keys leave the pending set and lower the counter.
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isKnown(key))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // The state becomes ERROR for any current or known key; only current or pending keys
            // leave the pending set and lower the counter.
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isKnown(key))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded; without one, broadcastError
                    // sends ERROR with an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE", message);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    } else
                        AudioCacheService.this.broadcastError();

                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes set by MERGE_AND_DELETE. A merge reply folds another
     * cache file into the live map and deletes that file; a plain reply for the current name makes
     * the loaded map current. In plain mode CANCELLED, FILE_NOT_FOUND and ERROR are acted on only
     * for loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge reply for the current file itself is ignored.
                        if (fileName.equals(AudioCacheService.this.currentFileName))
                            return;
                        // The loaded map is looked up in the static table under fileName; with no
                        // entry the reply is dropped.
                        AudioCacheMap otherCache = AudioCacheService.getCacheMap(fileName);
                        if (otherCache == null)
                            return;
                        otherCache.deleteListener = AudioCacheService.this.mapListener;
                        otherCache.statusListener = AudioCacheService.this.statusListener;
                        // Example: live map for a.cache and a merge reply for b.cache. The map of
                        // b gets the listeners, merge is called on it with the map of a, it
                        // becomes cacheMap and is stored under a.cache, then b.cache is deleted,
                        // flagged not found and removed from the table.
                        if (otherCache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                            otherCache.merge(AudioCacheService.this.cacheMap);
                        AudioCacheService.this.cacheMap = otherCache;
                        AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File file = AudioCacheService.this.getFileStreamPath(fileName);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.CompletionListener() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // the merged file is removed silently
                                }
                            });
                            deleteTask.execute(path);
                        }
                        // The flag is set without waiting for the delete, so later loadAndMerge
                        // calls skip this name even if the delete fails.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null)
                            AudioCacheService.cacheMaps.remove(fileName);
                        // Stamping the change time makes the merged map count as unsaved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // If the table now holds a different map for fileName than the live one,
                        // merge is called on it with the live map and it becomes current.
                        AudioCacheService.this.switchToFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName))
                            AudioCacheService.this.queuedFileName = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            // In merge mode a missing file is only flagged, so it is not requested again; no
            // broadcast is sent.
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode produce no broadcast.
                if (!mergeAndDelete &&
                        fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies only for the name in savingFileName, clears it so the next save of
     * that name can start, then starts the load waiting in queuedFileName, if any. Only SAVED
     * stamps lastSaveTime, so after CANCELLED or ERROR the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // The reply time, not the time the save started, is what hasUnsavedChanges
                    // compares with.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads in other cache files. For a
     * pending key, SAVED, CANCELLED and ERROR each remove it and lower activeDownloadCount as the
     * downloader receiver does. SAVED also fires the autoplay intent and broadcasts DOWNLOADED
     * whether or not the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: a key queued under a.cache finishes while b.cache is current. If
                    // the live map knows the key, the downloader receiver already removed it and
                    // lowered the counter, so here it is not pending and only the broadcast is
                    // sent; otherwise this branch lowers the counter.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else
                        AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            // A cancelled or failed update only settles the pending set and counter; no broadcast
            // is sent.
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
