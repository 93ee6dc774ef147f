/*
 * Shows one playlist of audio tracks, drives a bound playback service and a bound cache service,
 * and keeps the on-screen transport controls in step with both. The playlist is either built
 * straight from resource arrays in onCreate, or, when it needs expanding, requested from the
 * playlist manager service. The manager's answer comes back as a local broadcast that
 * PlaylistManagerReceiver installs, syncs with the player and shows through the list adapter.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. Between
 * those calls, player broadcasts and a self-rescheduling runnable update the seek bar, time
 * labels, play/pause buttons and title. Shuffle and repeat choices are stored in a named
 * preferences file and copied onto both the local and the player's playlist, and context-menu
 * group ids select per-track actions such as track info, ringtone setting, sharing and cache
 * downloads.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.Manifest;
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
 * Besides being the activity, it is the click listener for every transport and indicator button
 * and the adapter's callback for track taps and context-menu construction, so the adapter needs no
 * reference to the services.
 */
public class Audio414916 extends AndromoActivity
	implements View.OnClickListener,
			AudioListAdapter.TrackClickListener,
			AudioListAdapter.ContextMenuBuilder
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so player
	 * updates arrive only while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action, including position ticks and errors, is ignored while the player holds
			// another screen's playlist, so a track started elsewhere never moves this seek bar or
			// title.
			if(!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED".equals(action))
			{
				// Enum.valueOf throws if the state extra is missing or holds a name PlaybackState
				// lacks, so the service must always send a valid constant name.
				String stateName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
				intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				case Paused:
					{
						// Paused hides the pause button and starts the blinker, which toggles the
						// current-time label's visibility until playback resumes or stops.
						updatePlayPauseButtons(false);

						if (titleBlinker != null)
						{
							titleBlinker.start();
						}

						break;
					}

				case Playing:
					{
						// refreshPlaybackUi runs first so the seek bar max, progress and the
						// once-a-second updater are set before the buttons switch to the playing
						// layout.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopTitleBlink();

						break;
					}

				case Preparing:
					{
						if (audioService != null)
						{
							// While a track is still preparing, the title is taken from the
							// service, and the progress and time are reset so the previous track's
							// position is not shown.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

				case Stopped:
					{
						// onStop clears the cached seekBar, so a Stopped broadcast that arrives
						// before the next refresh has to look the view up again.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTitleBlink();

						// The title is blanked only when it holds real track text; an explicit
						// no-track label is left in place.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

				default:
					{
						break;
					}
				}

				// Rows draw their playing or paused state from the playlist, so the whole list is
				// redrawn after every state change; recyclerView is set in onCreate before any
				// receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units that the seek bar's max was set from (the
					// service's duration), and it is formatted with TimeFormat as the progress
					// updater does.
					int seekPosition = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// An empty or missing text becomes the no-track label, so the title view is
					// never left blank by this broadcast.
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					//sometimes this gets updated long after the track stops
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						// This matches the Stopped branch, which blanks a real title, so a late
						// text for a track that has already ended does not bring the old title
						// back.
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR".equals(action))
			{
				//update nowPlayingTextView
				String errorMessage = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
				// Without a message the title is left unchanged rather than cleared.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager service's answers. LOADED installs and re-saves the playlist. NOT_LOADED
	 * starts an expansion. EXPANDED installs without saving, because the expand intent already
	 * asks the manager to save. ERROR only stops the spinner for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the playlist field is replaced, so it compares the
				// player with the old list; it is also true when the player has no playlist yet,
				// and then the new list is handed over below.
				boolean isPlayingCurrentPlaylist = ((audioService != null) &&
													((audioService.getPlaylist() == null) ||
													 (audioService.getPlaylist().isSamePlaylist(Audio414916.this.playlist))));

				// The stored preferences win over whatever repeat and order the loaded file
				// carried, so the indicators and the playlist always agree.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.PlaylistOrder order = getShuffleModePref();
				// The manager passes the playlist object through a static slot rather than through
				// the intent, so it must be read here before any other load or expand replaces it.
				Playlist playlist = Audio414916_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					//set current playlist
					Audio414916.this.playlist = playlist;
					Audio414916.this.playlist.repeatMode = repeatMode;
					Audio414916.this.playlist.order = order;

					//if player is using a different playlist object with same contents then make them match on current track.
					syncServicePlaylist(Audio414916.this.playlist);

					// The adapter is created on first use or given the new playlist, and it
					// scrolls back to the saved list position.
					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleModePref());

					updateRepeatIndicator(getRepeatModePref());

					//make this the current "permanent" playlist
					savePlaylistService();

					if (isPlayingCurrentPlaylist)
					{
						// This overwrites the playlist that syncServicePlaylist just handed to the
						// player; retryCount is cleared so no retries of an old track carry
						// over.
						audioService.setPlaylist(Audio414916.this.playlist);
						audioService.retryCount = 0;
					}
					// This runs after setPlaylist so that isPlayingCurrentPlaylist inside
					// refreshPlaybackUi compares against the newly installed object.
					refreshPlaybackUi();

					// A paused player loses the blink when refreshPlaybackUi resets the screen, so
					// the blink is restarted for the paused current list.
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays; the
				// outcome arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same install path as PLAYLIST_LOADED, but without savePlaylistService or
				// refreshPlaybackUi, because the expand request already carries
				// SAVE_AFTER_EXPANDING.
				boolean isPlayingCurrentPlaylist = ((audioService != null) &&
													((audioService.getPlaylist() == null) ||
													(audioService.getPlaylist().isSamePlaylist(Audio414916.this.playlist))));

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.PlaylistOrder order = getShuffleModePref();
				Playlist playlist = Audio414916_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					//set current playlist
					Audio414916.this.playlist = playlist;
					Audio414916.this.playlist.repeatMode = repeatMode;
					Audio414916.this.playlist.order = order;

					//if player is using a different playlist object with same contents then make them match on current track.
					syncServicePlaylist(Audio414916.this.playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleModePref());

					updateRepeatIndicator(getRepeatModePref());

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(Audio414916.this.playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even if no playlist came back, so a failed expansion never
				// leaves the refresh action spinning.
				stopRefreshSpinner();
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
					// declare; a missing extra is skipped by the null check above.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					// Load and save failures change nothing on screen; only an expansion failure
					// has visible state to undo.
					case ERROR_LOADING:
					case ERROR_SAVING:
						{
							break;
						}

					case ERROR_EXPANDING:
						{
							stopRefreshSpinner();

							break;
						}

					default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread to reconcile the cache service's record for each track with the
	 * files on disk and with the player's current state. It reads the fields of the activity
	 * referenced by `activity`. It returns whether any record changed, so onPostExecute redraws
	 * the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio414916 activity;

		@Override
		protected final Object doInBackground(Object... nothing)
		{
			boolean listChanged = false;

			Playlist playlist = activity.playlist;

			if ((playlist != null) &&
				(activity.audioCacheService != null))
			{
				// Both cache preferences are read once before the loop, so a change made during
				// the scan does not apply until the next run.
				boolean enabled = CachePrefs.isCacheEnabled();
				boolean autoCache = CachePrefs.isAutoDownloadEnabled();

				boolean isPlayingCurrentPlaylist = false;
				AudioItem currentlyPlayingItem = null;
				if (activity.audioService != null)
				{
					isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player holds another playlist, each item is compared with
					// AudioItem.empty() instead of the player's item; when no service is bound,
					// isCurrentTrack below is false anyway.
					currentlyPlayingItem = isPlayingCurrentPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
				}

				int listSize = activity.playlist.size();
				// isCancelled is checked on every pass so that cancel(true) from onStop stops the
				// scan between items.
				for (int i = 0; (i < listSize) && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String itemUrl = item.url;
						boolean isCurrentTrack = (activity.audioService != null) &&
							item.isSameAs(currentlyPlayingItem);

						if (activity.audioCacheService.isKnown(itemUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

							//verify cached on disk
							if (cacheItem.cached)
							{
								// A record flagged as cached survives only if caching is enabled
								// and a non-empty stored path resolves to an existing file; for
								// example, with caching disabled in preferences every cached flag
								// is cleared.
								boolean hasSdCardFile = (enabled &&
														 (activity.audioCacheService != null) &&
														 (cacheItem.filePath != null) &&
														 (cacheItem.filePath.length() > 0) &&
														 (new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

								if (!hasSdCardFile)
								{
									activity.audioCacheService.setCached(itemUrl, false);
									listChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download that was never flagged becomes cached if its
								// file exists, or otherwise drops back to NONE so it can be
								// downloaded again; either way the row must redraw.
								boolean hasSdCardFile = (enabled &&
														 (activity.audioCacheService != null) &&
														 (cacheItem.filePath != null) &&
														 (cacheItem.filePath.length() > 0) &&
														 (new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists()));

								if (hasSdCardFile)
								{
									activity.audioCacheService.setCached(itemUrl, true);
								}
								else
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
								}

								listChanged = true;
							}

							//restore queued downloads (only when the player service is connected)
							if (activity.audioService != null)
							{
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads are restarted only when auto-download is on and
								// the item is cacheable and not a live stream, so manual queues
								// stay idle.
								if (autoCache &&
									(cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() &&
										!item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									(!isPlayingCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
						}

						//If it's playing, we need to make sure the cache state matches the state of the player since it
						//might have started up first.
						if (isPlayingCurrentPlaylist &&
							isCurrentTrack)
						{
							// The player's state wins over the cache record. Playing becomes
							// STREAMING or PLAYING depending on isStreaming, paused becomes
							// PAUSED, and other states leave the record alone.
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService.setItemState(itemUrl,
									activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING :
									CacheItem.CacheState.PLAYING);
								listChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
								listChanged = true;
							}
						}
					}
				}
			}
			// AsyncTask is used raw here, so the flag is boxed as an Object and cast back in
			// onPostExecute.
			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean listChanged = (Boolean)result;

			// A cancelled task, or a scan that found nothing to change, skips the full list
			// redraw.
			if (!isCancelled() &&
				listChanged &&
				(activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// The fixed category under which this screen's analytics events are grouped.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio414916_activity_title);
	}

	//region ContextMenuBuilder
	@Override
	public final void buildContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist != null) &&
			playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only when isPhoneDevice reports telephony, matching the check
			// setAsRingtone makes again later.
			if (ringtoneEnabled &&
				isPhoneDevice())
			{
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	//endregion ContextMenuBuilder

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names of the classes treated as this screen's parents come from a resource array
		// rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//region AndromoActivity
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation is offered only when the shared material checker reports support for the
		// "material" feature.
		return materialChecker.isSupported(Audio414916.this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int statusSwatch)
	{
		// A swatch of -1 means none was extracted, so the toolbar color and the music-control
		// background keep their current values; theme colors are still reapplied with the status
		// swatch.
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(statusSwatch);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The base class's delayed load runs first, then this screen's own content ad is loaded
		// into its layout.
		AdManager.loadAd(Audio414916.this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	//endregion AndromoActivity

	//region Fields
	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 until onCreate resolves the app name resource; the share actions use it as fallback text.
	 */
	int sourceId = -1;

	/**
	 * Last toolbar swatch applied; it is also painted onto the music-control strip so the two
	 * match.
	 */
	private int toolbarColor;

	/**
	 * Tint for active controls; applyThemeColors overwrites it from the swatch or the toolbar
	 * theme and keeps this starting value only when neither is available.
	 */
	private int primaryColor = -0x20000001;

	/**
	 * Tint for inactive indicators such as shuffle or repeat when off; applyThemeColors derives it
	 * from primaryColor.
	 */
	private int secondaryColor = -0x20000001;

	/**
	 * The last text given to setTrackTitle, saved across recreation and compared with the no-track
	 * label to decide whether a real title is showing.
	 */
	private String statusText;

	/**
	 * True only between onServiceConnected and an unbind or disconnect.
	 */
	private boolean serviceBound = false;

	/**
	 * Set before bindService so that onStart and playTrack do not bind twice while a connection is
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Null before the first connection and after onDestroy, so every caller checks it before use.
	 */
	private AudioService audioService;

	/**
	 * On connect, the screen is refreshed, then the blink is restored for a paused track, then the
	 * player and screen playlists are reconciled, and only after that does any requested auto-play
	 * start.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder only carries a reference to the service; later steps check audioService
			// for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();

			if (titleBlinker != null &&
				audioService != null)
			{
				//start the title blinker if the current track is paused
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						titleBlinker.start();
					}
				}
			}

			//if we just started the service and this is a NEW PLAYLIST then replace the player's playlist with it
			if (Audio414916.this.playlist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();

				// A player with no playlist, or an empty one, adopts this screen's list without
				// auto-playing, so binding alone never starts audio.
				if (playlist == null ||
					playlist.size() == 0)  //if new or CURRENT PLAYLIST IS EMPTY
				{
					//if player was cleared or new, initialize its playlist with our playlist
					audioService.setPlaylist(Audio414916.this.playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					//if the player already holds this playlist, use the player's instance on the UI
					if (Audio414916.this.playlist.isSamePlaylist(playlist))
					{
						Audio414916.this.playlist = playlist;

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the player's own instance so the row states
						// follow the object the player updates.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}

				//if we've asked to play a specific track.
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is
					// used once, then reset so a reconnect does not restart it.
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					// Without a specific track, a pending auto-start begins at index 0.
					playTrack(0);

					autoStartPending = false;
				}
			}

			// Indicators are redrawn from preferences because the player's playlist may have just
			// replaced the local one.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; bindRequested stays set so that onStop still calls
			// unbindService.
			serviceBound = false;
		}
	};

	/**
	 * Set from bindService's return value in onStart and again on connect, so a failed bind is
	 * retried on the next start.
	 */
	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service selects one data file as current and then merges the records
			// stored in a second file into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio414916_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheCallback is cleared here because the old callback belongs to a service
			// instance that is gone.
			cacheCallback = null;
		}
	};

	/**
	 * The list shown on screen; it is replaced by load or expand broadcasts, or by the player's
	 * instance when both hold the same playlist.
	 */
	private Playlist playlist;

	private AudioCacheCallback cacheCallback;

	/**
	 * Cancelled and dropped in onStop so that no scan outlives the started state.
	 */
	private CacheSyncTask cacheTask;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Track index to play once the service and playlist are ready; -1 means none requested.
	 */
	private int autoPlayTrack = -1;

	private boolean autoStartPending;

	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) kept across the permission and settings
	 * round trips, whose results arrive in other callbacks; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	/**
	 * True when the resource arrays need the manager service to build the tracks; this controls
	 * the refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index paired with pendingRequestCode; both are reset to -1 after every outcome.
	 */
	private int pendingItemIndex = -1;

	private boolean retainingInstance;

	/**
	 * These four flags gate both the context-menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Each tick flips the current-time label between visible and invisible. The flag starts false,
	 * so the first tick hides the label and the second shows it again. Nothing happens until the
	 * label has been looked up.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	//updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the player has none to report; the time then reads
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reschedules itself only while playing, so the loop ends on
					// pause or stop; refreshPlaybackUi starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private boolean titleBlinkVisible = false;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item; until then, spinner requests are kept
	 * in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the menu; it is restored from saved state so a recreated
	 * menu matches.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private boolean showShareAction = true;

	/**
	 * The track-info dialog's contents are held in fields and saved in onSaveInstanceState, so the
	 * dialog can be shown again with the same text after recreation.
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, and if it is present on
	 * restore, onCreate loads the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	InfoLoadTask trackInfoTask;

	/**
	 * A live stream whose URL equals this value skips the network fetch and shows the item's
	 * default info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
	 * reads the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Created on the thread that builds the activity, so the runnables posted from fetch callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int initialRotation = -1;
	//endregion Fields

	//region Helpers
	private String formatTrackText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null &&
				itemTitle.length() > 0)
			{
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);

				if (hasAlbum ||
					hasArtist ||
					hasYear)
				{
					title = itemTitle + " (";

					if (hasAlbum)
					{
						title = title + itemAlbum;
						if (hasArtist)
						{
							title = title + ", " + itemArtist;
						}
						if (hasYear)
						{
							title = title + ", " + itemYear;
						}
					}
					else if (hasArtist)
					{
						title = title + itemArtist;

						if (hasYear)
						{
							title = title + ", " + itemYear;
						}
					}
					else if (hasYear)
					{
						title = title + itemYear;
					}

					title = title + ")";
				}
				else
				{
					title = itemTitle;
				}

				if (item.isLink())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + item.url;
				}
			}
			else
			{
				if (item.url != null && item.url.length() > 0)
				{
					title = item.url;
				}
			}
		}
		// A null item still produces text, because an empty title is passed into the format
		// string.
		return getString(R.string.listening_to, title);
	}

	/**
	 * The pending code and index are stored first, because the permission answer arrives later in
	 * onRequestPermissionsResult or in the dialog listener. When the permission is already
	 * granted, the action runs at once.
	 */
	private void requestStorageAndSetRingtone(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog comes first when Android says one should be shown; its OK
			// button requests the permission using the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before requesting it.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:		// Yes
								{
									ActivityCompat.requestPermissions(Audio414916.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio414916.this.pendingRequestCode);
									break;
								}

							case DialogInterface.BUTTON_NEGATIVE:		// No
								{
									// Declining, or any other button, clears the pending action so
									// that a later permission result cannot act on it.
									pendingRequestCode = -1;
									pendingItemIndex = -1;

									break;
								}

							default:
								{
									pendingRequestCode = -1;
									pendingItemIndex = -1;

									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

				// The callback method gets the result of the request.
			}
		}
		else
		{
			// Codes 1 to 3 match the context-menu groups and map to the three RingtoneManager
			// types.
			switch (requestCode)
			{
			case 1:
				{
					// Set Ringtone
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

			case 2:
				{
					// Set Notification Sound
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

			case 3:
				{
					// Set Alarm Sound
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

			default:
				{
					break;
				}
			}

			// Cleared after running, so the action cannot be repeated by a later callback.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void savePlaylistService()
	{
		// The intent carries only the file name; the playlist itself is published through the
		// manager's static slot just before the service starts.
		Intent intent = new Intent
		(
			"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.SAVE",
			null,
			this,
			Audio414916_PlaylistManager.class
		);

		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414916_playlist.json");

		Audio414916_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	//if the player uses a playlist with the same id, move the new playlist to the player's current track and hand it to the player
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null &&
			newPlaylist != null)
		{
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();

			if (serviceCurrentPlaylist != null)
			{
				Playlist.validateState();

				// Equal objects need no index transfer; only the player state is copied below.
				if (!serviceCurrentPlaylist.isEqualTo(playlist))
				{
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist))
					{
						// A player on an unrelated playlist keeps it, and this method then hands
						// nothing over.
						return;
					}

					int currentTrackIndex = serviceCurrentPlaylist.getCurrentIndex();
					//if the current track of the service playlist isn't the track the service is playing, look it up in the new playlist
					if (currentTrackIndex == -1 ||
						!AudioItem.areSame(serviceCurrentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOfUrl(currentTrack.url);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					// An index that could not be found keeps whatever current index the new list
					// already had.
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The copied state lets the list rows show the same playing or paused state that
				// the player reports.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached with or without an existing player playlist, so a player with none still
			// receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
	 * onCreate passes 0 when restoring a track-info fetch and one day otherwise.
	 */
	private void loadPlaylistService(long maxAgeMillis)
	{
		Intent intent = new Intent
		(
			"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.LOAD",
			null,
			this,
			Audio414916_PlaylistManager.class
		);

		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414916_playlist.json");
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent
		(
			"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio414916_PlaylistManager.class
		);

		// Only resource ids travel in the intent; the manager reads the arrays itself.
		int filesId = R.array.Audio414916_track_files;
		int titlesId = R.array.Audio414916_track_titles;
		int descriptionsId = R.array.Audio414916_track_descriptions;
		int typesId = R.array.Audio414916_track_types;

		// The builder gets no tracks here, only its path, build mode, order, repeat mode and
		// owner; it is published through the static slot for the manager to fill from the resource
		// ids.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio414916/playlist_849782_671315_414916";
		builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		builder.order = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.ownerClass = getClass().getName();

		Audio414916_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID", filesId);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID", titlesId);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414916_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED branch of the
		// receiver does not save again.
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// turn refresh button to progress spinner
		startRefreshSpinner();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist so the list keeps its
		// scroll state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414916));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// The first fully visible row saved by savePlaybackState is restored, defaulting to
			// the top.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}


		if (playlist != null &&
			audioService != null)
		{
			// A requested track starts only when the player is stopped, or paused on another list,
			// so a track already playing, or paused on this list, is not interrupted; the request
			// is dropped either way.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				//If we're supposed to switch the current playing track.
				if ((audioService.isStopped()) ||
					(audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoStartPending)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				//If we're supposed to start playback.
				if ((audioService.isStopped()) ||
					(audioService.isPaused() && !isPlayingCurrentPlaylist))
				{
					playTrack(0);
				}

			}

			// Cleared whenever both playlist and service exist, so an auto-start is tried only
			// once.
			autoStartPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named file shared under a fixed name, unlike getPreferences, which keeps this
		// activity's list position.
		return getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity",
			Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// The OFF default means prefs yields a mode whenever the file opens, so the fallbacks
			// below apply only when getSharedPreferences returns null; a stored name that
			// RepeatMode lacks makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.PlaylistOrder getShuffleModePref()
	{
		Playlist.PlaylistOrder order = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// Like the repeat mode, with SEQUENTIAL as the default; the fallbacks apply only
			// without a preferences file.
			order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}

		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.order;
			}
			else if (audioService != null)
			{
				order = audioService.getPlaylistOrder();
			}
			else
			{
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * One Toast is reused and its text replaced, so quick toggles update a single message instead
	 * of queueing several; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null &&
			text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Called from the background task callbacks; the UI work is posted to the main handler. A null
	 * or empty() result falls back to the item's own title with no server details.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// The fetch state is cleared at once on the calling thread, before the UI work runs.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					if (result == null ||
						result == DownloadResult.empty())
					{
						//Show default track title.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// A stream title is placed after a blank line below the item's own title.
						String cr = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + cr + cr + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online label; the listener counts and
						// bitrate follow, one per line.
						trackInfoShoutcast =
							getString(result.status != 0 ?
									  R.string.metadata_status_online :
									  R.string.metadata_status_offline) + cr +
							getString(R.string.metadata_current_listeners,
									  result.currentListeners,
									  result.uniqueListeners) + cr +
							getString(R.string.metadata_peak_listeners,
									  result.peakListeners) + cr +
							getString(R.string.metadata_max_listeners,
									  result.maxListeners) + cr +
							getString(R.string.metadata_bitrate,
									  result.bitrate);
					}

					// Artist, album and year are always cleared, so only the title, the server
					// details and the description sections can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	// Steps of showTrackInfo that Audio414916_TrackInfoCallback and Audio414916_TrackResetRunnable call
	// by name: the fetch is cleared, the dialog scrolls to the top, and nothing is dismissed
	// (showDialog prepares the dialog again).
	void createDialogs()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	void dismissTrackInfoDialog()
	{
	}

	private void updateShuffleIndicator(Playlist.PlaylistOrder type)
	{
		// The view is found on every call, so it also works before the layout is fully set up.
		ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null)
		{
			switch (type)
			{
			// SHUFFLE keeps the current image and only tints it active; every other order restores
			// the shuffle icon with the inactive tint.
			case SHUFFLE:
				{
					indicatorShuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			case SEQUENTIAL:
				{
					indicatorShuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					indicatorShuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			default:
				{
					indicatorShuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					indicatorShuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.PlaylistOrder type, String toastText)
	{
		if (playlist != null)
		{
			playlist.order = type;

			// Only switching to SHUFFLE reorders the list; switching back to SEQUENTIAL only
			// changes the order field.
			if (type == Playlist.PlaylistOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ?
			audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.order = type;

			if (type == Playlist.PlaylistOrder.SHUFFLE)
			{
				// The player's list is reshuffled only when its tracks differ from the local list,
				// or there is no local list; when both hold the same tracks, only the local one is
				// reshuffled here.
				boolean tracksDiffer = ((playlist != null) ?
					!servicePlaylist.hasSameTracks(playlist) : true);
				if (tracksDiffer)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(type);

		SharedPreferences prefs = getPrefs();

		SharedPreferences.Editor prefsEditor = (prefs != null ? prefs.edit() : null);
		if (prefsEditor != null)
		{
			prefsEditor.putString("PLAYLIST_MODE", type.name());
			// commit writes synchronously, so the choice is stored before the toast appears.
			prefsEditor.commit();
		}

		if (toastText != null &&
			toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorRepeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatImage != null)
		{
			// OFF shows the repeat icon inactive, ALL_TRACKS the repeat icon active, and ONE_TRACK
			// the repeat-one icon active.
			switch (mode)
			{
			case OFF:
				{
					indicatorRepeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					indicatorRepeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			case ALL_TRACKS:
				{
					indicatorRepeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					indicatorRepeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorRepeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			case ONE_TRACK:
				{
					indicatorRepeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			default:
				{
					indicatorRepeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					indicatorRepeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			// The service is updated before the local list, and the indicator and preferences
			// follow, so all three agree after one call.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		SharedPreferences.Editor prefsEditor = (prefs != null ? prefs.edit() : null);
		if (prefsEditor != null)
		{
			prefsEditor.putString("REPEAT_MODE", mode.name());
			prefsEditor.commit();
		}

		if (toastText != null &&
			toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showConfirmDialog(String message,
											DialogInterface.OnClickListener onClickListener,
											DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves OK and Cancel and tells them apart by the button code;
		// back or outside taps go to the cancel listener.
		new AlertDialog.Builder(this).
			setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		//if the player matches the current playlist, set the pause btn accordingly
		playing = (playing && isPlayingCurrentPlaylist());

		//hide or show the play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			// Exactly one of the two buttons is visible at a time; each view is looked up lazily
			// because onStop and playTrack may have cleared the cached references.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		//hide or show the pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastHtml(String url)
	{
		// A null URL always counts as not different, so it never triggers a fetch.
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean canWriteSettings()
	{

		// From Android M on, changing the system sound needs the user to grant write-settings in
		// system settings; on earlier versions the check is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsAndSetRingtone(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:		// Yes
						{
							// OK opens the system write-settings screen for this package;
							// onActivityResult continues with the storage permission once it
							// returns.
							Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
							startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}

					case DialogInterface.BUTTON_NEGATIVE:		// No
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;

							break;
						}

					default:
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone, so ringtone actions are hidden only when
		// the device reports PHONE_TYPE_NONE.
		return ((telephonyManager == null) ||
							  (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startRefreshSpinner()
	{
		// Expanding the refresh item's action view shows its progress layout; without the item,
		// the request waits in startProgressWhenReady.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The flag is cleared too, so a menu created later does not restart the spinner.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			//if the playlist on the player matches the current playlist enable the seek bar and set it up
			if ((audioService != null) &&
				isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no real title is showing, so
					// text that came from broadcasts is kept.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 means none is known yet, so 0:00 is shown.
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// This restarts the once-a-second progress loop, which stops by itself
						// when playback pauses.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only for this list's track; programmatic
						// setProgress calls also reach this listener and must not seek.
						if (fromUser &&
							(audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With the player on another list, or none, the controls are reset to an idle,
				// no-track state and the row badges are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False when either side is null, so callers can test this before touching audioService.
		return ((audioService != null) &&
											(playlist != null) &&
											(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private void applyThemeColors(int statusSwatch)
	{
		// Without a swatch, the primary color comes from the toolbar theme's active color; if no
		// such theme exists, it keeps its previous value.
		if (statusSwatch == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);
				primaryColor = ThemeUtils.getActiveColor(themedContext);
			}
		}
		else
		{
			primaryColor = statusSwatch;
		}
		// The secondary color starts equal to the primary one and becomes the theme's inactive
		// shade of it when a toolbar theme exists.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);
			secondaryColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
		if (nowPlayingText != null)
		{
			nowPlayingText.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			// The shuffle and repeat indicators start with the inactive tint;
			// updateShuffleIndicator and updateRepeatIndicator retint them for active modes.
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		// The ringtone service needs mounted external storage; otherwise a toast names the
		// requested sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ?
					playlist.getItem(itemIndex) : null;

				if (item != null)
				{
					// Live streams cannot become sounds. A ringtone also needs telephony, while
					// notification and alarm sounds are allowed on any device.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					//ringtones can only be set on devices with telephony
					else if (isPhoneDevice() ||
						ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The item, the playlist's folder and the sound type go to
						// SetRingtoneService; its result comes back as a local broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText)
	{
		// The view is looked up lazily; if the layout lacks it, the text is dropped.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The local cursor moves even when the service is not bound, so the list shows the
			// selection.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

		AudioItem item = (adapter != null) ?
			adapter.getItem(position) : null;

		// Both the adapter's item and a bound service are required; otherwise only the cursor
		// moved.
		if (item != null &&
			audioService != null)
		{
			// The player gets this list before the play intent is sent, so the track index in the
			// intent refers to it.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent
			(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
				position);

			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// If the service object exists but is not bound, the same play intent is used to bind;
			// onServiceConnected then refreshes the screen.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int typeLabel = 0;
		// Only the three RingtoneManager types used here have labels; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			{
				typeLabel = R.string.ringtone;
				break;
			}

		case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeLabel = R.string.notification_sound;
				break;
			}

		case RingtoneManager.TYPE_ALARM:
			{
				typeLabel = R.string.alarm_sound;
				break;
			}

		default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(typeLabel);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, so saved state still has the latest
		// title.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	//endregion Helpers

	//region AudioListAdapter.TrackClickListener
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	//endregion AudioListAdapter.TrackClickListener

	//region Overrides
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio414916_activity_title);

		// The music controls are inflated from a ViewStub; setInflatedId(View.NO_ID) makes the
		// inflated root keep the id from its own layout, which onToolbarSwatchReady later looks
		// up.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View layout = musicControls.inflate();
			if (layout == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		//Play/Pause button
		if (playButton == null)
		{
			// Each control is wired to onClick, which tells them apart by view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		//Shuffle button
		ImageButton shuffleToggleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleToggleButton != null)
		{
			shuffleToggleButton.setOnClickListener(this);
		}

		//Repeat button
		ImageButton repeatToggleButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatToggleButton != null)
		{
			repeatToggleButton.setOnClickListener(this);
		}

		// The layout must contain the recycler, because it is used without a null check here and
		// in many handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
		{
			sourceId = AppNameProvider.getAppNameResId(this);
		}

		boolean restoringTrackInfoFetch = false;

		//if we're restoring
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// An item that was still loading means its fetch must be redone, which also makes the
			// playlist load below use a max age of 0.
			if (gettingTrackInfoItem != null)
			{
				restoringTrackInfoFetch = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;
		// If the manager is already loading, its broadcast will deliver the playlist, so no second
		// request is sent.
		if (!Audio414916_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio414916_track_types, R.array.Audio414916_track_files);

			// An expandable list goes through the manager service and arrives by broadcast; a
			// plain list is built from the resource arrays right here.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylistService((showingTrackInfo || restoringTrackInfoFetch) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio414916/playlist_849782_671315_414916";

				builder = builder.fromResources(this,
					R.array.Audio414916_track_files,
					R.array.Audio414916_track_titles,
					R.array.Audio414916_track_descriptions,
					R.array.Audio414916_track_types);
				builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				builder.order = getShuffleModePref();
				builder.repeatMode = getRepeatModePref();
				builder.ownerClass = getClass().getName();

				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start expandability is computed now, while on recreation the restored
			// value is kept; the spinner is shown if an expansion is still running.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio414916_track_types, R.array.Audio414916_track_files);
			}

			if (Audio414916_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(
			WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only if not bound and no bind is pending; the start action carries player type 0.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent serviceIntent = new Intent
			(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START",
				null,
				this,
				AudioService.class
			);
			serviceIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
				0);

			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// bindService's return value records whether the bind was accepted, so onStop unbinds
			// only then.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		//Register broadcast receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter
			(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED"
			);
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter
			(
				"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414916.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet, so this first refresh usually shows the idle state
		// until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists reload on return: EXPANDED status expands again, SAVED reloads
		// with a one-day max age, and other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio414916_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and the player state are stored on every pause, so
		// refreshPlaylistAdapter can scroll back later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Audio414916_PlaylistManager.isSaving(this))
			{
				savePlaylistService();
			}
		}

		// cancel(true) lets the cache scan notice isCancelled and stop between items.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds if bound or if a bind is still pending, then clears both flags so onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// The info fetch is cancelled and the blinker stopped so neither acts on the destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		titleBlinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent intent)
	{
		switch (requestCode)
		{
		// On return from the write-settings screen, a pending action continues to the
		// storage-permission step if the grant happened; otherwise it is dropped.
		case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 &&
						pendingItemIndex != -1)
					{
						requestStorageAndSetRingtone(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Ringtone
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

		case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Notification Sound
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

		case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Alarm Sound
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

		// Any other request code belongs to the base class.
		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending action is cleared after every result, granted or not, so it runs at most
		// once.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing; onPrepareDialog scrolls
		// back to it after recreation.
		if (showingTrackInfo &&
			(trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			//region playback buttons
			if (viewId == R.id.play)
			{
				// Play hands this list to the player and resumes at its current index, or index 0
				// when there is no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent
					(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);

					intent.putExtra
					(
						"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra
					(
						"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
						0
					);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent
					(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);

					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent
					(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);

					startService(intent);
				}
			}
			//endregion playback buttons

			//region nav buttons
			else if (viewId == R.id.prev)
			{
				// When the player is on this list, the previous and next buttons go to the
				// service; otherwise they only move the local cursor and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent
					(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent
					(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			//endregion nav buttons

			//region indicator buttons
			//shuffle toggle button
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored
				// preference rather than the playlist field.
				Playlist.PlaylistOrder shuffleMode = getShuffleModePref();

				if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}

			//repeat toggle button
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming each new mode.
				Playlist.RepeatMode repeatMode = getRepeatModePref();

				switch (repeatMode)
				{
				case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}

				case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}

				case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)); break;
					}

				default:
					{
						break;
					}
				}
			}
			//endregion indicator buttons
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		//handled or expanded
		boolean handledItem = true;

		if (itemId == R.id.refresh)
		{
			// The scroll position is saved before the rebuild, so the list returns to it when the
			// adapter is refreshed.
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		}

		//shuffle submenu//shuffle mode

		else if (itemId == R.id.shuffle_mode_on)
		{
			Playlist.PlaylistOrder shuffle = Playlist.PlaylistOrder.SHUFFLE;
			// After setting the mode, the item still reaches the base class because handledItem
			// becomes false.
			setShuffleMode(shuffle, null);

			//also passed on to the superclass
			handledItem = false;
		}

		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);

			//also passed on to the superclass
			handledItem = false;
		}

		//repeat submenu//repeat mode

		else if (itemId == R.id.repeat_mode_all)
		{
			// The repeat items act only when a playlist exists; otherwise the base class handles
			// them.
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handledItem = false;
			}
		}

		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handledItem = false;
			}
		}

		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handledItem = false;
			}
		}

		//transport/playback

		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent
				(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);

				startService(intent);
			}
		}


		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		else if (itemId == R.id.share)
		{
			//share activity contents.
			String shareString = "";

			// Sharing prefers the player's current text, skipping the no-track label, and appends
			// the URL for link items. Without a current track it uses this list's current item. If
			// nothing applies, it shares the app name.
			if (audioService != null &&
				audioService.hasTrack())
			{
				String currentTitle = audioService.getNowPlayingText();

				if (currentTitle != null &&
					currentTitle.length() > 0 &&
					!currentTitle.equals(getString(R.string.no_track)))  //either the connecting title or the just stopped empty title
				{
					shareString = getString(R.string.listening_to, currentTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null &&
					currentItem.isLink())
				{
					if (shareString.length() > 0)
					{
						shareString += " ";
					}
					shareString += currentItem.url;
				}
			}
			else if (playlist != null &&
					 playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();

				shareString = formatTrackText(currentItem);
			}

			if (shareString.length() == 0)
			{
				shareString = getString(R.string.listening_to,
					AppNameProvider.getName(this, sourceId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, shareString);

			startActivity(intent);
		}

		else
		{
			handledItem = false;
		}

		// A handled item returns true; any other goes to the base class.
		return (handledItem ? handledItem : super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner request made before the
		// menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This base-class overload takes the inflater and a boolean after the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				// The submenu checks are redone from preferences every time the menu opens, so
				// they follow changes made with the indicator buttons.
				MenuItem checkedItem = shuffleModeSubMenu.findItem((getShuffleModePref() == Playlist.PlaylistOrder.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatModeSubMenu = repeatItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int subMenuItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case ONE_TRACK:
					{
						subMenuItemId = R.id.repeat_mode_single;
						break;
					}

				case ALL_TRACKS:
					{
						subMenuItemId = R.id.repeat_mode_all;
						break;
					}

				case OFF:		//intentional fall-through
				default:
					{
						subMenuItemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checkedItem = repeatModeSubMenu.findItem(subMenuItemId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		// The item id carries the track index set by buildContextMenu; -1 means no track, and the
		// base class handles it.
		int listIndex = item.getItemId();

		if (listIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 6:
			{
				// Showing the progress dialog runs onPrepareDialog, which starts the fetch for
				// gettingTrackInfoItem.
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(listIndex);

					if (currentItem != null)
					{
						//display metadata
						currentItem.type.isLiveStream();
						gettingTrackInfoItem = currentItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			}

		case 1:
			{
				if (ringtoneEnabled)
				{
					// Write-settings is checked first; the storage permission is requested only
					// after it, either now or from onActivityResult.
					if (canWriteSettings())
					{
						requestStorageAndSetRingtone(1, listIndex);
					}
					else
					{
						requestWriteSettingsAndSetRingtone(1, listIndex);
					}
				}
				break;
			}

		case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetRingtone(2, listIndex);
					}
					else
					{
						requestWriteSettingsAndSetRingtone(2, listIndex);
					}
				}
				break;
			}

		case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetRingtone(3, listIndex);
					}
					else
					{
						requestWriteSettingsAndSetRingtone(3, listIndex);
					}
				}
				break;
			}

		case 4:
			{
				if (shareEnabled)
				{
					String shareString = "";

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(listIndex);

						if (track != null)
						{
							// formatTrackText always wraps its text in listening_to, so the
							// app-name fallback below replaces only an empty format result.
							shareString = formatTrackText(track);

							if (shareString.length() == 0)
							{
								shareString = getString(R.string.listening_to,
									AppNameProvider.getName(this, sourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

		case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(listIndex);

					if (track != null &&
						track.isCacheable())
					{
						// Download then play. The PLAY intent holds the track index, player type,
						// playlist id, manager prefix, title and a PendingIntent to reload the
						// saved playlist. It is wrapped in a PendingIntent that the cache service
						// fires after the download.
						if (!track.type.isLiveStream())
						{
							//request code for the playback intent
							int requestCode = RequestCodes.next();

							//what list to play after download
							Playlist currentPlaylist = playlist;

							//what title to play after download
							String currentTitle = track.title;

							Intent playbackIntent =
								new Intent
								(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY",
									null,
									this,
									AudioService.class
								);

							playbackIntent.putExtra
							(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
								listIndex
							);
							playbackIntent.putExtra
							(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
								0
							);

							if (currentPlaylist != null)
							{
								playbackIntent.putExtra
								(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID",
									currentPlaylist.id
								);
							}

							//Store prefix and intent
							playbackIntent.putExtra
							(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio414916_PlaylistManager.getActionPrefix()
							);

							if (currentTitle != null &&
								!currentTitle.isEmpty())
							{
								playbackIntent.putExtra
								(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE",
									currentTitle
								);
							}

							Intent loadIntent =
								Audio414916_PlaylistManager.createLoadIntent(this,
								"Audio414916_playlist.json");
							playbackIntent.putExtra
							(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService
								(
									this,
									RequestCodes.next(),
									loadIntent,
									0
								)
							);

							PendingIntent playbackPendingIntent = PendingIntent.getService
							(
								this,
								requestCode,
								playbackIntent,
								0
							);

							if (playbackPendingIntent != null)
							{
								//Now download.
								if (audioCacheService != null)
								{
									audioCacheService.download
									(
										track.url,
										false,
										true,
										playbackPendingIntent
									);
								}
								else
								{
									intent = new Intent
									(
										"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
										null,
										Audio414916.this.getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", track.url);
									intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", true);
									intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT", playbackPendingIntent);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;
			}

		case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(listIndex);

					if (track != null &&
						track.isCacheable())
					{
						// Download only, with no autoplay; it falls back to a DOWNLOAD intent when
						// the cache service is not bound.
						if (!track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(track.url);
							}
							else
							{
								intent = new Intent
								(
									"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
									null,
									Audio414916.this.getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", track.url);
								intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
				}

				break;
			}

		case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null &&
					audioCacheService != null)
				{
					AudioItem track = playlist.getItem(listIndex);

					if (track != null)
					{
						//cancel download
						audioCacheService.cancelDownload(track.url);
					}
				}

				break;
			}

		case 14:
		case 15:
			{
				// Play
				playTrack(listIndex);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

		case 16:
			{
				// Pause
				if (audioService != null &&
					playlist != null)
				{
					// Pause and stop act only when the player is on this list and the chosen row
					// is its current track.
					boolean isPlayingCurrentPlaylist = ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())));

					if (isPlayingCurrentPlaylist &&
						playlist.isCurrentIndex(listIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						intent = new Intent
						(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						);

						startService(intent);
					}
				}
				break;
			}

		case 17:
			{
				// Stop
				if (audioService != null &&
					playlist != null)
				{
					boolean isPlayingCurrentPlaylist = ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())));

					if (isPlayingCurrentPlaylist &&
						playlist.isCurrentIndex(listIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						intent = new Intent
						(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						);

						startService(intent);
					}
				}
				break;
			}

		case 18:
			{
				if (audioService != null &&
					playlist != null)
				{
					boolean handledItem = false;

					boolean isPlayingCurrentPlaylist = ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())));

					// The current track is rewound in the player and its stored progress reset;
					// for any other track only the stored cache progress is reset.
					if (isPlayingCurrentPlaylist &&
						playlist.isCurrentIndex(listIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress
							(
								playlist.getUrl(listIndex),
								0
							);
						}

						handledItem = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress
						(
							playlist.getUrl(listIndex),
							0
						);

						handledItem = true;
					}

					if (handledItem)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();

							// Returns right after the redraw; other paths fall through to the
							// common return true.
							return true;
						}
					}
				}

				break;
			}

		case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(listIndex);

					if (track != null)
					{
						if (audioCacheService != null)
						{
							// Deleting goes through the bound cache service or, failing that, a
							// DELETE intent with the track URL.
							audioCacheService.deleteFile(track.url);
						}
						else
						{
							intent = new Intent
							(
								"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
								null,
								Audio414916.this.getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", track.url);

							startService(intent);
						}
					}
				}

				break;
			}

		default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}
	//endregion Overrides

	//region Dialogs
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// showDialog creates each dialog once and reuses it, so contents are filled in
		// onPrepareDialog rather than here.
		case DIALOG_TRACK_INFO_ID:
			{
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);

				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				// Create the AlertDialog object and return it
				dialog = builder.create();
				break;
			}

		case DIALOG_GETTING_TRACK_INFO_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and clears its state;
						// without a running task, the dialog just closes.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			}

		default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO_ID:
			{
				// Runs on every showDialog call and fills each section from the saved fields;
				// empty sections, and their heading and divider, are hidden.
				if (showingTrackInfo &&
					(trackInfoView != null))
				{
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling earlier could be clamped to the old height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

		case DIALOG_GETTING_TRACK_INFO_ID:
			{
				final AudioItem item = gettingTrackInfoItem;

				if (item != null)
				{
					//live streams get their info from the stream server
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastHtml(item.url))
						{
							gettingTrackInfoItem = item;

							Downloader task = new Downloader(new InfoLoadTask.InfoLoadListener()
							{
								@Override
								public final void onInfoLoaded(String html)
								{
									showTrackInfo(item, new DownloadResult(html));
								}
							});
							trackInfoTask = task;

							task.execute(item.url);
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						//Get file metadata
						gettingTrackInfoItem = item;

						InfoLoadTask.InfoLoadListener callback = new InfoLoadTask.InfoLoadListener()
						{
							@Override
							public final void onInfoLoaded(String html)
							{
								showTrackInfo(item, new DownloadResult(html));
							}
						};

						//Local assets
						if (item.isAsset())
						{
							AssetFetchTask task = new AssetFetchTask(callback);
							trackInfoTask = task;

							try
							{
								String assetPath = item.url;
								if (playlist != null && playlist.folder != null &&
									!"".equals(playlist.folder))
								{
									assetPath = playlist.folder + "/" + item.url;
								}

								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						//Remote URLs
						else
						{
							RemoteLoadTask task = new RemoteLoadTask(callback);
							trackInfoTask = task;

							task.execute(item.url);
						}
					}
				}
				else
				{
					// Without an item, the progress dialog is removed in a posted runnable, after
					// the prepare call has finished.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
					}
				}

				break;
			}
		}
	}
	//endregion Dialogs

	private void stopTitleBlink()
	{
		// The blinker stops and the label is forced visible, so a pause that ends mid-blink does
		// not leave the time hidden.
		if (titleBlinker != null &&
			currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is saved; with none visible, NO_POSITION becomes 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;

			if (editor != null)
			{
				editor.putInt("listIndex", position);

				//Store the current playback state if we have a valid playlist.
				if (playlist != null)
				{
					// Player state and current index are stored only when a playlist exists;
					// playerState must be non-null here, since its name is written.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	//region Fields
	//Dialogs
	private static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Dialog ids for showDialog and removeDialog; they must not clash with ids used by the base
	 * class.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	//Activity request codes
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean ready = true;

	/**
	 * One checker is shared by every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.MaterialSupportChecker materialChecker = new AndromoActivity.MaterialSupportChecker();
	//endregion Fields
}
