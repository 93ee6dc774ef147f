/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Every step writes
 * a PlaylistStatus to private SharedPreferences, so the static isBusy and isExpanding helpers can
 * read progress without a service instance. A load stores its result in the static
 * currentPlaylist, which later expand and save requests read. An expand therefore needs an earlier
 * successful load, or a setCurrentPlaylist call. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the worker's loader and builder and stops the service.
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

public class Audio575131_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes the status on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the most recent loader, whether it loads or saves, so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives each service instance for as long as the process lives and is shared
     * by all later requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request and never cleared on this instance, so every later load or
     * expand handled by it reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio575131_PlaylistManager() {
        super("Audio575131_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any saved
     * copy is read whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio575131_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every outcome except a fresh read. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING when the loader reports a cancellation without an error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        boolean isOk = false;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStartMillis = System.currentTimeMillis();
                loader.load(this, filename);
                final boolean isCancelled = loader.isCancelled();
                final boolean isError = loader.hasFailed();
                if (!isCancelled && !isError) {
                    // Age is measured from the moment before the load began. For example, a start
                    // of 1,000,000 and a timestamp of 900,000 give an age of 100,000 ms.
                    final long ageMillis = loadStartMillis - loader.timestamp;
                    // A positive limit rejects a timestamp in the future (negative age) as well as
                    // an old one. With the one-day default, an age of 100,000 ms passes and an age
                    // of 90,000,000 ms is STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        isOk = true;
                    }
                } else if (isError) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // AudioService is told only about a fresh, successfully read playlist, never a stale or
        // failed one.
        if (isOk) {
            AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored. valueOf works here because setStatus is
     * the only writer and it stores enum names.
     */
    static PlaylistStatus readStatus(final ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = app.getSharedPreferences(
                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Static initializers below call this. It returns a literal, so their order in the class does
     * not matter.
     */
    public static String getKeyPrefix() {
        return "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.";
    }

    static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";

    static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";

    static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";

    static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";


    static final String EXTRA_FILENAME = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
     * and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";


    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean isOk = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            isOk = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Builds a new loader around the playlist and keeps it in the shared field, so a
            // cancel request or onDestroy can reach this save too.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                isOk = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException from save also falls through to here, after its stack trace is printed.
        if (!isOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first, so broadcastError and the not-loaded broadcast can report
     * it at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after, from any
                // context in the process, sees this value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last, so callers must call setStatus before this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The EXPANDING status also counts as busy for both loading and saving in the two checks
     * below.
     */
    static boolean isExpanding(final ContextWrapper app) {
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(final ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(final ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request reaches onHandleIntent, since onCreate runs before the first
        // onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled on teardown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load a playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent sends 0 for no
                // limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist theLoadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from the flag or from either worker object, because
                    // onStartCommand may set any of them during loadPlaylist.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (theLoadedPlaylist != null) {
                            if (theLoadedPlaylist != null) { // Only broadcast if the loaded playlist is usable
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on success, so a failed or
                                // stale load keeps the earlier playlist for later expand and save
                                // requests.
                                setCurrentPlaylist(theLoadedPlaylist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, theLoadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Covers stale, missing and unreadable files. The receiver tells them
                            // apart by the EXTRA_STATUS value.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Reached even when the load itself succeeded, because a cancellation
                        // overrides the result and the playlist is then neither broadcast nor
                        // stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) { // Expand a playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist rawPlaylist = getCurrentPlaylist();
                if (rawPlaylist != null) {
                    final String rawPlaylistId = rawPlaylist.id;
                    // Missing extras give 0, which is never a valid resource id, so getStringArray
                    // below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off, but a null name with the flag set still
                    // reaches savePlaylist, which ends in ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = (!"".equals(savedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that came during an
                    // earlier request stops this one without building anything.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else {
                        if (rawPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the raw playlist's id and name and
                                // copies its tracks before the new ones are added.
                                expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.files = rawPlaylist.files;
                                    expander.titles = rawPlaylist.titles;
                                    expander.descriptions = rawPlaylist.descriptions;
                                    expander.types = rawPlaylist.types;
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks or build
                    // runs. The result is then thrown away and nothing is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also becomes the
                        // current playlist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) { // Only broadcast if the expanded playlist is usable
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see the expansion
                        // before SAVING or SAVED is written.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else { // if (expandedPlaylist != null)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved as it is. A null playlist or a missing filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand(...)
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here and not in onHandleIntent, because a request queued behind the running
            // one would only reach the worker after that request had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // loader or builder a second time.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
