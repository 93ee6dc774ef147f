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
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.concurrent.TimeUnit;

/**
 * The activity itself is the click listener for the control buttons and both the track click
 * listener and the context menu builder for the list adapter; setupRecyclerAdapter passes this for
 * all three roles.
 */
public class Audio414915 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuBuilder {

	/**
	 * Handles the playback service broadcasts that onStart registers through the local broadcast
	 * manager; it is unregistered in onStop, so events that arrive while the activity is stopped
	 * are not seen here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is dropped unless the service's queued playlist is the one shown here,
			// so playback started from another screen does not move this seek bar or change this
			// title.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Some other playlist may now be playing
				return;
			}
			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				final String stateValue = intent
						.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
				intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be the exact name of a PlaybackState constant; a
				// missing extra or an unknown name throws instead of falling through to the
				// default case.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
				// A new track is starting, so its title is shown, the pause button is shown, and
				// the seek bar and elapsed time are reset to zero until the first position update
				// arrives.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					// onStop sets seekBar to null, so a Stopped event that arrives before
					// updatePlaybackUi runs again has to look the view up here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Only a real track title is cleared; when the title already shows the
					// no-track text it is left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					// updatePlaybackUi resets the maximum, position and total time from the
					// service and starts the once-a-second progress poll while the service reports
					// it is playing.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					// A paused track is shown by making the elapsed time blink; any other state
					// stops the blinking and leaves the time visible.
					startBlinking();
					break;
				}
				default:
				}
				// Rows show per-track playback state, so every state change redraws the list;
				// recycler is assigned in onCreate before onStart registers this receiver.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// The position is used directly as seek bar progress, which matches the
					// maximum that updatePlaybackUi sets from getDuration.
					int position = intent.getIntExtra(
							"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra(
						"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT");
				// An empty or missing text means no track, so the placeholder string is shown
				// instead of a blank title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// This method is also fired sometimes when the audio
					// service is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// do nothing
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
				// A broadcast error without a message leaves the current title unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results after the load, save and expand requests sent by
	 * loadPlaylistIfStale, savePlaylist and expandPlaylist, and installs each new playlist in the
	 * list and, when it matches, in the playback service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist field is replaced, so the comparison uses the
				// playlist shown until now; it is also true when the service has no playlist at
				// all.
				boolean swapNow = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				// The manager hands over its result through a static slot rather than the intent;
				// null there means nothing usable was loaded and the broadcast is ignored.
				Playlist loaded = Audio414915_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// The saved shuffle and repeat choices override whatever modes the loaded file
					// carried, so the indicators and the playlist agree.
					playlist.repeatMode = mode;
					playlist.order = order;
					// playlist already refers to loaded at this point, so applyLoadedPlaylist
					// compares the service queue against the new list and carries the current
					// track across before the adapter is set up.
					applyLoadedPlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIndicators();
					// Save the updated version
					savePlaylist();
					if (swapNow) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// If we were paused, start blinking
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved file was usable, so the playlist is rebuilt from the resource arrays;
				// the result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same test as for a loaded playlist: true when the service has no playlist or
				// holds this one, and only then is the expanded list handed to the service.
				boolean wasPlayingFromThisPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				Playlist expanded = Audio414915_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = mode;
					playlist.order = order;
					applyLoadedPlaylist(playlist);
					// Now set up the adapter, since the playlist may have been
					// expanded.
					setupRecyclerAdapter();
					updateModeIndicators();
					if (wasPlayingFromThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh spinner stops whether or not an expanded playlist was found, so a
				// failed expansion does not leave it running.
				stopRefreshAnimation();
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// No action needed
			} else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
				if (status == null)
					return;
				// The status must be the exact name of a PlaylistStatus constant; only an
				// expansion error affects the UI, by stopping the refresh spinner that
				// expandPlaylist started.
				PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
				switch (statusValue) {
				case ERROR_LOADING:
					break;
				case ERROR_SAVING:
					break;
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, which are
	 * the outcome of the request made in setTrackAsSound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache records of every playlist track with the files in storage and with the
	 * playback service, off the UI thread, and reports through a Boolean whether any record
	 * changed so onPostExecute can redraw the list; it reads the playlist and both services
	 * through activity, which has to be set before execute.
	 */
	final class SyncCacheTask extends AsyncTask {
		Audio414915 activity;

		/**
		 * Synchronizes the cache database with the files found in storage and
		 * with the state of the audio service.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// Stays false when the playlist or the cache service is missing, because no record is
			// checked in that case.
			boolean dataChanged = false;
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			} else {
				// With caching disabled, files are not looked for, so each record marked cached
				// fails the presence test and is marked uncached; for example a cached track with
				// its file still on disk is still reset.
				final boolean checkFiles = CachePrefs.isCacheEnabled();
				final boolean autoResume = CachePrefs.isAutoDownloadEnabled();
				// Without a playback service only the file check is needed; with one, the records
				// of the playing track are also brought into line with the service below.
				if (activity.audioService == null) {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						final String uri = item.url;
						if (activity.cacheService.isKnown(uri)) {
							// The user may have deleted the file from storage
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A record marked cached stays as it is only when its file can be
							// found; otherwise it is marked uncached.
							if (cacheItem.cached) {
								if (checkFiles && activity.isCachedFilePresent(cacheItem.filePath)) {
									continue;
								}
								activity.cacheService.setCached(uri, false);
							} else {
								// An uncached record matters only in the DOWNLOADED state: a file
								// on disk makes it cached again, otherwise it is reset to NONE.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (checkFiles && activity.isCachedFilePresent(cacheItem.filePath)) {
									activity.cacheService.setCached(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				} else {
					// When the service is queued with another playlist, AudioItem.empty() is used
					// for the comparison, and every later use of playingItem also requires
					// playingFromPlaylist, so no track here is treated as playing.
					boolean playingFromPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = playingFromPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					// If the service is playing, we need to make sure the state
					// is consistent with what is happening in the service.
					// Also check for statuses versus external files.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						final String uri = item.url;
						boolean playingItem = item.isSameAs(nowPlayingItem);

						// Check item and cached data for consistency
						if (activity.cacheService.isKnown(uri)) {
							// The user may have deleted the file from storage
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// Unlike the branch without a service, a record is only flagged as
								// changed when it is actually updated.
								if (!(checkFiles && activity.isCachedFilePresent(cacheItem.filePath))) {
									activity.cacheService.setCached(uri, false);
									dataChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (checkFiles && activity.isCachedFilePresent(cacheItem.filePath)) {
									activity.cacheService.setCached(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
							CacheItem.CacheState uriCacheState = cacheItem.state;
							// With auto download enabled, downloads left QUEUED are restarted for
							// cacheable tracks that are not live streams, on every sync.
							if (autoResume && uriCacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.url);
								}
							} else if ((uriCacheState == CacheItem.CacheState.PLAYING
									|| uriCacheState == CacheItem.CacheState.STREAMING)
									&& (!playingFromPlaylist || !playingItem)) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// The playing track's record is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state the record is
						// left and the loop moves on.
						if (playingFromPlaylist && playingItem) {
							final CacheItem.CacheState cacheItemState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheItemState = CacheItem.CacheState.STREAMING;
								} else {
									cacheItemState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheItemState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setItemState(uri, cacheItemState);
							dataChanged = true;
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled;
			// onStop cancels the task and sets syncTask to null.
			if (!isCancelled() && dataChanged && activity.recycler != null) {
				// Refresh the list to reflect changes in cache data.
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One checker shared by all instances, used by isParentReachable to test support for the
	 * material feature.
	 */
	private static AndromoActivity.MaterialSupportChecker materialChecker = new AndromoActivity.MaterialSupportChecker();

	/**
	 * Cancelled and set to null in onStop so a sync never outlives the visible activity.
	 */
	private SyncCacheTask syncTask;

	/**
	 * The track info dialog's content view, inflated in onCreateDialog for id 2 and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog's text; showTrackInfoDialog resets it to 0 for new content,
	 * onSaveInstanceState captures it and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog's texts, filled by showTrackInfoDialog, kept in the saved state so a
	 * recreated activity can show the same dialog without fetching again.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable, and onCreate treats its presence as a fetch that was cut short.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	InfoLoadTask metadataTask;

	/**
	 * Compared by hasNewHtml to decide whether a live stream's info has to be downloaded again;
	 * saved and restored under the LastBad7Html key.
	 */
	volatile String lastHtml;

	/**
	 * True when the track arrays call for the playlist manager; it decides whether onStop saves
	 * the playlist and onRestart reloads it, and it is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Returned by isToolbarEnabled; static, so it is the same for every instance.
	 */
	private static boolean enabled = true;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item used for the spinner; null until onCreateOptionsMenu runs or when the menu
	 * has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate
	 * and kept across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True from showTrackInfoDialog until the info dialog is dismissed or cancelled;
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	// Services
	private AudioService audioService;
	/**
	 * Bound in onStart and released in onStop; null until cacheConnection connects, so each use
	 * checks it or falls back to an intent to the cache service.
	 */
	private AudioCacheService cacheService;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The displayed playlist; it may be replaced by the service's own instance in
	 * onServiceConnected, so both then share one object.
	 */
	private Playlist playlist;
	private AudioCacheCallback cacheCallback;

	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Mirrors the title view's text; comparing it with the no-track string decides whether a later
	 * update may overwrite the title.
	 */
	private String statusText;
	/**
	 * -1 means "not resolved yet"; onCreate fills it in through AppNameProvider.
	 */
	int labelResId = -1;
	/**
	 * Sound request type (1 ringtone, 2 notification, 3 alarm) and track index kept while the
	 * permission dialogs or the settings screen are open; -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused, so quickly toggling shuffle or repeat replaces its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Starting colours that applyThemeColor replaces: accentColor is used for the transport
	 * controls and inactiveColor for shuffle and repeat when they are off.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set when the playback connection arrives; serviceBindPending marks a
	 * bindService call whose connection has not arrived yet. onStart checks both to avoid binding
	 * twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags gate both the entries that buildContextMenu adds and the actions that
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick, so the elapsed time alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is started
	 * and cleared by whichever of onServiceConnected and setupRecyclerAdapter first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Playback service connection: adopts the service, refreshes the controls and then reconciles
	 * the displayed playlist with the service queue.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The reference may yield null, and the code below checks audioService before every
			// use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist queued = audioService.getPlaylist();
					// If the service already has tracks and they are this playlist, its instance
					// replaces the displayed one so the list shows the service's current track; a
					// service with no tracks is given this playlist without starting playback.
					if (queued != null && queued.size() != 0) {
						if (playlist.isSamePlaylist(queued)) {
							playlist = queued;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(queued);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}
					// An explicit track from the intent wins over a plain pending autoplay; both
					// are cleared after use so a later reconnection does not start playback again.
					// For example, AutoPlayTrack=3 plays track 3 on the first connection and then
					// becomes -1.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, which playTrackAt relies
			// on to bind again.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection: names the current cache file before merging the per-playlist file
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio414915_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// audioService-style reference cacheService is kept; only the bound flag and the
			// callback are cleared.
			cacheBound = false;
			cacheCallback = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Each tick first shows or hides the elapsed time according to blinkOn, then flips it;
	 * stopBlinking makes the view visible again so playback never resumes with the time hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second: it posts itself again only while the service reports
	 * playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int progress = audioService.getPosition();
			// -1 means the service has no position yet; the time text then shows 0:00.
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormat.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share text for a track: the title followed by album, artist and year in brackets,
	 * separated by commas and skipping empty ones, then the url for link items. For example title
	 * Song, album A and artist B give Song (A, B); with no title the url alone is used and no
	 * metadata is added; a null item yields an empty name. The result is formatted into the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				if (item.url != null && item.url.length() > 0) {
					nowPlaying = item.url;
				}
			} else {
				nowPlaying = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets a track as a sound after making sure the external storage write permission is granted.
	 * The pending type and index are stored first because the dialog callbacks and
	 * onRequestPermissionsResult read them later. If the permission is already granted, the sound
	 * is set at once and the pending values are cleared.
	 */
	private void requestSetTrackAsSound(int requestType, int trackIndex) {
		// First, we need to make sure we have permission to write to external
		// storage so we can write the audio file there.
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;
		final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// Shows an explanation first when the system says one is due; the positive button then
			// asks for the permission with the pending type as request code, which routes the
			// answer to case 1, 2 or 3 of onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio414915.this,
													new String[] { permission },
													pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The negative button, or any other button, drops the pending
									// request so a later result cannot act on it.
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Without an explanation the request goes straight to the system, again using the
				// sound type as request code.
				ActivityCompat
						.requestPermissions(this, new String[] { permission }, requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
			// Request types 1, 2 and 3 map to ringtone, notification and alarm; any other type
			// does nothing but still clears the pending values.
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen that lets this package change system settings, with request code 50;
	 * onActivityResult then resumes the request with the stored type and track index.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
									"package:com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the cache
	 * service turns the name into a path and the file is checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null value never counts as new; any other value counts as new when it differs from
	 * lastHtml.
	 */
	private boolean hasNewHtml(final String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Lower-cases the joined text, giving audio_event.
	 */
	private static String getAnalyticsEventName() {
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * onCreate passes 0 when restoring the info dialog and TimeUnit.DAYS.toMillis(1), which is
	 * 86400000, otherwise.
	 */
	private void loadPlaylistIfStale(final long maxAge) {
		Intent intent = new Intent(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.action.LOAD",
				null, this, Audio414915_PlaylistManager.class);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
				"Audio414915_playlist.json");
		intent.putExtra(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Fills in the track info fields from the item and the downloaded metadata,
	 * then shows the track info dialog on the UI thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
		// Cleared before posting, so a recreation after this point does not restart the fetch;
		// onSaveInstanceState only saves pendingItem when it is non-null.
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, all on the
					// UI thread because the fetch may finish on another thread.
					removeDialog(3);
					// With metadata, the stream's song title is added after a blank line, for
					// example Radio, a blank line, then Song; the status section lists online
					// state, listener counts and bitrate, one per line.
					if (result != null && result != DownloadResult.empty()) {
						final String eol = System.getProperty("line.separator");
						String albumAndTitle;
						if (result.getSongTitle().length() > 0) {
							albumAndTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							albumAndTitle = item.title;
						}
						trackInfoTitle = albumAndTitle;
						String shoutcast = "";
						// Any non-zero status counts as online.
						if (result.status != 0) {
							shoutcast += getString(R.string.metadata_status_online);
						} else {
							shoutcast += getString(R.string.metadata_status_offline);
						}
						shoutcast += eol
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}
					// New content starts at the top; onPrepareDialog scrolls to this offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Forgets the running fetch and the pending item of the given activity.
	 */
	static void clearTrackInfo(Audio414915 activity) {
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	/**
	 * Resets the given activity's info dialog scroll offset to the top.
	 */
	static void updateTrackInfoViews(Audio414915 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Nothing to prepare: onPrepareDialog fills the dialog's views when it is shown.
	static void prepareTrackInfoDialog(Audio414915 activity) {
	}

	/**
	 * Shuffle indicator colour: SHUFFLE keeps the current icon and uses the accent colour,
	 * SEQUENTIAL resets the icon and uses the inactive colour; any other value sets the inactive
	 * filter itself and returns.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			final int tint;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				tint = inactiveColor;
				break;
			case SHUFFLE:
				tint = accentColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle choice to the displayed playlist, to the service queue, to the indicator
	 * and to preferences, in that order. Switching to SHUFFLE reshuffles the displayed list, and
	 * the queue too unless it holds the same tracks, so one list is not shuffled twice. The menu
	 * passes a null message, which applies the mode without a toast.
	 */
	private void applyShuffleMode(Playlist.PlaylistOrder mode, String message) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist temp;
		if (audioService != null) {
			temp = audioService.getPlaylist();
		} else {
			temp = null;
		}
		if (temp != null) {
			temp.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				// Shuffle only if the queued playlist is not the displayed
				// playlist.
				if (playlist == null || !temp.hasSameTracks(playlist)) {
					temp.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode reads the new value straight
				// away, as onClick relies on when toggling.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat indicator: OFF uses the plain icon and the inactive colour, ONE_TRACK the repeat-one
	 * icon and the accent colour, ALL_TRACKS the plain icon and the accent colour; the filter set
	 * last is the one that shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			final int tint;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				tint = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tint = accentColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				tint = accentColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat choices go first to the service, then to the displayed playlist, the indicator and
	 * preferences under REPEAT_MODE; a null or empty message skips the toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button is shown only when playing is true and this playlist is the service's
	 * queue; for example while another screen's list plays, this screen shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentPlaylist = false;
		if (playing) {
			playingCurrentPlaylist = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The toast is created once with empty text and only its text changes afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Resolves the accent and inactive colours and applies them to the controls. -1 means the
	 * accent comes from the toolbar theme when that attribute resolves, otherwise the previous
	 * accent is kept. The inactive colour starts as the accent and is derived from the toolbar
	 * theme when there is one. Called with -1 from onCreate and with the muted swatch from
	 * onToolbarSwatchReady.
	 */
	private void applyThemeColor(int themeColor) {
		// -1 means the color is taken from the toolbar theme, if there is one
		if (themeColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
			}
		} else {
			accentColor = themeColor;
		}
		inactiveColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId),
					accentColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView skipBackButton = (ImageView) findViewById(R.id.prev);
		if (skipBackButton != null) {
			skipBackButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView skipForwardButton = (ImageView) findViewById(R.id.next);
		if (skipForwardButton != null) {
			skipForwardButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and for ringtones that the device has a phone radio; only then
	 * does the ringtone service get the item, the playlist folder and the sound type. Each failed
	 * check shows its own toast.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String type_name = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, type_name),
								Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused on devices without telephony, while notification
						// and alarm sounds are still allowed there.
						if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type_name = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, type_name),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Makes the chosen track current in the displayed playlist, then plays it through the service.
	 * The item comes from the adapter, so recycler has to be set, and nothing is sent when either
	 * the item or the service reference is missing.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final AudioItem item;
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playbackIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
					trackIndex);
			startService(playbackIntent);
			// Setting the view to null makes setTrackTitle look it up again.
			trackTitleView = null;
			// The service reference can outlive the binding, because onServiceDisconnected keeps
			// it; in that case the service is bound again and onServiceConnected refreshes the UI.
			if (!serviceBound) {
				// The UI is updated once the connection to the audio service
				// is established.
				serviceBindPending = true;
				bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants that callers pass.
	 */
	private String getSoundTypeName(int ringtoneType) {
		final int string_id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			string_id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			string_id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			string_id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(string_id);
	}

	/**
	 * Stores the text even when the title view cannot be found, so later comparisons with the
	 * no-track string still work.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Asks the playlist manager to build this playlist from the resource arrays and save it to the
	 * JSON file. A playlist configured only from builder settings is placed in the manager's
	 * static slot before the service starts; the result comes back as PLAYLIST_EXPANDED, and the
	 * refresh spinner runs until that broadcast or an expansion error stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio414915_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio414915/playlist_849782_671315_414915";
		builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		builder.order = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio414915_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio414915_track_files);
		intent.putExtra(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio414915_track_titles);
		intent.putExtra(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio414915_track_descriptions);
		intent.putExtra(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio414915_track_types);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
				"Audio414915_playlist.json");
		intent.putExtra(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the list adapter on the first call and only swaps its playlist on later calls, then
	 * scrolls to the listIndex position stored by savePlaybackState. Does nothing without a
	 * recycler.
	 */
	private void setupRecyclerAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio414915);
			recycler.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
		if (savedValues != null) {
			int listPosition = savedValues.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

		// A pending autoplay starts only if the service is stopped, or is paused on another
		// playlist; && binds tighter than ||, so a service paused on this playlist is left alone.
		// autoPlayTrack is cleared either way, and without any pending autoplay the method returns
		// early.
		if (playlist != null && audioService != null) {
			// Start a pending auto-play now that there is a playlist, unless
			// this playlist is already being played.
			if (autoPlayTrack >= 0) {
				boolean isTracklistTheQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isTracklistTheQueue) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isTracklistTheQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isTracklistTheQueue) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
	 * own preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
	 * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			final String mode_value = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode_value);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistOrder shuffleMode = null;
		if (preferences != null) {
			final String mode_value = preferences.getString("PLAYLIST_MODE",
					Playlist.PlaylistOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistOrder.valueOf(mode_value);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.order;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistOrder();
			} else {
				shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playback state of the playlist.
	 */
	private void savePlaybackState() {
		// save index of the first visible item of the list
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, for example in an empty list,
			// so position 0 is stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on to stop or refresh.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Tests only whether the service queue is this playlist, so it is also true while paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Changing system settings needs the special grant only from API 23 on; earlier versions grant
	 * it at install time.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Counts as a phone unless the telephony service reports no phone type, and also when that
	 * service is unavailable.
	 */
	private boolean isCellularPhone() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}
		return isPhone;
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists only the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag also cancels a request that was waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, times, title and play/pause buttons from the audio
	 * service state.
	 */
	private void updatePlaybackUi() {
		// Looked up again on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When the service is missing or queued with another playlist, the controls show a zeroed,
		// disabled seek bar and the no-track title, and the list is redrawn.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			// Disable (but don't hide) seek bar if this playlist isn't
			// playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The maximum is set to the track duration so positions from getPosition and from
			// POSITION_CHANGED map straight onto progress.
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when it is unset or shows the no-track placeholder, so a
			// message already shown, such as an error, is kept.
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				String nowPlaying = audioService.getNowPlayingText();
				setTrackTitle(nowPlaying);
			}
			int progress = audioService.getPosition();
			String currentProgressText;
			if (progress != -1) {
				seekBar.setProgress(progress);
				currentProgressText = TimeFormat.format(progress);
			} else {
				seekBar.setProgress(0);
				currentProgressText = "0:00";
			}
			setCurrentTimeText(currentProgressText);
			int length = audioService.getDuration();
			String totalTimeText;
			if (length != -1) {
				totalTimeText = TimeFormat.format(length);
			} else {
				totalTimeText = "0:00";
			}
			setTotalTimeText(totalTimeText);
			boolean playing = audioService.isPlaying();
			if (playing) {
				// Starts the once-a-second poll, which posts itself again only while playback
				// continues.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Reinstalled on every refresh; programmatic progress changes arrive with fromUser false
		// and are ignored.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only handle a fromUser, NOT programmatic progress changes
				if (fromUser) {
					// Seek the playback, if it is allowed
					if (audioService != null) {
						// Seeking happens only while the service holds this playlist; the time
						// text follows the thumb either way.
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						String currentProgressText = TimeFormat.format(progress);
						setCurrentTimeText(currentProgressText);
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
	 * the manager takes the playlist from that slot and not from the intent.
	 */
	private void savePlaylist() {
		// Save the playlist
		Intent intent = new Intent(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.action.SAVE",
				null, this, Audio414915_PlaylistManager.class);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
				"Audio414915_playlist.json");
		Audio414915_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Blinking runs until stopBlinking or onDestroy stops the timer.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the elapsed-time view has been found; otherwise the view is forced
	 * visible because blinking may have stopped on a hidden phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves a newly loaded version of the displayed playlist into the playback service. Callers
	 * first assign it to playlist, so a queue equal to it needs no index work, and a queue holding
	 * another playlist is left as it is. Otherwise the current track is carried over: for example,
	 * if the queue is at index 5 on track X and X sits at 7 in the loaded list, the loaded list's
	 * current index becomes 7.
	 */
	private void applyLoadedPlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist queued = audioService.getPlaylist();
			if (queued != null) {
				Playlist.validateState();
				if (!queued.isEqualTo(playlist)) {
					if (!queued.isSamePlaylist(loaded)) {
						return;
					}
					// Carry the current track over to the loaded playlist
					int index = queued.getCurrentIndex();
					// The queue's own index is trusted only when it points at the track the
					// service is playing; otherwise the track is searched for in the loaded list,
					// first as an item and then by url, and -1 leaves the loaded index unchanged.
					if (index == -1 || !AudioItem.areSame(queued.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loaded.indexOf(current);
							if (index == -1) {
								index = loaded.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state, so the row indicators
				// keep showing it.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row without a valid adapter position, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the track position;
	 * onContextItemSelected switches on the group. The ringtone entry appears only on devices with
	 * a phone radio.
	 */
	@Override
	public void buildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio414915_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isSupported(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return enabled;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
		// when the grant is now present the stored request goes on to the storage permission
		// check.
		if (requestCode == 50) {
			// If the permission was granted, continue the previous action.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1) {
					if (pendingTrackIndex != -1) {
						requestSetTrackAsSound(pendingPermissionType, pendingTrackIndex);
					}
				}
			} else {
				// Permission was denied
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands the displayed playlist to the service and starts at its current index, or at
		// 0 without a playlist; nothing happens before the service has connected.
		if (id == R.id.play) {
			// Start the audio service and pass the current playlist to it
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playbackIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playbackIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
			}
		} else if (id == R.id.prev) {
			// When this playlist is not the queue, previous and next only move the displayed
			// list's current index and redraw it, without starting playback; otherwise the service
			// is told to skip.
			boolean shouldChangePlaylist = !isPlayingCurrentPlaylist();
			// Move within the displayed playlist if it isn't the one playing
			if (shouldChangePlaylist) {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Intent playbackIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
			}
		} else if (id == R.id.next) {
			boolean shouldChangePlaylist = !isPlayingCurrentPlaylist();
			// Move within the displayed playlist if it isn't the one playing
			if (shouldChangePlaylist) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Intent playbackIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two orders, starting from the value stored in
			// preferences.
			if (getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				applyShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode currentMode = getSavedRepeatMode();
			Playlist.RepeatMode nextMode;
			String message;
			switch (currentMode) {
			case OFF:
				nextMode = Playlist.RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				nextMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				nextMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}
			applyRepeatMode(nextMode, message);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// Entries without a track position are left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent playbackIntent;
		int group_id = item.getGroupId();
		switch (group_id) {
		case 6:
			if (playlist != null) {
				// Groups 6 and 1–4 match the items added in buildContextMenu. The other
				// groups handle download, playback and cache actions and use the item id as the
				// track index.
				AudioItem infoItem = playlist.getItem(itemId);
				if (infoItem != null) {
					infoItem.type.isLiveStream();
					// pendingItem has to be set before showDialog(3), because onPrepareDialog
					// starts the fetch for that item.
					pendingItem = infoItem;
					showDialog(3);
				}
			}
			break;
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					// Each sound entry first needs the system-settings grant: with it, the storage
					// permission is checked next; without it, the settings screen is opened with
					// the request kept pending.
					requestSetTrackAsSound(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSetTrackAsSound(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSetTrackAsSound(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem nowPlayingItem = playlist.getItem(itemId);
					if (nowPlayingItem != null) {
						// Sharing a single track sends the text from buildNowPlayingText, or the
						// app name when that text is empty.
						String nowPlaying = buildNowPlayingText(nowPlayingItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppNameProvider.getName(this, labelResId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem nowPlayingItem = playlist.getItem(itemId);
				if (nowPlayingItem != null && nowPlayingItem.isCacheable()
						&& !nowPlayingItem.type.isLiveStream()) {
					// Download the track and start playing it once it is
					// available
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					final String title = nowPlayingItem.title;
					Intent nextIntent = new Intent(
							"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY", null,
							this, AudioService.class);
					nextIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
							itemId);
					nextIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						nextIntent.putExtra(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					nextIntent.putExtra(
							"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
							Audio414915_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						nextIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE",
								title);
					}
					Intent requestPlaylistInfoIntent = Audio414915_PlaylistManager
							.createLoadIntent(this, "Audio414915_playlist.json");
					nextIntent.putExtra(
							"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), requestPlaylistInfoIntent, 0));
					PendingIntent callback = PendingIntent.getService(this, requestCode, nextIntent, 0);
					if (callback == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service takes the callback directly; otherwise a DOWNLOAD
					// intent with AUTOPLAY set carries it to the cache service.
					if (cacheService != null) {
						cacheService.download(nowPlayingItem.url, false, true, callback);
					} else {
						Intent intent = new Intent(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
								nowPlayingItem.url);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT",
								callback);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem nowPlayingItem = playlist.getItem(itemId);
				if (nowPlayingItem != null && nowPlayingItem.isCacheable()
						&& !nowPlayingItem.type.isLiveStream()) {
					// Download only: the same two routes as above, with autoplay off and no
					// callback.
					if (cacheService != null) {
						cacheService.downloadFile(nowPlayingItem.url);
						return true;
					} else {
						Intent intent = new Intent(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
								nowPlayingItem.url);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY",
								false);
						startService(intent);
						return true;
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the entry falls through and is
			// still reported as handled.
			if (playlist != null && cacheService != null) {
				AudioItem nowPlayingItem = playlist.getItem(itemId);
				if (nowPlayingItem != null) {
					cacheService.cancelDownload(nowPlayingItem.url);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop apply only when the selected track is the current track of the queued
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				playbackIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				playbackIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
				return true;
			}
			break;
		case 18:
			boolean should_update = false;
			if (audioService != null && playlist != null) {
				// Restarting the playing track seeks to 0 and clears its stored progress; for any
				// other track only the stored progress is cleared, which needs the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(itemId), 0);
					}
					should_update = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(itemId), 0);
					should_update = true;
				}
				if (should_update) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem nowPlayingItem = playlist.getItem(itemId);
				if (nowPlayingItem != null) {
					if (cacheService != null) {
						// Deleting uses the bound cache service when there is one, otherwise a
						// DELETE intent for the same url.
						cacheService.deleteFile(nowPlayingItem.url);
						return true;
					} else {
						Intent intent = new Intent(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
								nowPlayingItem.url);
						startService(intent);
						return true;
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the control bar, wires the buttons, sets up the list,
		// restores saved state, reads the autoplay extra and obtains the playlist either directly
		// or through the playlist manager.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio414915_activity_title);
		// <include layout="@layout/music_controls" />
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			// Keeping View.NO_ID as the inflated id leaves the control bar with the id set in its
			// own layout.
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			audioControlsStub.setInflatedId(View.NO_ID);
			View audioControlsView = audioControlsStub.inflate();
			if (audioControlsView == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);
		if (skipBackButton != null) {
			skipBackButton.setOnClickListener(this);
		}
		ImageButton skipForwardButton = (ImageButton) findViewById(R.id.next);
		if (skipForwardButton != null) {
			skipForwardButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout has to contain the list: recycler is used without null checks here and in
		// several methods.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// The app name resource is resolved once and used as the share text when a track gives
		// none.
		if (labelResId == -1) {
			labelResId = AppNameProvider.getAppNameResId(this);
		}
		boolean pendingMetadataDownload = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was running when the activity was destroyed counts as pending, which
			// makes the playlist reload below ignore the maximum age.
			pendingMetadataDownload = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Get any play actions from the intent
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Unless the manager is busy loading, an expandable playlist is loaded through it and
		// arrives by broadcast. A fixed one is built here from the resource arrays and shown at
		// once.
		if (!Audio414915_PlaylistManager.isLoading(this)) {
			// A fresh start works out whether the playlist is expandable; while the manager is
			// busy, a fresh start sets the flag and shows the spinner if it is expanding, and the
			// playlist arrives later by broadcast.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio414915_track_types, R.array.Audio414915_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When restoring the track info dialog, reload without a
				// maximum age; otherwise reload only if older than a day.
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !pendingMetadataDownload) {
					maxAgeMillis = TimeUnit.DAYS.toMillis(1);
				}
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio414915/playlist_849782_671315_414915";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio414915_track_files,
						R.array.Audio414915_track_titles,
						R.array.Audio414915_track_descriptions,
						R.array.Audio414915_track_types);
				resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				resourceBuilder.order = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				// A fixed playlist is complete at once, so the adapter can be set up here rather
				// than after a broadcast.
				playlist = resourceBuilder.build();
				setupRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio414915_track_types, R.array.Audio414915_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio414915_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad_container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad_container);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the accent colour from the toolbar theme; onToolbarSwatchReady may apply a
		// colour later.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog, whose views onPrepareDialog fills each time it is shown;
		// id 3 is the indeterminate progress dialog shown while metadata is fetched.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both ways of closing the info dialog clear the flag, so
							// onSaveInstanceState stops recording it as shown.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the download and forget the pending item.
					if (metadataTask != null) {
						// Cancelling the progress dialog stops the fetch and forgets the item, so
						// no info dialog appears afterwards.
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an action button when enabled and removed otherwise.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad_container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad_container);
	}

	@Override
	protected void onDestroy() {
		// Unbinding and unregistering already happened in onStop; here the fetch is stopped,
		// blinking ends and the service reference is dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position and playback state are saved before the playlist is rebuilt from
			// resources.
			handled = true;
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.share:
			String nowPlaying = "";
			// Sharing prefers the service's now-playing text and the link url of its current item;
			// without a service track it uses the displayed playlist's current item, and with
			// neither the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppNameProvider.getName(this, labelResId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent playbackIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playbackIntent);
			}
			handled = true;
			break;
		}
		if (handled) {
			// Item was handled
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so setupRecyclerAdapter can scroll back to it.
		savePlaybackState();
		retainedInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is about to show; id 2 fills the info dialog and id 3
		// starts the metadata fetch.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Nothing is filled when the dialog is not meant to be showing or its view has not
			// been inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView trackInfoTitleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (trackInfoTitleText != null) {
				trackInfoTitleText
						.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
			}
			View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView trackInfoArtistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			// Each section is shown with its heading and line only when its text is non-empty, and
			// hidden entirely otherwise; the same pattern follows for album, year, stream status
			// and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (trackInfoArtistHeading != null) {
					trackInfoArtistHeading.setVisibility(View.VISIBLE);
				}
				if (trackInfoArtistLine != null) {
					trackInfoArtistLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoArtistText != null) {
					trackInfoArtistText.setText(trackInfoArtist);
					trackInfoArtistText.setVisibility(View.VISIBLE);
				}
			} else {
				// Hide the artist section
				if (trackInfoArtistHeading != null) {
					trackInfoArtistHeading.setVisibility(View.GONE);
				}
				if (trackInfoArtistLine != null) {
					trackInfoArtistLine.setVisibility(View.GONE);
				}
				if (trackInfoArtistText != null) {
					trackInfoArtistText.setVisibility(View.GONE);
				}
			}
			View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
			View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
			TextView trackInfoAlbumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (trackInfoAlbumHeading != null) {
					trackInfoAlbumHeading.setVisibility(View.VISIBLE);
				}
				if (trackInfoAlbumLine != null) {
					trackInfoAlbumLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoAlbumText != null) {
					trackInfoAlbumText.setText(trackInfoAlbum);
					trackInfoAlbumText.setVisibility(View.VISIBLE);
				}
			} else {
				// Hide the album section
				if (trackInfoAlbumHeading != null) {
					trackInfoAlbumHeading.setVisibility(View.GONE);
				}
				if (trackInfoAlbumLine != null) {
					trackInfoAlbumLine.setVisibility(View.GONE);
				}
				if (trackInfoAlbumText != null) {
					trackInfoAlbumText.setVisibility(View.GONE);
				}
			}
			View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
			View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
			TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (trackInfoYearHeading != null) {
					trackInfoYearHeading.setVisibility(View.VISIBLE);
				}
				if (trackInfoYearLine != null) {
					trackInfoYearLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoYearText != null) {
					trackInfoYearText.setText(trackInfoYear);
					trackInfoYearText.setVisibility(View.VISIBLE);
				}
			} else {
				// Hide the year section
				if (trackInfoYearHeading != null) {
					trackInfoYearHeading.setVisibility(View.GONE);
				}
				if (trackInfoYearLine != null) {
					trackInfoYearLine.setVisibility(View.GONE);
				}
				if (trackInfoYearText != null) {
					trackInfoYearText.setVisibility(View.GONE);
				}
			}
			View trackInfoScHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View trackInfoScLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView trackInfoScText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (trackInfoScHeading != null) {
					trackInfoScHeading.setVisibility(View.VISIBLE);
				}
				if (trackInfoScLine != null) {
					trackInfoScLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoScText != null) {
					trackInfoScText.setText(trackInfoShoutcast);
					trackInfoScText.setVisibility(View.VISIBLE);
				}
			} else {
				// Hide the stream status section
				if (trackInfoScHeading != null) {
					trackInfoScHeading.setVisibility(View.GONE);
				}
				if (trackInfoScLine != null) {
					trackInfoScLine.setVisibility(View.GONE);
				}
				if (trackInfoScText != null) {
					trackInfoScText.setVisibility(View.GONE);
				}
			}
			View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView trackInfoDescriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (trackInfoDescriptionHeading != null) {
					trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
				}
				if (trackInfoDescriptionLine != null) {
					trackInfoDescriptionLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoDescriptionText != null) {
					trackInfoDescriptionText.setText(trackInfoDescription);
					trackInfoDescriptionText.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scroll != null) {
						// The scroll waits until the layout has run, since scrolling earlier would
						// have no content height to move through.
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				// Hide the description section
				if (trackInfoDescriptionHeading != null) {
					trackInfoDescriptionHeading.setVisibility(View.GONE);
				}
				if (trackInfoDescriptionLine != null) {
					trackInfoDescriptionLine.setVisibility(View.GONE);
				}
				if (trackInfoDescriptionText != null) {
					trackInfoDescriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// The item is captured so the listeners below refer to the track that was asked for
			// even if pendingItem changes.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							// Try again. Hopefully, the click event will have
							// set the pending item.
							removeDialog(3);
							if (pendingItem != null) {
								showDialog(3);
							}
						}
					});
				}
				return;
			}
			if (item.type.isLiveStream()) {
				// A live stream is downloaded again only when hasNewHtml finds its url differs
				// from lastHtml; otherwise the dialog opens with the track's own fields and no
				// status section.
				if (hasNewHtml(item.url)) {
					pendingItem = item;
					InfoLoadTask.InfoLoadListener streamListener = new InfoLoadTask.InfoLoadListener() {
						@Override
						public void onInfoLoaded(final String html) {
							showTrackInfoDialog(item, new DownloadResult(html));
						}
					};
					Downloader downloader = new Downloader(streamListener);
					metadataTask = downloader;
					downloader.execute(new String[] { item.url });
				} else {
					// No need to re-download
					showTrackInfoDialog(item, DownloadResult.empty());
				}
				return;
			}
			pendingItem = item;
			InfoLoadTask.InfoLoadListener listener = new InfoLoadTask.InfoLoadListener() {
				@Override
				public void onInfoLoaded(final String html) {
					showTrackInfoDialog(item, new DownloadResult(html));
				}
			};
			// Asset tracks are read from the app's assets, under the playlist folder when one is
			// set; for example folder a and file b.mp3 give a/b.mp3.
			if (item.isAsset()) {
				AssetFetchTask assetTask = new AssetFetchTask(listener);
				metadataTask = assetTask;
				try {
					AssetManager assetManager = getAssets();
					final String fileName = item.url;
					// The playlist is null while it still loads after a recreation; the item's
					// name is then used alone.
					String folder = (playlist != null) ? playlist.folder : null;
					String source = fileName;
					if (folder != null && !"".equals(folder)) {
						source = folder + "/" + fileName;
					}
					AssetFileDescriptor afd = assetManager.openFd(source);
					assetTask.execute(new AssetFileDescriptor[] { afd });
				} catch (IOException ex) {
					ex.printStackTrace();
					metadataTask = null;
					pendingItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfoDialog(item, DownloadResult.empty());
							}
						});
					}
				}
			} else {
				// Other tracks have their metadata fetched from the url.
				RemoteLoadTask remoteTask = new RemoteLoadTask(listener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[] { item.url });
			}
			break;
		default:
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleOptionsItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleOptionsItem != null) {
			SubMenu shuffleOptionsMenu = shuffleOptionsItem.getSubMenu();
			if (shuffleOptionsMenu != null) {
				int item_id = R.id.shuffle_mode_on;
				Playlist.PlaylistOrder mode = getSavedShuffleMode();
				if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
					item_id = R.id.shuffle_mode_off;
				}
				MenuItem activeItem = shuffleOptionsMenu.findItem(item_id);
				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatOptionsItem = menu.findItem(R.id.repeat_mode);
		if (repeatOptionsItem != null) {
			SubMenu repeatOptionsMenu = repeatOptionsItem.getSubMenu();
			if (repeatOptionsMenu != null) {
				int item_id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					item_id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					item_id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem activeItem = repeatOptionsMenu.findItem(item_id);
				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 come from requestSetTrackAsSound and mean ringtone, notification
		// and alarm; other codes go to the superclass.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the array is empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the array is empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the array is empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		// The pending request is cleared for every result, granted or not, including codes passed
		// to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist the manager's stored status decides: EXPANDED
		// rebuilds from resources, SAVED reloads the file when it is older than one day, and other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio414915_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(TimeUnit.DAYS.toMillis(1));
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
		// Marks that a configuration change is retaining state; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so a recreation restores the exact
		// position.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the playback and cache services, registers the three receivers and refreshes the
		// controls. The playback service is bound only when neither bound nor pending.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag takes bindService's result, so a failed bind is not unbound later in
			// onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop has not left one in place; onStop
		// sets all three to null.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414915.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The service connection usually arrives later, so this first refresh shows the no-track
		// state until onServiceConnected refreshes again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written back on stop unless the manager is already saving.
		if (playlistExpandable && !Audio414915_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds even while the connection is still pending, which clears serviceBindPending so
		// the next onStart binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next lookups find them again after the activity
		// restarts.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatch, final int mutedSwatch) {
		int copy = mutedSwatch;
		// -1 means no toolbar colour was found; the control bar background changes only when one
		// was.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The muted swatch becomes the accent colour; when it is -1, applyThemeColor takes the
		// accent from the toolbar theme instead.
		applyThemeColor(copy);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets the layout that holds the list, the control bar placeholder and the ad container
		// used in onCreate.
		setContentView(R.layout.audio_main);
	}
}
