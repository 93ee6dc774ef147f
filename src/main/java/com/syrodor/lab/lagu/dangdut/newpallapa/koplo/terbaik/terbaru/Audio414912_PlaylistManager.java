package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An asynchronous service used to load, expand and save a Playlist. The request to do so will be
 * initiated by a call to startService(). Results are sent back to the client activity via local
 * broadcasts. This service also cancels asynchronous loading or expanding if requested via a call to
 * startService() with an Intent specifying action...CANCEL.
 */
public class Audio414912_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String SHARED_PREFS_NAME =
		"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager";


	/**
	 * Action used to cancel an ongoing asynchronous loading or expansion operation.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Input action and extras for the request to do an asynchronous loading of a Playlist.

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Name of the file containing the playlist.
	static final String EXTRA_FILENAME = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME";
	// Maximum age (in milliseconds) for the loaded Playlist in order for it to be acceptable.
	// Passing a value of 0 indicates that the loaded Playlist cannot be too old.
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Input action and extras for the request to do an asynchronous expansion of a Playlist.

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// If the client activity needs to save the expanded version of the Playlist, it should set this extra
	// to true and also pass in the name of the file to save to.
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Input action and extras for a request to do an asynchronous saving of the loaded, expanded Playlist.

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Informational broadcasts.

	// This extra contains the name of the current PlaylistStatus.
	static final String EXTRA_STATUS = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS";

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// This is the loaded, possibly expanded version of the playlist. It is stored in a static
	// variable so that it can be reached from various activities.
	private static Playlist loadedPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio414912_PlaylistManager() {
		super("Audio414912_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio414912_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	// Loads the playlist stored under the given file name. Returns null if the file is missing, too old,
	// unreadable or if loading did not complete; the status tells which.
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A positive maxAge rejects a playlist older than maxAge, and also one whose
					// timestamp lies in the future. For example, with maxAge 86400000 a file saved
					// 90000000 ms ago is STALE. Zero or a negative value accepts any age.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Reads the status of the PlaylistManager from the context's shared preferences.
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Saves the playlist under the given file name.
	// On success, will broadcast a BROADCAST_PLAYLIST_SAVED broadcast, otherwise will broadcast a
	// BROADCAST_ERROR broadcast.
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The error broadcast carries ERROR_SAVING, since the status is set first and
			// broadcastError reads the status field.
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
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of the PlaylistManager, both in the (private, volatile) status field and in the
	 * shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus called from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand request
		// may end by saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the status to the broadcast.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Always include the original filename, if one was supplied.
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		// Include the playlist ID, if one was supplied.
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left running, so destroying the service does not cut off a
		// save partway through the write.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// passes 0, so its loads accept any age.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist builtPlaylist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading returns. A load that was cancelled midway
			// reports CANCELLED_LOADING rather than the status loadPlaylist set.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// If no playlist was loaded, tell the client activity why.
			if (builtPlaylist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// Notify the result to the client.
				if (builtPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast is sent, so receivers can
					// read it from getLoadedPlaylist.
					Audio414912_PlaylistManager.loadedPlaylist = builtPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding the loaded playlist needs the resource IDs of the string arrays holding the
			// files, titles, descriptions and track types.
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist builtPlaylist = null;
			final Playlist playlist = loadedPlaylist;
			// A missing extra yields 0, which getStringArray rejects with
			// Resources.NotFoundException. That exception is not caught here.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Check if we should save the expanded version before terminating this service.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. Saving then relies on savePlaylist rejecting it
			// and sending an ERROR_SAVING broadcast.
			boolean save = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			playlistId = playlist.id;
			if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.files = playlist.files;
						playlistExpander.titles = playlist.titles;
						playlistExpander.descriptions = playlist.descriptions;
						playlistExpander.types = playlist.types;
						builtPlaylist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (builtPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the AudioService that this playlist has been expanded and broadcast the result.
				AudioService.onPlaylistExpanded(builtPlaylist);
				if (builtPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio414912_PlaylistManager.loadedPlaylist = builtPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Now that we've expanded the playlist, save it if so directed.
				if (save) {
					savePlaylist(builtPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is currently stored statically; null there produces an
			// ERROR_SAVING broadcast.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing specific here. The actual work occurs in onStartCommand(), which is
			// called before this method.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If cancelling was requested, cancel all loading and/or expanding operations before
		// processing any other intents that may be also waiting on the internal queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the calling thread before the intent is queued, so an operation already
			// running on the worker thread sees the flag. The flag is never reset, so later LOAD
			// or EXPAND intents handled by this instance also report cancellation.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
