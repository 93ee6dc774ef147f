/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, one intent at a time. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE, and
 * onHandleIntent dispatches each one to loadPlaylist, the expansion steps or savePlaylist, which
 * report their outcome through a local broadcast whose action starts with the action prefix.
 * setStatus writes progress both to a field and to shared preferences, so the static getStatus
 * helpers can read it from any context. The most recently loaded or expanded playlist lives in the
 * static currentPlaylist, which expansion and saving read as their input. Cancellation arrives
 * through onStartCommand on the main thread, and the worker checks for it through volatile fields.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistBuilder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistLoader;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414913_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the persisted status, so the status outlives a
	 * single service instance.
	 */
	private static final String SHARED_PREFERENCES =
			"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager"; //$NON-NLS-1$
	private static final String SHARED_PREFS_STATUS = "STATUS"; //$NON-NLS-1$
	/**
	 * Shared by the request actions below and by the broadcast actions sent back, such as this
	 * prefix followed by broadcast.ERROR.
	 */
	private static final String ACTION_PREFIX =
			"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager."; //$NON-NLS-1$

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	public static final String EXTRA_FILENAME = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist. An intent without the extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414913_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * Broadcasts copy its name to report the last outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by every service instance and by package callers. It is set after a successful load
	 * or expansion and read as the input to expand and save.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. It returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	   		}
	   	}
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right afterward sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs =
				getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPrefs != null) {
			Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set on the main thread by ACTION_CANCEL and never reset in this class. Once set, it marks
	 * later load and expand requests of this instance as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio414913_PlaylistManager() {
		super("Audio414913_PlaylistManager"); //$NON-NLS-1$
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. onHandleIntent only runs after onCreate has returned.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress is not cancelled.
		// A pending or running load or expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending()
						|| this.loader.isRunning())) {
			this.loader.state = LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending()
						|| this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because the worker runs queued intents one at
		// a time. The flags are set on the main thread while the worker may still be in the middle
		// of a request.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// super still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private volatile PlaylistLoader loader;
	
	/**
	 * Returns the playlist only when it was read fresh. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled without failing, the status
	 * stays LOADING and onHandleIntent reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began. Example with
				// maxAge of one day, 86400000: a timestamp 90000000 ms before now gives an age of
				// 90000000, which exceeds maxAge, so the status becomes STALE and null is
				// returned.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// A positive maxAge rejects playlists saved too long ago or dated in the future.
					if (maxAge <= 0L
							|| !(age < 0L || age > maxAge)) {
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Listeners are told here, before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private volatile PlaylistBuilder expander;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always supplies
				// 0, which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once without creating a loader.
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Any of the three cancel signals takes priority over the load result, even
					// when a playlist was read.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent loadMessageIntent = new Intent();
							loadMessageIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
							loadMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							loadMessageIntent.putExtra(EXTRA_STATUS, this.status.name());
							loadMessageIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(loadMessageIntent);
						} else {
							if (playlist != null) {
								Intent loadMessageIntent = new Intent();
								loadMessageIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
								loadMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadMessageIntent.putExtra(EXTRA_FILENAME, filename);
								loadMessageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(loadMessageIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				// Each resource id defaults to 0 when absent, and getStringArray resolves them
				// below.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistId = null;
				boolean saveAfterExpanding = false;
				// Expansion needs an already loaded playlist. Without one, it ends with
				// ERROR_EXPANDING further down.
				Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the filename is not
					// empty.
					saveAfterExpanding = 
							(!"".equals(filename) //$NON-NLS-1$
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
					        Resources res = this.getResources();
					        if (res != null) {
						        this.expander =
						        		new PlaylistBuilder(
						        				basePlaylist.id,
						        				basePlaylist.name);
						        if (this.expander != null) {
							        String[] files = res.getStringArray(filesRes);
							        String[] titles = res.getStringArray(titlesRes);
							        String[] descriptions = res.getStringArray(descriptionsRes);
							        String[] trackTypes = res.getStringArray(trackTypesRes);
				    				// The builder starts from the base playlist's id, name and
				    				// track lists. addTracks then receives the four resource
				    				// arrays before build produces the new playlist.
				    				this.expander.files = basePlaylist.files;
				    				this.expander.titles = basePlaylist.titles;
				    				this.expander.descriptions = basePlaylist.descriptions;
				    				this.expander.types = basePlaylist.types;

				    				playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						        }
					        }
						}
					}
				}
				// The checks run in this order: no base playlist, then a cancelled expander, then
				// a failed build. Only a non-null result counts as EXPANDED.
				if (basePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else if (this.expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// Listeners, the broadcast below and currentPlaylist all get the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandMessageIntent = new Intent();
							expandMessageIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							expandMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandMessageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(expandMessageIntent);
						}
						// Saving comes after the broadcast, so receivers hear EXPANDED before any
						// SAVED or ERROR broadcast for the same request.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING when it
				// is null.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Checks the inputs, then writes through a PlaylistLoader built around the playlist. That
	 * loader is stored in the loader field, where a cancel request sets its state, but onDestroy
	 * leaves it alone while status is SAVING. The status ends as SAVED with a PLAYLIST_SAVED
	 * broadcast, or as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist thePlaylist, String theFilename) {
		if (thePlaylist == null
				|| theFilename == null
				|| "".equals(theFilename)) { //$NON-NLS-1$
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFilename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(thePlaylist);
			if (this.loader != null) {
				try {
					this.loader.save(this, theFilename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent saveMessageIntent = new Intent();
					saveMessageIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
					saveMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveMessageIntent.putExtra(EXTRA_FILENAME, theFilename);
					this.broadcastManager.sendBroadcast(saveMessageIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(theFilename, null);
				}
			}
		}
	}

	/**
	 * Receivers tell causes apart by the status extra. The filename and playlist id are added only
	 * when they are non-null, so a receiver must treat each as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorMessageIntent = new Intent();
		errorMessageIntent.setAction(this.getActionPrefix() + "broadcast.ERROR"); //$NON-NLS-1$
		errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessageIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorMessageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorMessageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorMessageIntent);
	}
}
