/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change is written to private shared
 * preferences under "STATUS", so readStatus and the isLoading, isExpanding and isSaving checks can
 * see it without a reference to the service. A successful load or expand replaces the static
 * currentPlaylist, and expand and save then work from it, so they only have something to act on
 * once a playlist is loaded or set. Cancel requests are caught in onStartCommand before queueing;
 * they flag the loader, the expander and the cancelled field, which the handlers check after their
 * work.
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

public class Audio414915_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names share this prefix, so receivers can build the broadcast action
	 * strings from getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";
	
	private static final String NAME = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of the
	 * static getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the handlers
	 * replace these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and not cleared anywhere in this class, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio414915_PlaylistManager() {
		super("Audio414915_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist; an intent without this
	 * extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414915_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(NAME, 
				Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			if (playlistManagerPrefs.contains("STATUS")) {
				String statusName = playlistManagerPrefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file, and leaves the cause in
	 * status; a cancelled load keeps status LOADING so that onHandleIntent can report it as
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				// A positive maximum age rejects playlists saved too long ago or in the future
				long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
				// Example: with the default limit of 86,400,000 ms and a playlist saved 90,000,000
				// ms ago, the age exceeds the limit and the result is STALE; a timestamp later
				// than now gives a negative age and is also STALE.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0L || 
						playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both checks are true
		// throughout an expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Any failure, including a null playlist or a null or empty filename, ends with status
	 * ERROR_SAVING and an ERROR broadcast; success ends with SAVED and a PLAYLIST_SAVED broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while a save is under way; otherwise a pending or running load is
		// marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || 
					playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || 
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests act at once instead of waiting in the work queue
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel intent still reaches super and is queued, but its branch in
			// onHandleIntent does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Intent broadcast;
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the null result, so a cancelled load is reported as
			// an ERROR broadcast with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist == null) {
				broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.STATUS", 
						status.name());
				broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", 
						filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", 
						filename);
				broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", 
						playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works from whatever playlist was last loaded or set; with none, there is
			// nothing to extend and the request fails at once.
			Playlist originalPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String originalPlaylistId = null;
			if (originalPlaylist != null) {
				originalPlaylistId = originalPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The four array resource ids default to 0 when absent, and 0 names no resource, so
			// callers must supply each of them.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a missing filename does not, and savePlaylist
			// then reports ERROR_SAVING.
			boolean save = "".equals(filename) ? false : 
				intent.getBooleanExtra(EXTRA_PREFIX + 
						"PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, 
							originalPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder starts from the current playlist's id, name and tracks, then
						// addTracks takes the four resource arrays before build creates the
						// expanded playlist.
						playlistExpander.files = originalPlaylist.files;
						playlistExpander.titles = originalPlaylist.titles;
						playlistExpander.descriptions = originalPlaylist.descriptions;
						playlistExpander.types = originalPlaylist.types;
						expandedPlaylist = playlistExpander.addTracks(
								files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// This reads the expander left by any earlier expand when this request built none.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is notified with the expanded playlist, and currentPlaylist
				// switches only afterwards.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", 
						expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Saving happens only after the EXPANDED broadcast, so receivers see the expansion
			// before any SAVED or error broadcast for the save.
			if (save) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever is in currentPlaylist when this request is handled, not when it was
			// sent.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + 
					"PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
	}
	
	/**
	 * commit writes synchronously, so the static status queries see the new value as soon as this
	 * returns; the field copy is what the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerPrefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the reason from the STATUS extra, which holds the status set just before
	 * each call; filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
