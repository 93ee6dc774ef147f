/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives a bound
 * AudioService through play, pause, seek and mode controls, and keeps per-track cache records in
 * line through a bound AudioCacheService. The playlist comes from one of two sources. Either the
 * playlist manager service loads a saved file or expands the resource arrays, and its answer
 * arrives as a local broadcast handled by PlaylistManagerReceiver. Or it is built directly from
 * the arrays when it cannot be expanded. The activity and the service share playlist objects, so
 * syncServicePlaylist and onServiceConnected decide whose instance and current index win. onStart
 * binds both services and registers three local receivers, and onStop undoes this in reverse,
 * saving the playlist first. Set-as-ringtone requests keep pendingRequestType and
 * pendingRequestIndex across the asynchronous settings screen and permission callbacks.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and also the adapter's track-click and context-menu
 * callback, so the list rows call straight back into playTrackAt and buildContextMenu.
 */
public class Audio575131 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuBuilder {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns local broadcasts from the audio service into seekbar, time, title and button changes.
	 * Every broadcast is ignored unless the service currently holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Bail if we're not playing from this playlist. 
			if (!isPlayingThisPlaylist()) return;
			
			// Is this a broadcast by the audio service saying its state has changed?
			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra is read first because the switch below depends on it. The
				// player-type extra is read but not kept.
				String stateName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
				intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of an AudioService.PlaybackState constant. A null
				// or unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A track that is still preparing already counts as active. The title comes from
				// the service, the pause button shows if this playlist plays, and the position
				// restarts at zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// Stopped resets the bar and time and shows the play button.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// Only reset the status text if it is not the no-track message. 
					if   (statusText != null
					&& !(statusText.equals(getString(R.string.no_track))))
					{
						// An empty title clears the previous track name, while a no_track message
						// shown earlier stays on screen.
						setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlaybackUi re-reads the duration and position and starts
					// progressRunnable again, because the runnable stops rescheduling itself while
					// playback is not running.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					// While paused, the play button shows and the current time blinks until a
					// later state calls stopBlinking.
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Update the display so it looks like the current track is really playing.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			// Is this a broadcast by the audio service reporting the current playback position?
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next refreshPlaybackUi, so position
				// broadcasts in that window are dropped.
				if (seekBar == null) return;
				
				// Yes; move the seekbar and set the text of the current time accordingly. 
				int position = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			// Is this a broadcast of the new now-playing text? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string, so the title view never
				// stays blank for that case.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					// A real title that arrives while the service is stopped is blanked, matching
					// what the Stopped branch did, unless the screen already shows no_track.
					if   (audioService != null
					&&    audioService.getState() == AudioService.PlaybackState.Stopped
					&&    statusText != null
					&& !(statusText.equals(getString(R.string.no_track))))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			// Is this a broadcast that the track has changed? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do. 
			}
			// Is this a broadcast by the audio service saying an error occurred? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title view. A broadcast without a message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}
	
	/**
	 * Receiver for broadcasts by the Playlist Manager Service. 
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
		 * loadPlaylistWithMaxAge, expandPlaylist and savePlaylist. Loaded and expanded playlists
		 * replace the field, then go to the list and, where the service already used this
		 * playlist, to the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Is this a broadcast to tell us that we have loaded a saved playlist? 
			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether to push changes to the audio service at the end. 
				boolean needPushToAudioService = true;
				// The push test is made against the old playlist, before it is replaced. A service
				// with no playlist still gets the new one, and a service holding some other
				// non-empty playlist is left alone.
				if   (audioService == null
				||   (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					needPushToAudioService = false;
				}

				// Remember previous settings, in case they have changed. 
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
				
				// Load the saved playlist. 
				Playlist newPlaylist = Audio575131_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					// Restore previous settings, in case they have changed. 
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					// The service's current index and player state are carried into the new
					// playlist before the adapter gets it, so the highlighted row matches what is
					// playing.
					syncServicePlaylist(playlist);
					refreshTrackList();
					
					// Change the GUI status of Shuffle and Repeat buttons. 
					updateModeIndicators();
					
					// The loaded playlist is written back at once, so the restored modes are saved
					// with it.
					savePlaylist();

					// Push changes to the audio service. 
					if (needPushToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// The seekbar and buttons are redrawn from the service because the playlist
					// object behind them has changed.
					refreshPlaybackUi();
					
					// Start blinking again if necessary. 
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			// Is this a broadcast to tell us that there is no saved playlist? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If so, tell the Playlist Manager Service to expand it from the 
				// playlist's definition in the resources. 
				expandPlaylist();
			}
			// Is this a broadcast to tell us that we have expanded the playlist contents? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Determine whether to push changes to the audio service at the end. 
				boolean needPushToAudioService = true;
				// The same push rule as for a loaded playlist applies. There is no savePlaylist
				// call here because expandPlaylist asks the manager to save after expanding.
				if   (audioService == null
				||   (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					needPushToAudioService = false;
				}
				
				// Remember previous settings, in case they have changed. 
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
				
				// Retrieve the new playlist. 
				Playlist newPlaylist = Audio575131_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					
					// Replace the playlist. 
					playlist = newPlaylist;
					
					// Restore previous settings, in case they have changed. 
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					refreshTrackList();
					
					// Change the GUI status of Shuffle and Repeat buttons. 
					updateModeIndicators();
					
					// Push changes to the audio service. 
					if (needPushToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Finally, make sure the refresh animation is stopped. 
				stopRefreshAnimation();
			}
			// Is this a broadcast to tell us that we have saved the playlist? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// There is no action to perform. 
			}
			// Is this a broadcast to tell us that an error has occurred? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant exactly, because valueOf
				// throws on any other string.
				String statusName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						// There is no action to perform. 
						break;
					// Only a failed expansion has a spinner to stop. Load and save failures leave
					// the screen as it is.
					case ERROR_EXPANDING:
						// Make sure the refresh animation is stopped. 
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Listens for the set-ringtone service's result broadcasts. Both the success and the error
	 * action are received and then left without any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Is this a broadcast to tell us that we have set the ringtone? 
			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// There is no action to perform. 
			}
			// Is this a broadcast to tell us that an error has occurred? 
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR".equals(action)) {
				// There is no action to perform. 
			}
		}
		
	}
	
	/**
	 * Runnable that updates the seekbar's current-track indicator. 
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none to report. The time text then reads
				// 0:00 instead of a formatted negative value.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Task to synchronize cache info with the playlist tracks. 
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		
		/**
		 * Reference to our parent activity. 
		 */
		Audio575131 owner;
		
		/**
		 * Task's main method. Called on background thread. 
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			// Without a playlist or a bound cache service there is nothing to check, so the result
			// is false and the list is not redrawn.
			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
				return new Boolean(dataChanged);
			}
	
			boolean cacheEnabled = CachePrefs.isCacheEnabled();
			boolean queueOnStart = CachePrefs.isAutoDownloadEnabled();
			
			if (owner.audioService != null) {
				// Only the current track of a playing playlist keeps a Playing state. 
				boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				AudioItem currentTrackInfo = isPlaying
					? owner.audioService.getCurrentItem()
					: AudioItem.empty();
				
				int count = owner.playlist.size();
				// Cancellation is checked before each track, so a task cancelled in onStop stops
				// between tracks.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem trackInfo = owner.playlist.getItem(i);
					if (trackInfo == null) continue;
					String uri = trackInfo.url;
					boolean isCurrentTrack = trackInfo.isSameAs(currentTrackInfo);
	
					if (owner.cacheService.isKnown(uri)) {
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						// A record marked cached loses the flag when caching is off or its file no
						// longer exists.
						if (cacheItem.cached) {
							if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath))) {
								owner.cacheService.setCached(uri, false);
								dataChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath)) {
								owner.cacheService.setCached(uri, true);
							}
							else {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
							dataChanged = true;
						}
						
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto-download on, queued tracks start downloading here. Live
						// streams and tracks that are not cacheable stay queued.
						if (queueOnStart && cacheState == CacheItem.CacheState.QUEUED) {
							if (trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
								owner.cacheService.downloadFile(trackInfo.url);
							}
						}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if ( (!isPlaying)
							  || (!isCurrentTrack)) 
							{
								owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}
					}
	
					// The current track's record follows the service: STREAMING or PLAYING while
					// it plays, depending on isStreaming, and PAUSED while paused. A stopped
					// service leaves the record as it is.
					if (isPlaying && isCurrentTrack) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
							}
							dataChanged = true;
						}
						else if (owner.audioService.isPaused()) {
							owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							dataChanged = true;
						}
					}
				}
			}
			else {
				// With no audio service bound, only the file checks run and no playback states are
				// touched. For example, a record marked cached whose file was deleted loses the
				// flag, and the result is true.
				int count = owner.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem trackInfo = owner.playlist.getItem(i);
					if (trackInfo == null) continue;
					String uri = trackInfo.url;
	
					if (owner.cacheService.isKnown(uri)) {
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						if (cacheItem.cached) {
							if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath)) {
								continue;
							}
							owner.cacheService.setCached(uri, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath)) {
								owner.cacheService.setCached(uri, true);
							}
							else {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
						}
						dataChanged = true;
					}
				}
			}
			return new Boolean(dataChanged);
		}
		
		/**
		 * Task's main method is done. Called on UI thread. 
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground is unboxed here. It cannot be null, because every
			// return path creates one.
			boolean dataChanged = ((Boolean) result).booleanValue();
			boolean isCancelled = isCancelled();
			// A cancelled task, an unchanged result or a missing list view means no redraw.
			if   (  (! isCancelled)
			&&     dataChanged
			&&   ( owner.trackList != null ) )
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Task's main method has been abandoned. Called on UI thread. 
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}

	private static String getAnalyticsName() {
		// Lowercases the word, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean useDefaults = true;

	/**
	 * Shared by every instance. isParentReachable asks it whether the material feature is
	 * supported.
	 */
	private static AndromoActivity.MaterialSupportChecker materialChecker = new AndromoActivity.MaterialSupportChecker();

    /**
     * The playlist for this activity. 
     */
    private Playlist playlist;
	
    /**
     * Resource ID of default Share text. 
     */
    int defaultNameId = -1;
	
    /**
     * Dialog ID for "track info" dialog box. 
     */
	private static final int TRACK_INFO_DIALOG = 2;

    /**
     * If the user requested track info on this track, and we haven't 
     * finished displaying it yet, this is the AudioItem in question. 
     */
    AudioItem pendingTrackInfo;
    
    /**
     * If we are currently getting track info, this is the AsyncTask for doing so. 
     * It is set to null as soon as we finish getting the info. 
     */
    InfoLoadTask infoTask;

    /**
     * The last stream URI whose info has been requested. 
     */
    volatile String lastBadHtml;
	
    /**
     * Dialog ID for "progress" dialog box. 
     */
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * -1 in both means no set-as request is waiting. The type is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the same number is used as the permission request code, so
	 * onRequestPermissionsResult can map the reply back.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	/**
     * Whether the user is currently seeing Track Info dialog. 
     */
    boolean showingTrackInfo;

	/**
	 * Title of Track Info dialog. 
	 */
	String trackInfoTitle;
	/**
	 * Album in Track Info dialog. 
	 */
	String trackInfoAlbum;
	/**
	 * Artist in Track Info dialog. 
	 */
	String trackInfoArtist;
	/**
	 * Year in Track Info dialog. 
	 */
	String trackInfoYear;
	/**
	 * Shoutcast Info in Track Info dialog. 
	 */
	String trackInfoShoutcast;
	/**
	 * Description in Track Info dialog. 
	 */
	String trackInfoDescription;
	/**
	 * Scroll Y position of Track Info dialog. 
	 */
	int trackInfoScrollY;
    
    /**
     * A View on a Track Info dialog box for formatting. 
     */
    private View trackInfoView;
    
    /**
     * The mode that indicates what type of player we are using. 
     */
    private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Set in onServiceConnected and cleared in onDestroy, but not in onServiceDisconnected. Every
	 * use therefore checks it for null.
	 */
	private AudioService audioService;

	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop. The null check in onStart keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	
    /**
     * The Handler that we will use to update the UI after it has been 
     * instantiated. 
     */
    private final Handler handler = new Handler();
	
	/**
	 * Playback position bar. 
	 */
	private SeekBar seekBar;
	
	/**
	 * View in which to show total playback time. 
	 */
	private TextView totalTimeView;

	/**
	 * View in which to show current playback time. 
	 */
	private TextView currentTimeView;
	
	/**
	 * View in which to show the title of the current track. 
	 */
	private TextView titleView;
	/**
	 * The last text passed to setTrackTitle. It is kept in instance state, and several branches
	 * compare it with the no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart, so it can be true before cacheConnection has
	 * delivered cacheService.
	 */
	private boolean cacheBound;
	private AudioCacheCallback cacheCallback;
	private Toast toast = null;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private int toolbarColor;
	/**
	 * Default tint values that stay in effect until applyToolbarColors replaces them from the
	 * toolbar theme.
	 */
	private int normalIconColor = -536870913;
	private int activeIconColor = -536870913;
	
	/**
	 * Whether the audio player service is connected to this activity. 
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is started, so onStart does not bind a second time while the
	 * connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * These flags decide which context-menu entries buildContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	/**
	 * Whether the share item is pinned to the action bar. If false, onCreateOptionsMenu removes
	 * the item.
	 */
	private boolean showShareAction = true;

	/**
	 * The list view for this activity. 
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Reference to the Refresh action item on the action bar. 
	 */
	private MenuItem refreshItem;
	/**
	 * True when the refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu then starts it. The flag is kept in instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept at all. It is set only when the playlist can be
	 * expanded by the playlist manager.
	 */
	private boolean needRefresh;
	
	/**
	 * Whether we are in the middle of the sequence of calls for saving instance 
	 * state that ends with a call to onRetainCustomNonConfigurationInstance(). 
	 */
	private boolean retainingInstance;
	
	/**
	 * Whether the current playlist is one that might be automatically expanded 
	 * via the Playlist Manager. 
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the first track starts once both the playlist and the service are available.
	 * refreshTrackList and onServiceConnected clear it after acting.
	 */
	private boolean autoPlayPending;

	private int lastRotation = -1;

	/**
	 * The index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshTrackList first has both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Connection to the audio service. 
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		// The binder carries a reference to the service. The callback redraws the UI, resumes
		// blinking for a paused playlist, and then settles which playlist instance the activity
		// and the service share.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
	        serviceBound = true;
	        refreshPlaybackUi();
	        if   (audioService != null
			&&    isPlayingThisPlaylist()
			&&    audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if   ((playlist     != null)
			&&    (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if   ((serviceList != null) 
				&&    (serviceList.size() != 0))
				{
					// When the service already holds the same playlist, the activity adopts the
					// service's object, so both work on one current index and state, and the
					// adapter is switched to it.
					if   (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service gets this playlist only when it has none or an empty one. A
					// different non-empty playlist in the service stays untouched.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				
				// A pending auto-play runs only after the playlist question is settled, so
				// playTrackAt sends the right list to the service.
				if   (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
	        // Only the bound flag is cleared. audioService keeps its last reference until
	        // onDestroy.
	        serviceBound = false;
		}
		
	};

  	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			// On connection, the shared cache data file is set and the activity's own cache file
			// is merged into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio575131_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;
			// cacheCallback is cleared together with the binding.
			cacheCallback = null;
		}
		
	};

	/**
	 * Blinks the current-time view while playback is paused. 
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) return;
			currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	});
	private boolean blinkOn = false;
	
	/**
	 * Builds the "listening to" share text. Title, album, artist and year are joined with commas
	 * in brackets, and a link item adds its URL. For title "Song", no album, artist "Band" and
	 * year "1999", this gives "Song (Band, 1999)". A track without a title falls back to its URL,
	 * and a missing track gives an empty argument to the string format.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String message = "";
		if (trackInfo != null) {
			String title = trackInfo.title;
			if (title != null && title.length() > 0) {
				String album = trackInfo.album;
				String artist = trackInfo.artist;
				String year = trackInfo.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// For link items, the URL follows the bracketed details after a single space.
				if (trackInfo.isLink())
				{
					if (title.length() > 0) title += " ";
					title += trackInfo.url;
				}
				message = title;
			}
			else {
				title = trackInfo.url;
				if (title != null && title.length() > 0) {
					message = trackInfo.url;
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}
	
	/**
	 * Request the WRITE_EXTERNAL_STORAGE permission, displaying a confirmation dialog if necessary, 
	 * and then set the track as the requested sound. 
	 */
	private void requestStorageThenSetAs(int methodCode, int index)
	{
		this.pendingRequestType = methodCode;
		this.pendingRequestIndex = index;

		// Check whether the app already has permission 
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, the explanation dialog comes first. Only
			// its OK button goes on to the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Asynchronous: We learn whether we got permission in onRequestPermissionsResult(...). 
				String message = getString(R.string.file_save_permission_request);
				
				this.showConfirmDialog(
						message, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: 					
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break; // Cancel
								case DialogInterface.BUTTON_POSITIVE: 					
									// pendingRequestType doubles as the request code, and
									// onRequestPermissionsResult reads pendingRequestIndex to find
									// the track.
									ActivityCompat.requestPermissions(Audio575131.this, 
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;
								default: 					
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break; // Cancel
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});
				return;
			}
			// Asynchronous: We learn whether we got permission in onRequestPermissionsResult(...). 
			ActivityCompat.requestPermissions(this, 
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					methodCode);
			return;
		}
		
		// Synchronous: We already have the permission. 
		switch (methodCode)
		{
		// Codes 1 to 3 map to the RingtoneManager types. Any other code does nothing, and the
		// pending pair is still cleared below.
		case 1: 
			setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: 
			setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: 
			setTrackAs(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		this.pendingRequestType = -1;
		this.pendingRequestIndex = -1;
	}
	
	/**
	 * Ask the Playlist Manager to load the saved playlist. 
	 * @param maxAgeMillis Maximum age of the saved playlist file. 
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio575131_PlaylistManager.class);
		loadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", 
				"Audio575131_playlist.json");
		loadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fill the Track Info fields from a stream's metadata. 
	 */
	private void fillStreamTrackInfo(AudioItem trackInfo, DownloadResult result) {
		String shoutcastInfo;
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? trackInfo.title + lineSeparator + lineSeparator + result.getSongTitle()
					: trackInfo.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = trackInfo.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared, so onPrepareDialog hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfo.description;
	}

	/**
	 * Show the Track Info dialog for the given item once its info is available. 
	 */
	void showTrackInfo(final AudioItem trackInfo, final DownloadResult result) {
		infoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info fields are filled and the
					// info dialog is shown. onPrepareDialog reads the fields only while
					// showingTrackInfo is true.
					removeDialog(PROGRESS_DIALOG);
					fillStreamTrackInfo(trackInfo, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(trackInfo.url);
				}
			});
		}
	}

	/**
	 * Forget the finished info lookup, as showTrackInfo does before showing the dialog. 
	 */
	void clearTrackInfoTask() {
		infoTask = null;
		pendingTrackInfo = null;
	}

	/**
	 * Start a freshly shown Track Info dialog at the top. 
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * onPrepareDialog fills the Track Info dialog's views from the fields when it shows. 
	 */
	void refreshTrackInfoViews() {
	}

	/**
	 * Tints the shuffle button. Sequential order uses activeIconColor, which applyToolbarColors
	 * derives from the theme's inactive color, and shuffle uses normalIconColor. The shuffle case
	 * keeps whatever drawable is already set.
	 */
	private void updateShuffleButton(Playlist.PlaylistOrder playlistOrder) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (playlistOrder) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = activeIconColor;
				break;
			case SHUFFLE:
				color = normalIconColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE and shows the message, if any.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message) {
		if (playlist != null) {
			playlist.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.order = playlistOrder;
			// The service's list is shuffled separately only when it is not the same track set as
			// the activity's. When onServiceConnected made both fields point to one object, it has
			// already been shuffled above.
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleButton(playlistOrder);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistOrder.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks the repeat icon and tint. OFF uses activeIconColor, and ONE_TRACK and ALL_TRACKS use
	 * normalIconColor, with the repeat-one icon for ONE_TRACK.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeIconColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalIconColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = normalIconColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode in the service and the playlist, redraws the button and stores the mode
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Show a confirmation dialog box. 
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, so callers tell OK from Cancel by the which
		// argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Update the UI to show that we have started/stopped playing. 
	 * @param showPauseAsEnabled True to show the Pause button when this playlist is playing. 
	 */
	private void updatePlayPauseButtons(boolean showPauseAsEnabled)
	{
		boolean playVisible = false;
		if   (!showPauseAsEnabled) {
			  playVisible = true;
		}
		else if (!isPlayingThisPlaylist()) {
			  playVisible = true;
		}
		
		// The buttons are found lazily, because they live in the music-controls layout inflated in
		// onCreate.
		if   (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playVisible) {
				this.playButton.setVisibility(View.VISIBLE);
			}
			else {
				this.playButton.setVisibility(View.GONE);
			}
		}
		
		if   (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playVisible) {
				this.pauseButton.setVisibility(View.GONE);
			}
			else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Whether the cached file for the given key exists on storage. 
	 */
	boolean isCachedFileAvailable(String key) {
		return cacheService != null
			&& key != null
			&& key.length() > 0
			&& new File(cacheService.getFilePath(key)).exists();
	}

	/**
	 * Whether the given stream URI differs from the last one whose info was requested. 
	 */
	private boolean isNewBadHtml(String uri) {
		// A null URI is never new. Any other URI is new unless it equals lastBadHtml, which is
		// restored from instance state.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Display a confirmation dialog. Navigate to the permission system settings 
	 * screen from the confirm button. 
	 */
	private void requestWriteSettingsThenSetAs(int methodCode, int index)
	{
		// Setting a ringtone requires the WRITE_SETTINGS permission, 
		// which is special on Android 6.0 and higher. 
		this.pendingRequestType = methodCode;
		this.pendingRequestIndex = index;
		
		final String message = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(
				message, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: 					
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break; // Cancel
						case DialogInterface.BUTTON_POSITIVE: 
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
							// Asynchronous: We learn whether we got permission in onActivityResult(...). 
							startActivityForResult(intent, 50);
							break;
						default: 					
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break; // Cancel
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	/**
	 * Bring the audio service's playlist in line with a newly loaded playlist. 
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validateState();
				// This comparison uses the playlist field, which callers have already set to
				// newPlaylist.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if it still points at the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by identity and then by URL. For example, with a stale index 3 and the
					// current item found at 5, the new list gets index 5. An index of -1 leaves
					// the new list's index unchanged.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new playlist reports what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Display a small toast notification. 
	 * @param message The message to be displayed. 
	 */
	private void showToast(String message)
	{
		// Null and empty messages are ignored.
		if   (message == null) return;
		if   (message.length() <= 0) return;
		
		// One Toast is created and reused, so a new message replaces the text of the previous one.
		if   (toast == null) {
			  toast = Toast.makeText(
					this, 
					"", 
					Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Change the icon colors of the music controls to match the toolbar. 
	 * @param newIconColor The new icon color, or -1 to take it from the toolbar theme. 
	 */
	private void applyToolbarColors(int newIconColor)
	{
		if   (newIconColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if   (themeResId != 0) {
				newIconColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeResId));
				this.normalIconColor = newIconColor;
			}
		}
		else {
			this.normalIconColor = newIconColor;
		}
		this.activeIconColor = this.normalIconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if   (themeResId != 0) {
		    this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeResId), this.normalIconColor);
		}

		ImageView buttonImageView = null;
		buttonImageView = (ImageView) this.findViewById(R.id.play);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) this.findViewById(R.id.pause);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = null;
		titleTextView = (TextView) this.findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.normalIconColor);
		}
		TextView timeTextView = null;
		timeTextView = (TextView) this.findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(this.normalIconColor);
		}
		buttonImageView = (ImageView) this.findViewById(R.id.prev);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) this.findViewById(R.id.next);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		timeTextView = (TextView) this.findViewById(R.id.time_total);
		if   (timeTextView != null) {
			timeTextView.setTextColor(this.normalIconColor);
		}
	}

	/**
	 * Start the service that sets the given track as ringtone, notification or alarm sound. 
	 * @param index Track index. 
	 * @param type One of the RingtoneManager types. 
	 */
	private void setTrackAs(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem trackInfo;
		if (playlist.isValidIndex(index)) {
			trackInfo = playlist.getItem(index);
		}
		else {
			trackInfo = null;
		}
		if (trackInfo == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (trackInfo.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// A ringtone needs a phone. Notification and alarm sounds are allowed on any device.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM", trackInfo);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	/**
	 * Set "total time" text. 
	 * @param text String with text to display. Example: "0:35"
	 */
	private void setTotalTime(String text)
	{
		// Found lazily, so this works before and after the controls are inflated.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Request that the service play the track at the given index. 
	 * If we haven't connected to the audio service binder yet, do that too. 
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem trackInfo = adapter != null ? adapter.getItem(trackIndex) : null;
		if (trackInfo != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
			playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Reset the track title view. 
			titleView = null;

			// When not bound, the play intent is also used to bind. The UI refresh then comes from
			// onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Set "current time" text. 
	 * @param text String with text to display. Example: "0:35"
	 */
	private void setCurrentTime(String text)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have names. Any other type throws, and every caller in
	 * this class passes one of the three.
	 */
	private String getTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Set the text of the item's title in the display. 
	 * @param text
	 */
	private void setTrackTitle(String text)
	{
		// Retain the specified text, in case Android restarts us and needs to know. 
		statusText = text;
		
		// If we don't already have a view for the track title, go get one. 
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		
		// If that did not fail, set the current text for the track title. 
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Expand the playlist from its resources and save it to internal storage. 
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.action.EXPAND", 
				null, 
				this.getApplicationContext(), 
				Audio575131_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.path = "Audio575131/playlist_849782_671315_575131";
		pb.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		pb.order = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClass = getClass().getName();
		Audio575131_PlaylistManager.setCurrentPlaylist(pb.build());

		expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575131_track_files);
		expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575131_track_titles);
		expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575131_track_descriptions);
		expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575131_track_types);
		expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio575131_playlist.json");
		expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Show the refresh animation until the manager reports the expansion. 
		startRefreshAnimation();
	}

	/**
	 * Attach the playlist to the list view, restore the scroll position and 
	 * start any pending auto-play. 
	 */
	private void refreshTrackList() {
		if (trackList == null) return;
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio575131));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
		if (sharedPref != null) {
			int lastScrollPos = sharedPref.getInt("listIndex", 0); 
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastScrollPos);
			}
		}
		
		if   ((playlist     != null)
		&&    (audioService != null))
		{
			if   (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so it never interrupts active playback. autoPlayTrack is cleared even
				// when nothing is played.
				if   (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if   (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Repeat and shuffle live in this named preferences file, separate from getPreferences, which
	 * holds list position and track.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Get the saved repeat mode. 
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String defaultModeName = Playlist.RepeatMode.OFF.name();
			String modeName = sp.getString("REPEAT_MODE", defaultModeName);
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if   (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Get the saved shuffle mode. 
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder playlistOrder = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String defaultModeName = Playlist.PlaylistOrder.SEQUENTIAL.name();
			String modeName = sp.getString("PLAYLIST_MODE", defaultModeName);
			playlistOrder = Playlist.PlaylistOrder.valueOf(modeName);
		}
		if (playlistOrder == null) {
			if   (this.playlist != null) {
				return this.playlist.order;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaylistOrder();
			}
			playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return playlistOrder;
	}
	
	/**
	 * Remember basic playback state such as list position and current track. 
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Check whether the audio service is using this activity's playlist. 
	 * @return boolean True if it is; false if not. 
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null
			&& this.playlist != null
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Determine whether we can use functions like set-as-ringtone. 
	 * @return True if we can; false if not. 
	 */
	private boolean canWriteSettings()
	{
		// From Android 6.0 on, writing system settings needs special access that the user grants
		// in Settings. Earlier versions always allow it here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE means no
		// telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the action view shows the refresh animation. Without the menu item yet,
	 * refreshSpinning defers it to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshSpinning = false;
		}
		else {
			// Start it once the menu item is available. 
			this.refreshSpinning = true;
		}
	}

	/**
	 * Reset the seekbar and current time. 
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The flag is cleared even when the menu item does not exist, so a deferred animation is also
	 * cancelled.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Update seekbar, times, title and buttons from the audio service. 
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if   (audioService != null && isPlayingThisPlaylist()) 
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no view reference, no text, or the
					// no_track text. This keeps an error message or the state-driven title in
					// place, and lets playTrackAt force a new title by clearing titleView.
					if   (titleView == null
					||    this.statusText == null 
					||    this.statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTimeString;
					// -1 from the service means no position, and then the bar and time show zero.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeString = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					
					// Starts the once-per-second progress runnable only while the service is
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only on this playlist's playback. The
						// time text follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// The list is redrawn so no row still looks active.
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Save the playlist to internal storage. 
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio575131_PlaylistManager.class);

		saveIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio575131_playlist.json");
		Audio575131_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(saveIntent);
	}

	/**
	 * Start blinking the current time. 
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Stop blinking and leave the current time visible. 
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);					
		}
	}

	/**
	 * Show the current shuffle and repeat modes on their buttons. 
	 */
	private void updateModeIndicators() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}
	
	/**
	 * Listener for when a track in the list has been clicked. 
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if   (trackIndex <  0) return;
		this.playTrackAt(trackIndex);
		getAnalyticsName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Listener for when we are creating a context menu on a list item. 
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist == null) return;
		if (!this.playlist.isValidIndex(trackIndex)) return;
		AudioItem trackInfo = this.playlist.getItem(trackIndex);
		if (trackInfo != null) {
			menu.setHeaderTitle(trackInfo.title);
			menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneEnabled && hasTelephony()) {
			menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled) {
			menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled) {
			menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled) {
			menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio575131_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
    	return this.getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The material feature check decides this, through the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return materialChecker.isSupported(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Called after the user returns from the write settings permission screen. 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Retry the pending set-as request if we may now write settings. 
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
					this.requestStorageThenSetAs(this.pendingRequestType, this.pendingRequestIndex);
				}
			}
			else {
				this.pendingRequestType = -1;
				this.pendingRequestIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	/**
	 * Listener for the music control buttons. 
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent playIntent = new Intent(
						audioService.getPlayAction(), 
						null, 
						this, 
						audioService.getClass());
				playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);

				startService(playIntent);
				getAnalyticsName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			if (this.isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (this.isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between the two orders, based on the stored mode.
			Playlist.PlaylistOrder psm = getShuffleMode();
			if (psm == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode prm = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a press while
			// ONE_TRACK is stored switches to ALL_TRACKS and shows the repeating-all message.
			switch (prm) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
    /**
     * Called when the user selects an item from the context menu. 
     * The item id is the track index and the group id is the command. 
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	int trackIndex = item.getItemId();
    	if (trackIndex == -1) {
    		return super.onContextItemSelected(item);
    	}
    	int groupId = item.getGroupId();
    	AudioItem trackInfo;
    	switch (groupId) {
    	// pendingTrackInfo must be set before showDialog, because onPrepareDialog for the progress
    	// dialog reads it to start the lookup.
    	case 6:
    		// TRACK INFO
	    	if (playlist == null) break;
	    	trackInfo = playlist.getItem(trackIndex);
	    	if (trackInfo == null) break;
	    	trackInfo.type.isLiveStream();
	    	pendingTrackInfo = trackInfo;
	    	showDialog(PROGRESS_DIALOG);
	    	break;

        case 1:
        	// SET AS RINGTONE
        	if (this.ringtoneEnabled) {
        		// With settings access, the flow goes straight to the storage step. Without it,
        		// the settings screen comes first. Both cases report the item as handled.
        		if (canWriteSettings()) {
        			// Synchronous. 
        			requestStorageThenSetAs(1, trackIndex);
        		}
        		else {
        			// Asynchronous. 
                	requestWriteSettingsThenSetAs(1, trackIndex);
        		}
        		return true;
        	}
        	break;
        case 2:
        	// SET AS NOTIFICATION
        	if (this.notificationEnabled) {
        		if (canWriteSettings()) {
        			requestStorageThenSetAs(2, trackIndex);
        		}
        		else {
                	requestWriteSettingsThenSetAs(2, trackIndex);
        		}
        		return true;
        	}
        	break;
        case 3:
        	// SET AS ALARM
        	if (this.alarmEnabled) {
        		if (canWriteSettings()) {
        			requestStorageThenSetAs(3, trackIndex);
        		}
        		else {
                	requestWriteSettingsThenSetAs(3, trackIndex);
        		}
        		return true;
        	}
        	break;

        case 4:
        	// SHARE
        	if (this.shareEnabled) {
        		Intent intent = null;
        		if (this.playlist != null) {
        			AudioItem trackItem = this.playlist.getItem(trackIndex);
        			if (trackItem != null) {
        				String shareText = this.describeTrack(trackItem);
        				// An empty description falls back to the app's name.
        				if (shareText.length() == 0) {
        					shareText = getString(R.string.listening_to, AppNameProvider.getName(this, this.defaultNameId));
        				}
        		    	intent = new Intent(Intent.ACTION_SEND);
        		    	intent.setType("text/plain");
        		    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
        			}
        			else {
        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			}
        		}
        		else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		if (intent != null) {
        			startActivity(intent);
        			return true;
        		}
        	}
        	break;

		case 11:
			// Download and then play the track. 
			if (playlist == null) break;
			trackInfo = playlist.getItem(trackIndex);
			if (trackInfo == null) break;
			if (!trackInfo.isCacheable()) break;
			if (trackInfo.type.isLiveStream()) break;
			{
				// Builds a PLAY intent for the audio service, with the track index, playlist id,
				// manager key prefix, title and a pending intent that reloads the saved playlist.
				// It is wrapped in a PendingIntent that the cache runs after the download, so
				// playback starts once the file is ready. Each PendingIntent takes its own request
				// code from RequestCodes.next(), so they do not match and replace one another.
				int autoplayRequestCode = RequestCodes.next();
				Playlist currentPlaylist = this.playlist;
				String title = trackInfo.title;
				Intent autoplayIntent = new Intent(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY", 
					null, 
					this, 
					AudioService.class);
				autoplayIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", trackIndex);
				autoplayIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					autoplayIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				autoplayIntent.putExtra(
						"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX", 
						Audio575131_PlaylistManager.getKeyPrefix());
				if (title != null && ! title.isEmpty()) {
					autoplayIntent.putExtra(
							"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE", 
							title);
				}
		    	Intent loadIntent = Audio575131_PlaylistManager.createLoadIntent(
		    			this,
		    			"Audio575131_playlist.json");
		    	autoplayIntent.putExtra(
		    			"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT", 
		    			PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				PendingIntent pendingPlay = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
				if (pendingPlay == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly. Otherwise the same request goes out as
				// a DOWNLOAD intent with the autoplay pending intent.
				if (cacheService != null) {
					cacheService.download(trackInfo.url, false, true, pendingPlay);
				} else {
					Intent cacheIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
							null, 
							this.getApplicationContext(), 
							AudioCacheService.class);
					cacheIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", trackInfo.url);
					cacheIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT", pendingPlay);
					startService(cacheIntent);
				}
				getAnalyticsName();
				getActivityTitleForAnalytics();
				return true;
			}

		case 12:
			// Download without playing. 
			if (playlist == null) break;
			trackInfo = playlist.getItem(trackIndex);
			if (trackInfo == null) break;
			if (!trackInfo.isCacheable()) break;
			if (trackInfo.type.isLiveStream()) break;
			// Downloads only. Without a bound cache service, an intent with AUTOPLAY false does
			// the same.
			if (cacheService != null) {
				cacheService.downloadFile(trackInfo.url);
				return true;
			}
			Intent downloadIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
					null, 
					this.getApplicationContext(), 
					AudioCacheService.class);
			downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", trackInfo.url);
			downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;

		case 13:
			// Cancel the download. 
			if (playlist == null || cacheService == null) break;
			trackInfo = playlist.getItem(trackIndex);
			if (trackInfo == null) break;
			cacheService.cancelDownload(trackInfo.url);
			return true;

		case 14:
		case 15:
			playTrackAt(trackIndex);
			getAnalyticsName();
			getActivityTitleForAnalytics();
			return true;
			
		case 16:
			// Pause the current track. 
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
			
		case 17:
			// Stop the current track. 
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
			
		case 18:
			// Rewind the track. 
			if (audioService != null && playlist != null) {
				boolean updated = false;
				// Rewinding the playing track seeks to zero and resets its saved progress. For any
				// other row, only the saved progress is reset, which needs the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
					    adapter.notifyDataSetChanged();
					    return true;
					}
				}
			}
			break;
			
		case 19:
			// Delete the cached file. 
			if (playlist == null) break;
			trackInfo = playlist.getItem(trackIndex);
			if (trackInfo == null) break;
			
			// Deletion goes to the bound service when there is one, and otherwise to a DELETE
			// intent.
			if (cacheService != null) {
				cacheService.deleteFile(trackInfo.url);
				return true;
			}
			Intent deleteIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
					null, 
					this.getApplicationContext(), 
					AudioCacheService.class);
			deleteIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", trackInfo.url);
			startService(deleteIntent);
			return true;

		default:
	        return super.onContextItemSelected(item);
		}
		
        return true;
    }
	
	/**
	 * Wires the controls and list, restores saved dialog, title and refresh state, reads the
	 * auto-play extra, and then picks the playlist source. The source is the manager's playlist
	 * when the manager is busy loading, a saved-file load when the playlist can be expanded, or a
	 * playlist built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio575131_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout. If inflation gives
			// nothing, the stub is hidden.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		this.trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// Default item to use for share text if the item has no name. 
		if (defaultNameId == -1) {
			defaultNameId = AppNameProvider.getAppNameResId(this);
		}
		
		// Whether we are showing or still getting track info after a restart. 
		boolean restoringInfo;
		
		if (savedInstanceState != null) {
			
			// Restore state of track info dialog. 
			restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling of LastBad7Html.
			lastBadHtml      = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running when the activity was destroyed counts as restoring
			// the info dialog, even though the dialog was not yet shown.
			if (pendingTrackInfo != null) {
				restoringInfo = true;
			}
			trackInfoTitle         = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum         = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist        = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear          = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast     = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription   = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY       = savedInstanceState.getInt(   "TrackInfoScrollY", 0);
			
            statusText   = savedInstanceState.getString( "StatusText");
            if   (statusText != null) {
				setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh     = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringInfo = false;
		}
		
		// Read the auto-play track and the fromNotification activity extras. 
    	Intent intent = this.getIntent();
    	if   (intent != null) {
    	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    	    intent.getBooleanExtra("fromNotification", false);
    	}
    	this.autoPlayPending = false;

    	// If the playlist manager has not already loaded the expanded playlist, 
		// then either load the saved playlist or build one ourselves. 
		if (! Audio575131_PlaylistManager.isBusyLoading(this)) {
    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575131_track_types, R.array.Audio575131_track_files);
    		if (this.playlistExpandable) {
    			this.needRefresh = true;
    			// A fresh start accepts a saved playlist up to one day old. When an info dialog is
    			// being restored, 0 is passed instead.
    			loadPlaylistWithMaxAge(!showingTrackInfo && !restoringInfo ? DateUtils.DAY_IN_MILLIS : 0L);
    		}
    		else {
    			// Create the playlist using the default arrays. 
			    Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.path = "Audio575131/playlist_849782_671315_575131";
				Playlist.PlaylistBuilder arrayBuilder = pb.fromResources(this, R.array.Audio575131_track_files, R.array.Audio575131_track_titles, R.array.Audio575131_track_descriptions, R.array.Audio575131_track_types);
			    arrayBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
			    arrayBuilder.order = getShuffleMode();
			    arrayBuilder.repeatMode = getRepeatMode();
			    arrayBuilder.ownerClass = getClass().getName();
			    this.playlist = arrayBuilder.build();
			    refreshTrackList();
    		}
		}
		// Otherwise, use the playlist that the playlist manager prepared. 
		else {
			// On a fresh start the expandable flag is computed here. After a restart, the value
			// restored from the bundle is kept.
			if   (savedInstanceState == null) {
	    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575131_track_types, R.array.Audio575131_track_files);
	    		this.needRefresh = this.playlistExpandable;
			}

			if (Audio575131_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

	    // Allow user to control volume of music. 
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Remember the screen orientation. 
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

	    // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
	    // color.
	    applyToolbarColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The Track Info view is kept in trackInfoView, because
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position. OK and cancel
	 * both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	return new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	@Override
                public void onClick(DialogInterface dialog, int which) {
                	showingTrackInfo = false;
                }
	        })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	showingTrackInfo = false;
				}
	        })
	        .create();
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops a running lookup and drops its pending
					// item. Without a task, only the dialog closes.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackInfo = null;
				        removeDialog(PROGRESS_DIALOG);					
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned and given its icon. Without the flag it is removed.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. A spin deferred by
		// startRefreshAnimation starts now that the item exists.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
			
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and stops the blinker. The service reference is dropped so later
	 * callbacks see null.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfo = null;
		blinker.stop();
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
        // There is no jump-to-track here. The item only shows the no-current-track toast.
        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        case R.id.refresh:
        	// The list position is saved before re-expanding, so refreshTrackList scrolls back to
        	// it.
        	savePlaybackState();
    		// Expand the playlist from its definition in the resources. 
    		expandPlaylist();
			getAnalyticsName();
			getActivityTitleForAnalytics();
        	handled = true;
        	break;
		case R.id.repeat_mode_all:
			if   (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if   (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if   (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
        case R.id.share:
        	String shareText = "";
        	// The share text prefers the service's now-playing track, with the URL added for link
        	// items. If the service has no track, the playlist's current item is used, and with
        	// neither, the app name.
        	if (this.audioService != null && this.audioService.hasTrack()) {
        		// Share the title of the track being played. 
    			String title = audioService.getNowPlayingText();
    			if   (title != null && title.length() > 0
    			&&  ! title.equals(getString(R.string.no_track))) {
    				shareText = getString(R.string.listening_to, title);
    			}
        		AudioItem trackInfo = audioService.getCurrentItem();
        		if (trackInfo != null && trackInfo.isLink()) {
        			if (shareText.length() > 0) {
        				shareText += " ";
        			}
        			shareText += trackInfo.url;
        		}
        	}
    		else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
    			shareText = this.describeTrack(this.playlist.getCurrentItem());
	        }
        	if (shareText.length() == 0) {
    			shareText = getString(R.string.listening_to, AppNameProvider.getName(this, this.defaultNameId));
        	}
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
	    	startActivity(intent);
        	handled = true;
        	break;
		case R.id.shuffle_mode_off:
			// The shuffle items leave handled false, so the item then goes to the superclass and
			// its result is returned.
			this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
        case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
        	handled = true;
        	break;
        default:
        	break;
		}
        if   (!handled) {
        	if (super.onOptionsItemSelected(item)) {
				return true;
        	}
            return false;
        }
        return true;
    }

	@Override
	protected void onPause() {
		// The list position and track are saved on every pause, so refreshTrackList can restore
		// them.
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}
	
	/**
	 * Set up a dialog box after it is created but before it is shown. 
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// The fields are applied only while the dialog is meant to show, and only after
			// onCreateDialog has created the view.
			if (! showingTrackInfo) return;
			if (trackInfoView == null) return;
	    	
	    	// Title
	    	TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    	if   (titleTextView != null)
	    	{
	    		if   (trackInfoTitle != null
	    		&&    trackInfoTitle.length() > 0)
	    		{
	    			titleTextView.setText(trackInfoTitle);
	    		}
	    		else {
	    			titleTextView.setText(getString(R.string.track_has_no_title));
	    		}
	    	}
	    	
	    	// Artist
	    	View artistHeadingTextView = 
	    			trackInfoView.findViewById(R.id.artist_heading);
	    	View artistLineTextView = 
	    			trackInfoView.findViewById(R.id.artist_line);
	    	TextView artistTextView = 
	    			(TextView) trackInfoView.findViewById(R.id.artist_text);
	    	if   (trackInfoArtist != null
			&&    trackInfoArtist.length() > 0)
	    	{
	    		if   (artistHeadingTextView != null)
	    		{
	    			artistHeadingTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (artistLineTextView != null)
	    		{
	    			artistLineTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (artistTextView != null)
	    		{
	    			artistTextView.setText(trackInfoArtist);
	    			artistTextView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if   (artistHeadingTextView != null)
	    		{
	    			artistHeadingTextView.setVisibility(View.GONE);
	    		}
	    		if   (artistLineTextView != null)
	    		{
	    			artistLineTextView.setVisibility(View.GONE);
	    		}
	    		if   (artistTextView != null)
	    		{
	    			artistTextView.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	// Album
	    	View albumHeadingTextView = 
	    			trackInfoView.findViewById(R.id.album_heading);
	    	View albumLineTextView = 
	    			trackInfoView.findViewById(R.id.album_line);
	    	TextView albumTextView = 
	    			(TextView) trackInfoView.findViewById(R.id.album_text);
	    	if   (trackInfoAlbum != null
			&&    trackInfoAlbum.length() > 0)
	    	{
	    		if   (albumHeadingTextView != null)
	    		{
	    			albumHeadingTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (albumLineTextView != null)
	    		{
	    			albumLineTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (albumTextView != null)
	    		{
	    			albumTextView.setText(trackInfoAlbum);
	    			albumTextView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if   (albumHeadingTextView != null)
	    		{
	    			albumHeadingTextView.setVisibility(View.GONE);
	    		}
	    		if   (albumLineTextView != null)
	    		{
	    			albumLineTextView.setVisibility(View.GONE);
	    		}
	    		if   (albumTextView != null)
	    		{
	    			albumTextView.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	// Year
	    	View yearHeadingTextView = 
	    			trackInfoView.findViewById(R.id.year_heading);
	    	View yearLineTextView = 
	    			trackInfoView.findViewById(R.id.year_line);
	    	TextView yearTextView = 
	    			(TextView) trackInfoView.findViewById(R.id.year_text);
	    	if   (trackInfoYear != null
			&&    trackInfoYear.length() > 0)
	    	{
	    		if   (yearHeadingTextView != null)
	    		{
	    			yearHeadingTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (yearLineTextView != null)
	    		{
	    			yearLineTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (yearTextView != null)
	    		{
	    			yearTextView.setText(trackInfoYear);
	    			yearTextView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if   (yearHeadingTextView != null)
	    		{
	    			yearHeadingTextView.setVisibility(View.GONE);
	    		}
	    		if   (yearLineTextView != null)
	    		{
	    			yearLineTextView.setVisibility(View.GONE);
	    		}
	    		if   (yearTextView != null)
	    		{
	    			yearTextView.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	// Shoutcast 
	    	View shoutcastHeadingTextView = 
	    			trackInfoView.findViewById(R.id.shoutcast_heading);
	    	View shoutcastLineTextView = 
	    			trackInfoView.findViewById(R.id.shoutcast_line);
	    	TextView shoutcastTextView = 
	    			(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    	if   (trackInfoShoutcast != null
			&&    trackInfoShoutcast.length() > 0)
	    	{
	    		if   (shoutcastHeadingTextView != null)
	    		{
	    			shoutcastHeadingTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (shoutcastLineTextView != null)
	    		{
	    			shoutcastLineTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (shoutcastTextView != null)
	    		{
	    			shoutcastTextView.setText(trackInfoShoutcast);
	    			shoutcastTextView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if   (shoutcastHeadingTextView != null)
	    		{
	    			shoutcastHeadingTextView.setVisibility(View.GONE);
	    		}
	    		if   (shoutcastLineTextView != null)
	    		{
	    			shoutcastLineTextView.setVisibility(View.GONE);
	    		}
	    		if   (shoutcastTextView != null)
	    		{
	    			shoutcastTextView.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	// Description
	    	View descriptionHeadingTextView = 
	    			trackInfoView.findViewById(R.id.description_heading);
	    	View descriptionLineTextView = 
	    			trackInfoView.findViewById(R.id.description_line);
	    	TextView descriptionTextView = 
	    			(TextView) trackInfoView.findViewById(R.id.description_text);
	    	if   (trackInfoDescription != null
			&&    trackInfoDescription.length() > 0)
	    	{
	    		if   (descriptionHeadingTextView != null)
	    		{
	    			descriptionHeadingTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (descriptionLineTextView != null)
	    		{
	    			descriptionLineTextView.setVisibility(View.VISIBLE);
	    		}
	    		if   (descriptionTextView != null)
	    		{
	    			descriptionTextView.setText(trackInfoDescription);
	    			descriptionTextView.setVisibility(View.VISIBLE);
	    			// Restore the saved scroll position. 
	    			final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Otherwise the saved offset could exceed the current content height.
                        scrollview.post(new Runnable() { 
                        	@Override
                        	public void run() { 
                        		scrollview.scrollTo(0, trackInfoScrollY); 
                        	} 
                        });
                    }
	    		}
	    	}
	    	else {
	    		if   (descriptionHeadingTextView != null)
	    		{
	    			descriptionHeadingTextView.setVisibility(View.GONE);
	    		}
	    		if   (descriptionLineTextView != null)
	    		{
	    			descriptionLineTextView.setVisibility(View.GONE);
	    		}
	    		if   (descriptionTextView != null)
	    		{
	    			descriptionTextView.setVisibility(View.GONE);
	    		}
	    	}
	    	return;
		}
		
		if (id == PROGRESS_DIALOG) {
			final AudioItem toGetInfo = pendingTrackInfo;
			if (toGetInfo != null) {
				// For live streams, the metadata is downloaded only when the URI is new by
				// isNewBadHtml. A URI that is not new gets the empty result at once, which shows
				// the title only.
				if   (toGetInfo.type.isLiveStream()) {
					String uri = toGetInfo.url; 
					if (isNewBadHtml(uri))
					{
						pendingTrackInfo = toGetInfo;
				    	Downloader downloader = new Downloader(new Audio575131_TrackDownloadCallback(this, toGetInfo));
				    	this.infoTask = downloader;
				    	downloader.execute(new String[] { uri });
						return;
					}
					showTrackInfo(toGetInfo, DownloadResult.empty());
					return;
				}
				pendingTrackInfo = toGetInfo;
				Audio575131_TrackInfoCallback infoHandler = new Audio575131_TrackInfoCallback(this, toGetInfo);
				// Assets are opened from the playlist folder when it has one. For example, folder
				// "music" with URL "a.mp3" opens "music/a.mp3".
				if   (toGetInfo.isAsset())
				{
			    	AssetFetchTask assetTask = new AssetFetchTask(infoHandler);
			    	this.infoTask = assetTask;
                    try {
                        String uri = toGetInfo.url; 
                        String dir = (playlist != null) ? playlist.folder : null;
                        String fileName;
                        if   (dir != null 
                        &&    ! "".equals(dir))
                        {
                            fileName = dir + "/" + uri;
                        }
                        else {
                            fileName = uri;
                        }
					    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
					    return;
					} catch (IOException e) {
						e.printStackTrace();
			        	this.infoTask = null;
						pendingTrackInfo = null;
						if (handler != null) {
							handler.post(new Audio575131_TrackResetRunnable(this, toGetInfo));
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is loaded by URL with
				// RemoteLoadTask.
				RemoteLoadTask remoteLoadTask = new RemoteLoadTask(infoHandler);
		    	this.infoTask = remoteLoadTask;
				remoteLoadTask.execute(new String[] { toGetInfo.url });
				return;
			}
			// Without a pending item there is nothing to look up. The dialog removal is posted so
			// it happens after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
			        	removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Configure the Repeat and Shuffle controls. 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
				int shuffleId = 
						playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleMode = shuffleModeMenu.findItem(shuffleId);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeItem = repeatModeMenu.findItem(repeatId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Called when the user decides about the storage permission. 
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty. 
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	this.setTrackAs(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE); 
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	this.setTrackAs(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION); 
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	this.setTrackAs(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM); 
            }
            break;
        }
        default: {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        }
        
        this.pendingRequestType = -1;
		this.pendingRequestIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped activity, an expandable playlist is refreshed based on the
		// manager's stored status: EXPANDED rebuilds it from the resources, and SAVED reloads the
		// file if it is at most a day old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus mgrStat = Audio575131_PlaylistManager.readStatus(this);
			if (mgrStat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (mgrStat == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state saving has reached this final call. onPause clears the flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Save instance state when leaving the activity. 
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
        if   (pendingTrackInfo != null) {
        	savedState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if   (showingTrackInfo
        &&    trackInfoView != null)
        {
	        View scrollview = trackInfoView.findViewById(R.id.scrollview);
	        if     (scrollview  != null) {
	        	trackInfoScrollY = scrollview.getScrollY();
	        	savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        savedState.putString("TrackInfoTitle",        trackInfoTitle);
        savedState.putString("TrackInfoAlbum",        trackInfoAlbum);
        savedState.putString("TrackInfoArtist",       trackInfoArtist);
        savedState.putString("TrackInfoYear",         trackInfoYear);
        savedState.putString("TrackInfoShoutcast",    trackInfoShoutcast);
        savedState.putString("TrackInfoDescription",  trackInfoDescription);
    	savedState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    	savedState.putBoolean("NeedRefreshAction", this.needRefresh);
    	savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText",     this.statusText);
	}

	/**
	 * Reads the player type, binds the audio service with its START action and the cache service,
	 * each only once, and registers the three receivers with the local broadcast manager. The
	 * final refresh makes the controls match the service as soon as the screen shows.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Connect to audio service. 
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			startIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
			bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether the bind request was accepted, before the connection has
			// arrived.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for audio service broadcasts. 
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		// Register for set-ringtone broadcasts. 
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register for playlist manager broadcasts. 
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio575131.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		// Force display to show correct playing or stopped state. 
		refreshPlaybackUi();
	}
	
	/**
	 * Save playlist and disconnect from services when leaving the activity. 
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist if it came from the Playlist Manager. 
		if (this.playlistExpandable && ! Audio575131_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		
		// Cancel the cache synchronization task. 
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Disconnect from audio service. 
		if (serviceBound || serviceBindRequested) {
			// serviceBindRequested counts too, because a bind that has not connected yet must
			// still be released.
			unbindService(this.serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(this.cacheConnection);
			cacheBound = false;
		}
		// Disconnect from audio playback status receiver. 
		if (this.audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		// Disconnect from set-ringtone receiver. 
		if (this.ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		// Disconnect from playlist manager receiver. 
		if (this.playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Drop the widget references; they are found again on restart. 
		titleView = null;
		seekBar = null;
		
		this.stopRefreshAnimation();
	}
	
	/**
	 * A background of -1 means no swatch color, and the controls' background stays as it is. The
	 * foreground color is passed on as given, so -1 again falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets the screen's layout, which holds the list, the music-controls stub and the ad
		// container that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
