/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step's result is recorded as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving queries can read it from any ContextWrapper. The playlist from the last
 * successful load or expand is kept in a static field shared with other classes. EXPAND and SAVE
 * work on that shared playlist, so one must be loaded or set first. CANCEL is handled in
 * onStartCommand on the main thread, which flags the running loader or builder that the worker is
 * polling.
 */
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

public class Audio414906_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcasts report this field's name, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so once cancelled this service instance treats
	 * every later LOAD and EXPAND as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance, which may be destroyed once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader or builder currently in use; volatile so that cancellation set from the main
	 * thread is seen by the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio414906_PlaylistManager() {
		super("Audio414906_PlaylistManager");
	}
	
	/**
	 * The prefix ends with a dot, so actions and broadcasts are the prefix plus a suffix such as
	 * "action.LOAD"; with the dot removed it names the preferences file.
	 */
	public static String getPackagePrefix() {
		return "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.";
	}
	

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio414906_PlaylistManager.getPackagePrefix().substring(0, Audio414906_PlaylistManager.getPackagePrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a static query made right after this returns sees the new
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(Audio414906_PlaylistManager.getPackagePrefix().substring(0, Audio414906_PlaylistManager.getPackagePrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor e = settings.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns null unless the file was read and is fresh; example: with maxAge 86,400,000 and a
	 * timestamp 25 hours old, elapsed is 90,000,000, so status becomes STALE and nothing is read.
	 * A maxAge of 0 turns off the age check.
	 */
	private Playlist load(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// now is taken before loading; a timestamp in the future gives a negative
					// elapsed, which also counts as stale.
					long elapsed = now - loader.timestamp;
					if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist or sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);	
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename; only success sends PLAYLIST_SAVED.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; onDestroy does not cancel it while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING); 
				final String filename = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME");
				if (filename != null && !"".equals(filename)) {
					// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
					Playlist playlist = load(filename, intent.getLongExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24));
					// Cancellation wins even if a playlist was read, so currentPlaylist is not
					// replaced and no PLAYLIST_LOADED broadcast is sent, though load may already
					// have notified AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						currentPlaylist = playlist;
						Intent broadcast = new Intent();
						broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// The STATUS extra tells listeners why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				// The id is kept separately so that the error broadcasts below can still name the
				// playlist after playlist is set to null.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four ids name string-array resources holding the tracks to add; each
					// extra defaults to 0 when absent.
					final int filesId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; if the flag is set, save then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;									
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current playlist's files, titles,
							// descriptions and types, so build returns a new playlist with the
							// resource tracks added to them.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.types = playlist.types;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else playlist = null;
						} else playlist = null;
					}
					// A builder cancelled from onStartCommand while building is reported as
					// CANCELLED_EXPANDING rather than as an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// Order: status EXPANDED, AudioService told, then currentPlaylist replaced
						// and PLAYLIST_EXPANDED sent; an optional save then moves status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded playlist; currentPlaylist is replaced
						// only below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (save) save(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
				// save sets SAVING again itself; the filename comes only from the intent, and a
				// missing one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				save(currentPlaylist, intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME"));
				return;	
			} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * STATUS is always sent; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * MAX_AGE_MILLISECS is 0, so a saved playlist of any age is loaded rather than reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audio414906_PlaylistManager.class);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through this local
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless a save is in progress; a pending or
		// running builder is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

}
