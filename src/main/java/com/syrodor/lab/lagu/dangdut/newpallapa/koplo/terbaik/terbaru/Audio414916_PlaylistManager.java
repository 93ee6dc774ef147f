/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and
 * expanding merges string-array resources into the playlist through a Playlist.PlaylistBuilder.
 * Each stage is recorded as a PlaylistStatus in shared preferences, so the static is* helpers can
 * query it from other components. EXPAND and SAVE read the static loadedPlaylist, so a successful
 * LOAD or a setLoadedPlaylist call must come first.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414916_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.SAVE";
    /**
     * Shared leading part of the action strings above, exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.";
    private static final String BROADCAST_ERROR = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Unlike ACTION_PREFIX, this prefix has no Audio414916 segment, so receivers must use the
     * EXTRA_* constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.";
    /**
     * These keys are built in the static block at the end of the class by appending a suffix to
     * EXTRA_PREFIX.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID;
    static final String EXTRA_FILENAME;
    static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_MAX_AGE_MILLISECS;
    static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_STATUS;
    static final String EXTRA_TITLES_RES_ID;
    static final String EXTRA_TRACK_TYPES_RES_ID;
    /**
     * Private preferences file holding only PREF_STATUS_KEY, which lets the status outlive this
     * service instance.
     */
    private static final String PREFERENCES_NAME = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND after their work; this class never
     * sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus, used to fill EXTRA_STATUS in
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives between service instances and is shared with callers
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as loading as well, so callers treat an expand as a load in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because an expand request can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when the
     * limit is above 0; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio414916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf needs the stored string to be an
     * enum constant name, which setStatus provides by writing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS_KEY)) {
            String statusName = sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
            return status;
        }
        return status;
    }

    public Audio414916_PlaylistManager() {
        super("Audio414916_PlaylistManager");
    }

    /**
     * Carries the current status name so a receiver can tell which stage failed, plus the filename
     * or playlist id when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind the
     * request being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, a CANCEL included; onHandleIntent does nothing
        // for that action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running, so a save in progress can still finish while
        // the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS_KEY, status.name());
        editor.commit();
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough. On every
     * other path it returns null, and it records STALE, NOT_FOUND or ERROR_LOADING where it
     * applies.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before load(), so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: maxAgeMillis of 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now give an age above the limit, so the status is STALE. A timestamp
                    // later than now gives a negative age and is treated the same way.
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load leaves the status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra allows a cached playlist up to one day old.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the result, so a playlist that finished loading during a
                // cancel is dropped.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver calling
                        // getLoadedPlaylist gets this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                    // why no playlist came back.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = getLoadedPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                // The four ids name string-array resources and default to 0 when absent, so
                // callers must supply all of them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the flag is set and the filename is not the empty
                // string.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder starts from the original playlist's tracks, and
                            // addTracks then adds the resource arrays before build.
                            this.expander.files = originalPlaylist.files;
                            this.expander.titles = originalPlaylist.titles;
                            this.expander.descriptions = originalPlaylist.descriptions;
                            this.expander.types = originalPlaylist.types;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build marks the expander cancelled,
                // and this check then reports CANCELLED_EXPANDING instead of using the result.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving afterwards moves the status on from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in loadedPlaylist; when that is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING with an error broadcast; a failed write ends the same way.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field while the status is SAVING, so onDestroy leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static {
        // The key strings are built here from EXTRA_PREFIX plus a fixed suffix, for example
        // EXTRA_PREFIX + "FILENAME".
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    }
}
