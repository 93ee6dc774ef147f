/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which keeps it in the status field and commits it to private shared preferences, so
 * the static getStatus and the is-helpers can read progress from any context. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save requests start from, so
 * an expand or save needs an earlier load. Cancel requests skip the queue in onStartCommand,
 * raising cancelled and cancelling the active loader or builder, which onHandleIntent checks after
 * each long step.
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

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistBuilder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistLoader;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414908_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the four request actions and the five broadcast actions; getActionPrefix
	 * exposes it so receivers can match broadcast names.
	 */
	private static final String ACTION_PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414908.PlaylistManager.";
	
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
	/**
	 * Extra keys use a prefix without the Audio414908 part, unlike the actions, so senders and
	 * receivers must use these constants rather than rebuild the names.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// broadcast actions
	
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // extra carrying the playlist id in broadcasts
    
    private static final String BROADCAST_PLAYLIST_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    
    // the 'preferences' file where status data is stored; access to the status is by getStatus()
    
	private static final String PLAYLIST_MANAGER_SETTINGS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414908.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance: set by successful loads and expands, read by
	 * expand and save requests.
	 */
	private static Playlist currentPlaylist;

	// non-static state
	
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces and uses these on the worker thread; during a save the loader field holds the
	 * saving loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	/**
	 * In-memory copy of the last setStatus value; onDestroy and the broadcast extras read it
	 * instead of the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio414908_PlaylistManager() {
		super("Audio414908_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored value must be an exact PlaylistStatus
	 * name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(STATUS))
			curStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return curStatus;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus curStatus = getStatus(context);
		
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = getStatus(context);
		
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The max age of 0 turns off the freshness check in loadPlaylist, so a playlist of any age is
	 * read.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414908_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio414908_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {	// a save in progress is left to finish
			
			// A pending or running loader is marked cancelled only outside a save; the builder
			// below is cancelled whatever the status.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
			
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        String action;
        Playlist playlist;		// the newly loaded or expanded playlist
		
		if (intent == null)
			return;

		action = intent.getAction();

		if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		} else if (ACTION_LOAD.equals(action)) {		// load the playlist, broadcast results
			
			// Status is set before the filename check so callers polling isLoading see the request
			// at once.
			setStatus(PlaylistStatus.LOADING);
			
			String filename;
			long maxAgeMillis;
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is tested before the null result, so a cancelled load reports
			// CANCELLED_LOADING through an error broadcast and discards any playlist the loader
			// returned.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {	// cancelled during loading?
				setStatus(PlaylistStatus.CANCELLED_LOADING);				
				broadcastError(filename, null);
				
				return;
			}
			
			// The status name in the extra, such as STALE, NOT_FOUND or ERROR_LOADING, lets
			// receivers tell why nothing was loaded.
			if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				
	    		if (filename != null)
	    			notLoadedIntent.putExtra(Audio414908_PlaylistManager.EXTRA_FILENAME, filename);
	    		
	    		broadcastManager.sendBroadcast(notLoadedIntent);
			} else {
				Intent loadedIntent = null;

				if (playlist != null) {
					loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					
					if (filename != null)
		    			loadedIntent.putExtra(Audio414908_PlaylistManager.EXTRA_FILENAME, filename);
					
					if (playlist != null)
						loadedIntent.putExtra(Audio414908_PlaylistManager.BROADCAST_PLAYLIST_ID, playlist.id);
					
	    			broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {		// expand the current playlist, broadcast results
			
			setStatus(PlaylistStatus.EXPANDING);
			
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			
			// With no playlist held from an earlier load or expand, ERROR_EXPANDING is broadcast
			// with no filename or id.
			Playlist original = getCurrentPlaylist();

			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept apart so error broadcasts after a failed expand can still name the
			// playlist.
			String playlistId = original.id;
			
            // Each resource id defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException, so an expand intent must carry all four ids.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off but a null one does not: with the save extra true
			// and no filename, savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				playlist = null;
				return;
			} else {
				playlist = expandPlaylist(original, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}
			
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
				broadcastError(null, playlistId);
				
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);				
				// AudioService is told before the broadcast goes out and before currentPlaylist is
				// replaced below.
				AudioService.onPlaylistExpanded(playlist);
				
				Intent expandedIntent = null;

				if (playlist != null) {
					expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					
					if (playlist != null)
						expandedIntent.putExtra(Audio414908_PlaylistManager.BROADCAST_PLAYLIST_ID, playlist.id);
					
	    			broadcastManager.sendBroadcast(expandedIntent);
				}

				// Saving runs inside this same request, so the SAVED or ERROR_SAVING broadcast
				// follows the EXPANDED one.
				if (save)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {		// save the current playlist, broadcast results
			
			setStatus(PlaylistStatus.SAVING);
			
			String filename;
			
			// currentPlaylist may be null if nothing was loaded; savePlaylist then reports
			// ERROR_SAVING.
			playlist = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
				
			savePlaylist(playlist, filename);
		}
	}

	/*
	 * Loads the playlist stored under filename.  When maxAge is positive, a stored playlist older than maxAge
	 * milliseconds, or dated in the future, is reported as stale and not loaded.
	 */
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Putting the new loader in the field before load runs lets a cancel from onStartCommand
		// reach it.
		PlaylistLoader loader = this.loader = new PlaylistLoader();

		if (loader == null)
			return null;

		try {
			long freshness, now;
				
			// The clock is read before loading, so freshness is measured from when the request
			// started.
			now = System.currentTimeMillis();
		
			loader.load(this, filename);
	
			// A failure sets ERROR_LOADING; a cancel returns null with status left at LOADING, for
			// onHandleIntent to turn into CANCELLED_LOADING.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			freshness = now - loader.timestamp;
			
			// For example, with maxAge 86,400,000 and a timestamp 25 hours old, freshness is
			// 90,000,000, so STALE is set and nothing is read.
			if (maxAge > 0L && (freshness < 0 || freshness > maxAge)) {	// a future or stale item is passed back as null	
			
				setStatus(PlaylistStatus.STALE);
				playlist = null;
				
				return playlist;
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
    		// A missing file is kept apart from other I/O errors as NOT_FOUND.
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/*
	 * Expands the given playlist with the track data held in the given string array resources.
	 */
	
	private Playlist expandPlaylist(Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

		Playlist expandedPlaylist = null;

		if (playlist == null)
			return expandedPlaylist;
		
		Resources resources = getResources();
		
		if (resources == null)
			return expandedPlaylist;
		
		builder = new PlaylistBuilder(playlist.id, playlist.name);
		
		if (builder == null)
			return expandedPlaylist;

		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
			
		// The original's tracks are copied first, so the entries from the resources are added
		// after them.
		builder.files = playlist.files;
		builder.titles = playlist.titles;
		builder.descriptions = playlist.descriptions;
		builder.types = playlist.types;
		
		expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();

		return expandedPlaylist;
	}

	/*
	 * Cancel requests are acted on here at once rather than waiting in the intent queue
	 */
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
				// The flag also covers a request whose loader or builder does not exist yet;
				// onHandleIntent checks it after loading and before expanding.
				cancelled = true;

				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				// stopSelf ends the service, so onDestroy runs and requests still waiting in the
				// queue are not handled.
				stopSelf();
            } 
        }
        
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * Writes the received playlist to the indicated filename and broadcasts the outcome.
	 */
	
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, null filename or empty filename each end in ERROR_SAVING and an error
		// broadcast carrying the filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(filename, null);
			
			return;
		}

		// SAVING is set here too for saves that follow an expand, so onDestroy leaves the saving
		// loader alone.
		setStatus(PlaylistStatus.SAVING);
		
		// The saving loader replaces the field so a cancel in onStartCommand reaches it.
		PlaylistLoader loader = this.loader = new PlaylistLoader(playlist);

		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
    		if (filename != null)
    			intent.putExtra(Audio414908_PlaylistManager.EXTRA_FILENAME, filename);
    		
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
    		e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(filename, null);

			return;
		}
	}

	/*
	 * Writes the indicated status to the shared preferences read by getStatus
	 */
	
	private void setStatus(PlaylistStatus newStatus) {
	
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
        if (settings != null) {
	        editor = settings.edit();

	        if (editor != null) {
	        	editor.putString(STATUS, newStatus.name());
	        	// commit writes synchronously, so the new status is stored before any broadcast
	        	// that follows and getStatus in receivers sees it.
	        	editor.commit();
	        }
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status, so each caller sets the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(Audio414908_PlaylistManager.BROADCAST_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
}
