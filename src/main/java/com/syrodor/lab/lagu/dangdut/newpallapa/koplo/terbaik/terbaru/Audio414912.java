/*
 * Shows one playlist of audio tracks with a music control panel and drives playback by binding
 * AudioService and sending it intents. The list is built from resource arrays or, when expandable,
 * loaded, expanded and saved by the playlist manager service, whose local broadcasts
 * PlaylistManagerReceiver turns into a swapped-in Playlist. onStart binds the playback and cache
 * services and registers three receivers, which onStop undoes. The activity and service may hold
 * different Playlist objects for one list, so isSamePlaylist decides whether the panel mirrors the
 * service. Shuffle and repeat modes persist in shared preferences and are reapplied to each new
 * list.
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
 *
 * Activity which shows the user the list of audio files.
 *
 */
public class Audio414912 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuBuilder {
	// The id of the application name (used in the message when sharing)
	int appNameId = -1;

	// The color of the toolbar and music controls swatch
	private int toolbarColor;

	// The last status text set for the service
	private String statusText;

	// Contains code for interacting with the AudioService service
	private AudioService audioService;
	/**
	 * Bound cache service, set in cacheConnection and null until then. While it is null, the
	 * context-menu cache actions fall back to starting AudioCacheService with an intent, and
	 * CacheSyncTask does nothing.
	 */
	private AudioCacheService cacheService;

	// Indicates whether the audioService service is bound to this activity
	private boolean serviceBound;

	// Indicates whether we are binding to the audioService service
	private boolean serviceBinding;

	// Indicates whether the cacheService service is bound to this activity
	private boolean cacheBound;

	// Which entries are offered in the track context menu and the options menu
	private boolean ringtoneEnabled = true;
	/**
	 * buildContextMenu offers the notification entry only while this is set, and
	 * onContextItemSelected checks it again before acting. The alarm, share and ringtone flags
	 * work the same way for their entries.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
	 * or removed from the menu.
	 */
	private boolean shareInMenu = true;

	/**
	 * Registered in onStart only while null, and unregistered and reset to null in onStop, so null
	 * also means not registered. The ringtone and playlist receivers follow the same pattern.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns AudioService broadcasts into panel updates: playback state drives the play and pause
	 * buttons, seek bar, time text, blinking and list redraw; position updates move the seek bar;
	 * now-playing text and error messages go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is bound and plays this activity's list,
			// so playback of another playlist does not disturb this panel.
			if ( ! isPlaylistActive() )
				return;

			if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED".equals(action) ) {
				// The state name is converted with Enum.valueOf, which throws for a null or
				// unknown name, so the extra must carry an exact PlaybackState constant name.
				String stateName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
				intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);

				switch ( AudioService.PlaybackState.valueOf(stateName) ) {
				// A track is loading: the title takes the service's now-playing text, the pause
				// button shows, blinking stops, and position and time go back to the start because
				// the new track has no position yet.
				case Preparing:
				{
					if ( audioService != null )
						setTitleText( audioService.getNowPlayingText() );
					updatePlayButtons(true);
					stopBlinking();

					if ( seekBar != null )
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;
				}

				// onStop releases seekBar, so a stop that arrives afterwards looks the view up
				// again and caches it before resetting the progress.
				case Stopped:
				{
					SeekBar seek = seekBar;
					if ( seek == null ) {
						seek = (SeekBar) findViewById(R.id.seekbar);
						seekBar = seek;
					}
					if ( seek != null )
						seek.setProgress( 0 );

					setCurrentTimeText( "0:00" );
					updatePlayButtons(false);
					stopBlinking();

					// The title is cleared only when it holds something other than the no-track
					// text; a title reading no_track stays, while a track name becomes empty.
					if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
						setTitleText("");
					break;
				}

				// refreshPlaybackUi resets the seek range, position, total time and title from the
				// service and schedules progressRunnable for polling once a second.
				case Playing:
				{
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				}

				// Paused shows the play button and starts the blink timer; the time keeps blinking
				// until a Preparing, Stopped or Playing broadcast calls stopBlinking.
				case Paused:
					updatePlayButtons(false);
					if ( blinkTimer != null )
						blinkTimer.start();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					// Notify the adapter that the state of a track changed
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED".equals(action) ) {
				// Progress and time text get the same number, so it must be in the unit the seek
				// bar's maximum was set in by refreshPlaybackUi from getDuration. Nothing happens
				// while seekBar is released.
				SeekBar seek = seekBar;
				if ( seek != null ) {
					int pos = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION", 0);
					seek.setProgress( pos );
					setCurrentTimeText( TimeFormat.format(pos) );
				}
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// A null or empty text becomes the no-track string.
				String message = intent.getStringExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT" );
				if ( message == null || message.length() == 0 )
					message = getString( R.string.no_track );
				else {
					// While the service is stopped, new non-empty text is replaced by an empty
					// title unless the title already reads no_track, matching the Stopped case
					// above.
					AudioService svc = audioService;
					if ( svc != null && svc.getState() == AudioService.PlaybackState.Stopped ) {
						// A stopped playback clears the title unless it already shows "no track"
						if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
							message = "";
					}
				}

				setTitleText(message);
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR".equals(action) ) {
				// A null message leaves the current title unchanged.
				String message = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
				if ( message != null )
					setTitleText( message );
			}
		}
	}

	
	/**
	 * Receiver for the two result actions named in its onStart filter; registered and unregistered
	 * like audioServiceReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	
	/**
	 * Obtained once in onCreate; every receiver registers and unregisters through this same
	 * instance, so only broadcasts sent within the app process reach them.
	 */
	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Handles the playlist manager's results: a loaded list is swapped in, a missing list triggers
	 * expansion from resources, an expanded list is swapped in and ends the refresh animation, and
	 * an expansion error also ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// The ownership test runs before the activity's playlist field is replaced. After
				// the swap, isSamePlaylist would compare against the new object. A service with no list
				// counts as using this one, so it gets the reloaded list.
				boolean svcUsesPlaylist = false;

				// Check to see if the playlist service is using this playlist
				// Remember that the playlist object associated with this activity may be different from
				// the one associated with the playlist service
				AudioService svc = audioService;
				if( svc != null ) {
					Playlist svcList = svc.getPlaylist();
					svcUsesPlaylist = (svcList == null || svcList.isSamePlaylist(playlist));
				}

				// Remember the repeat mode and the order in case the settings were changed and saved before the
				// new playlist was generated or retrieved
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();

				// Get a reference to the new playlist
				Playlist pl = Audio414912_PlaylistManager.getLoadedPlaylist();

				// If successful, load the playlist with the updated fields
				if ( pl != null ) {
					// From here on the field holds the new object, and the mode and order read
					// before the swap overwrite whatever the loaded copy carried.
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.order = order;

					// applyPlaylistToService runs before refreshList so that the current index and
					// player state copied from the service are in place when the adapter receives
					// the list.
					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Only the load path saves here; the expansion path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
					savePlaylist();

					if ( svcUsesPlaylist ) {
						// svcUsesPlaylist can be true only when audioService was non-null at the
						// check above.
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}

					// Re-reads the service so the seek bar, times and title match the new list.
					refreshPlaybackUi();

					// If the state of the audioService service was Paused, start the timer
					if ( audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null )
							blinkTimer.start();
					}
				}
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Without a loaded list, expandPlaylist rebuilds it from the resource arrays and
				// starts the refresh animation.
				expandPlaylist();
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Mirrors the loaded case, except that it neither saves the playlist nor restarts
				// the blink timer for a paused service.
				boolean svcUsesPlaylist = false;

				// Check to see if the playlist service is using this playlist
				// Remember that the playlist object associated with this activity may be different from
				// the one associated with the playlist service
				AudioService s = audioService;
				if ( s != null ) {
					Playlist svcList = s.getPlaylist();
					svcUsesPlaylist = (svcList == null || svcList.isSamePlaylist(playlist));
				}

				// Remember the repeat mode and the order in case the settings were changed and saved before the
				// new playlist was generated or retrieved
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();

				// Get a reference to the new playlist
				Playlist pl = Audio414912_PlaylistManager.getLoadedPlaylist();

				// If successful, load the playlist with the updated fields
				if( pl != null ) {
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.order = order;

					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( svcUsesPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}

				// Sits outside the null check so the animation stops even when no expanded list
				// could be fetched.
				stopRefreshAnimation();
			}
			else if ( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Get the status code
				String status = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus stat = PlaylistStatus.valueOf( status );
					switch ( stat ) {
					// Only an expansion failure changes the UI, ending the animation that
					// expandPlaylist started.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
					}
				}
			}
		}

		/**
		 * Applies the given playlist to the audioService service.
		 * @param list - the playlist to apply.
		 */
		private void applyPlaylistToService(Playlist list) {
			// Nothing is handed over while the service is unbound or the list is null.
			AudioService svc = audioService;
			if ( svc == null || list == null )
				return;

			Playlist oldList = svc.getPlaylist();
			// With no old list the new one goes to the service as is; otherwise the code tries to
			// keep the track the service is on.
			if ( oldList != null ) {
				// Try to preserve the same current track
				Playlist.validateState();
				// Callers set playlist to list beforehand, so this compares the service's list
				// with the new one. If they differ and are not even the same playlist, the method
				// returns and the service keeps its own list.
				if ( ! oldList.isEqualTo( playlist ) ) {
					if ( ! oldList.isSamePlaylist(list) )
						return;

					// The old index is reused when it points at the service's current item.
					// Otherwise the item is looked up with indexOf, then indexOfUrl; e.g. old
					// index -1 with the service on track X found at 5 makes 5 current, while a
					// miss leaves -1, which fails isValidIndex, so the new list keeps its own
					// index.
					int idx = oldList.getCurrentIndex();
					if ( idx == -1 || ! AudioItem.areSame(oldList.getItem(idx), audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							idx = list.indexOf(item);
							if ( idx == -1 )
								idx = list.indexOfUrl( item.url );
						}
						else
							idx = -1;
					}

					if ( list.isValidIndex( idx ) )
						list.setCurrentIndex( idx );
				}

				// Copy the old state to the new playlist
				list.playerState = svc.getState();
			}

			// Every path that hands a playlist to the service also resets retryCount to 0. The
			// same pairing appears in onClick, playTrackAt and the playback connection.
			audioService.setPlaylist( list );
			audioService.retryCount = 0;
		}
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and,
	 * when the service plays this list, with its playback state; it returns whether anything
	 * changed so onPostExecute can redraw the list. owner must be set before execute, as every
	 * step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio414912 owner;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is skipped after cancellation, which onStop requests, so a finished task
			// does not redraw the list of a stopped activity.
			Boolean changed = (Boolean) result;
			if ( ! isCancelled() && changed && owner.recyclerView != null ) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Both the playlist and the bound cache service are needed; before cacheConnection
			// connects there is nothing to reconcile.
			if ( owner.playlist != null && owner.cacheService != null ) {
				// With caching turned off keepFiles is false, so every file counts as missing and
				// cached records are reset below.
				boolean keepFiles = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				AudioService svc = owner.audioService;
				if ( svc != null ) {
					AudioItem cur = null;
					// When the service plays another list, a placeholder item stands in for its
					// current track so no row here is treated as the playing one.
					boolean svcUsesPlaylist = owner.playlist.isSamePlaylist( svc.getPlaylist() );
					if ( svcUsesPlaylist )
						cur = svc.getCurrentItem();
					else
						cur = AudioItem.empty();

					int len = owner.playlist.size();
					// Cancellation is checked once per item so the cancel in onStop ends a long
					// list promptly.
					for ( int i = 0; i < len; ++i ) {
						// Check to see if we've been cancelled
						if ( isCancelled() )
							break;

						AudioItem item = owner.playlist.getItem(i);
						if ( item == null )
							continue;

						String url = item.url;
						boolean isCurrentItem = item.isSameAs( cur );

						if ( owner.cacheService.isKnown(url) ) {
							CacheItem cacheItem = owner.cacheService.getItem(url);
							// A record marked cached whose file is gone, or whose caching is
							// disabled, loses its cached mark.
							if ( cacheItem.cached ) {
								boolean fileExists = (keepFiles && owner.isCachedFileOnDisk(cacheItem.filePath));
								if ( ! fileExists ) {
									owner.cacheService.setCached( url, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								// A finished download not yet marked cached becomes cached when
								// its file exists, else returns to NONE; either way the list
								// changes.
								boolean fileExists = (keepFiles && owner.isCachedFileOnDisk(cacheItem.filePath));
								if ( fileExists ) {
									owner.cacheService.setCached( url, true );
								}
								else {
									owner.cacheService.setItemState( url, CacheItem.CacheState.NONE );
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued tracks start downloading, except those
							// that are not cacheable or are live streams.
							if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
								if ( item.isCacheable() && ! item.type.isLiveStream() )
									owner.cacheService.downloadFile( item.url );
							}
							else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
								// Only the service's current track may be marked as playing
								if ( ! svcUsesPlaylist || ! isCurrentItem ) {
									// A record left as playing or streaming for a track the
									// service is not on is reset to STOPPED.
									owner.cacheService.setItemState( url, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}

						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; other states leave the record alone. changed is set
						// without comparing with the old state.
						if ( svcUsesPlaylist ) {
							if ( isCurrentItem ) {
								CacheItem.CacheState newState = null;
								if ( owner.audioService.isPlaying() ) {
									newState = (owner.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if ( owner.audioService.isPaused() ) {
									newState = CacheItem.CacheState.PAUSED;
								}

								if ( newState != null ) {
									owner.cacheService.setItemState( url, newState );
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service only the file checks run; playing states
					// are not touched.
					int len = owner.playlist.size();
					for ( int i = 0; i < len; ++i ) {
						// Check to see if we've been cancelled
						if ( isCancelled() )
							break;

						AudioItem item = owner.playlist.getItem(i);
						if ( item == null )
							continue;

						String url = item.url;
						if ( owner.cacheService.isKnown(url) ) {
							CacheItem cacheItem = owner.cacheService.getItem(url);
							if ( cacheItem.cached ) {
								// Cached and present on disk needs nothing; otherwise the cached
								// mark is dropped.
								if ( keepFiles && owner.isCachedFileOnDisk(cacheItem.filePath) )
									continue;
								owner.cacheService.setCached( url, false );
							}
							else {
								// Uncached records other than finished downloads are left as they
								// are; a finished download is promoted or reset as above.
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue;
								if ( keepFiles && owner.isCachedFileOnDisk(cacheItem.filePath) )
									owner.cacheService.setCached( url, true );
								else
									owner.cacheService.setItemState( url, CacheItem.CacheState.NONE );
							}
							changed = true;
						}
					}
				}
			}
			else if( owner.playlist != null ) {
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(changed);
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, set when onCreateDialog builds dialog 2;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These track info fields are what onPrepareDialog shows; they are saved in
	 * onSaveInstanceState and restored in onCreate so a recreated dialog shows the same content
	 * and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched: set before showDialog(3), cleared when loading ends or is
	 * cancelled, and saved across recreation, where a non-null value selects a zero playlist
	 * refresh threshold.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info loader; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	InfoLoadTask infoTask;
	/**
	 * URL checked by isNewSource: a live stream with this URL skips the metadata download. Kept
	 * across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	// Indicates whether the playlist may be expanded by the PlaylistManager service
	private boolean playlistExpandable;

	// Indicates whether the first track should be played automatically when the playlist changes
	private boolean autoPlayFirst;

	// Indicates whether to retain configuration variables for the next instantiation
	private boolean retainInstance;

	// The layout manager associated with the recycler view
	protected LinearLayoutManager layoutManager;

	// The menu item which hosts the refresh button
	private MenuItem refreshItem;

	// Indicates whether to start the action bar progress animation when the refresh action is ready
	private boolean startProgressWhenReady;

	// Indicates whether the toolbar should add a refresh button
	private boolean needRefreshAction;

	// Indicates whether the track info dialog is open for a playlist item
	boolean showingTrackInfo;

	// The current playlist
	private Playlist playlist;

	// The object used to receive cache-related actions
	private AudioCacheCallback cacheCallback;

	// The seekbar view object
	private SeekBar seekBar;

	// The current time (position) view object
	private TextView currentTimeView;

	// The total time (duration) view object
	private TextView totalTimeView;

	// The title view object
	private TextView titleView;

	/**
	 * Cancels a running info load so its callback does not act on a destroyed activity, then stops
	 * the blink timer, which the instance initializer creates before this can run.
	 */
	@Override
	protected void onDestroy() {
		InfoLoadTask task = infoTask;
		if ( task != null ) {
			task.cancel(true);
			infoTask = null;
		}

		gettingTrackInfo = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( gettingTrackInfo != null )
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is saved only while the dialog is open; otherwise onCreate restores
		// the default of 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString("StatusText", statusText);
	}

	/**
	 * Sets up the control panel and list, restores saved state, then obtains the playlist:
	 * directly from resources when it is fixed, through the playlist manager when it is
	 * expandable, or by waiting for a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio414912_activity_title );

		// With NO_ID as inflated id, the inflated panel keeps the id from its own layout.
		ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( controlsStub != null ) {
			// Inflate the music controls panel
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( View.NO_ID );
			View controls = controlsStub.inflate();
		    if ( controls == null ) {
		    	// If we couldn't inflate the panel, then make it invisible
		    	controlsStub.setVisibility( View.GONE );
		    }
		}

		// The play and pause buttons are cached in fields that updatePlayButtons reuses; the other
		// buttons only need their click listener.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		// Add event handlers for the previous and next buttons
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );

		// Use this setting to improve performance if you know that changes in content do not
		// change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView must exist in audio_main, as this and later code use it without a null
		// check.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name resource as not yet resolved.
		if ( appNameId == -1 )
			appNameId = AppNameProvider.getAppNameResId( this );

		// Set when restoring with the info dialog open or an info fetch pending, which selects the
		// zero threshold below.
		boolean needCheckForNewerPlaylist = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needCheckForNewerPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( gettingTrackInfo != null )
				needCheckForNewerPlaylist = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTitleText( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// See if we have a track number
		Intent startingIntent = getIntent();
		if ( startingIntent != null ) {
			// -1 means no track was requested; a requested index is consumed by the playback
			// connection or by refreshList once the service is bound.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		
		// When the manager is not already loading, this instance starts the work; otherwise a load
		// begun before recreation is still running and its broadcast is awaited.
		if ( ! Audio414912_PlaylistManager.isLoading(this) ) {
			// Determine if the playlist is updated at runtime
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio414912_track_types,
					R.array.Audio414912_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;

				// Use a playlist refresh threshold of zero if we're viewing track details.
				// Do the same if we're returning from viewing track details.
				// Otherwise, use a threshold of 24 hours
				long thresholdMilliSecs;
				if ( showingTrackInfo || needCheckForNewerPlaylist )
					thresholdMilliSecs = 0;
				else
					thresholdMilliSecs = DateUtils.DAY_IN_MILLIS;

				// The threshold travels to the manager as MAX_AGE_MILLISECS; DAY_IN_MILLIS is
				// 86,400,000 ms.
				loadPlaylistFile(thresholdMilliSecs);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio414912/playlist_849782_671315_414912";
				// A fixed playlist is built synchronously from the four resource arrays, with
				// order and repeat mode taken from preferences, and shown at once.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
									  R.array.Audio414912_track_files,
									  R.array.Audio414912_track_titles,
									  R.array.Audio414912_track_descriptions,
									  R.array.Audio414912_track_types);
				resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshList();
			}
		}
		else {
			// Get a new list if we don't currently have one
			if ( savedInstanceState == null ) {
				// On a fresh start the flags are computed here; after recreation the saved values
				// are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio414912_track_types,
						R.array.Audio414912_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restarts the animation for an expansion still running from before recreation.
			if ( Audio414912_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadAd(this,  (LinearLayout) findViewById(R.id.contentAdLayout) );

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();
		
		// -1 asks applyThemeColors to take its colors from the toolbar theme; onToolbarSwatchReady
		// may recolor later.
		applyThemeColors( -1 );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if ( view == null )
			return;

		int id = view.getId();
		// Play hands this list to the service, resetting retryCount, then asks it to play the
		// list's current index, or 0 without a list; a current index of -1 is passed as is.
		// Nothing happens while unbound.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
				int itemIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", itemIndex );
				intent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0 );
				startService( intent );

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService( intent );
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
				startService( intent );
			}
		}
		else if ( id == R.id.prev ) {
			// When the service plays this list it moves to the previous track itself; otherwise
			// only the local current index moves and the rows redraw, without starting playback.
			if ( isPlaylistActive() ) {
				// Move to the previous track
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService( intent );
			}
			else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
    		}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next ) {
			// Same routing as previous, using a manual advance of the local list when the service
			// plays something else.
			if ( isPlaylistActive() ) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService( intent );
			}
			else if ( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL, each with its own
			// toast text.
			Playlist.PlaylistOrder order = getShuffleMode();
			if ( order == Playlist.PlaylistOrder.SEQUENTIAL )
				setPlaylistOrder( Playlist.PlaylistOrder.SHUFFLE,
						getString( R.string.audio_shuffle_is_on ) );
			else
				setPlaylistOrder( Playlist.PlaylistOrder.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat ) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch ( mode ) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
						getString( R.string.repeating_current_song ) );
				break;

			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
						getString( R.string.repeating_all_songs ) );
				break;

			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF,
						getString( R.string.repeat_is_off ) );
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Start an asynchronous load of the saved playlist file.
	 * @param threshold - the maximum age of the file in milliseconds.
	 */
	private void loadPlaylistFile(long threshold) {
		// The file name and maximum age travel as extras; the outcome is handled by the LOADED and
		// NOT_LOADED branches of PlaylistManagerReceiver.
		Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.action.LOAD",
				null, this, Audio414912_PlaylistManager.class);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414912_playlist.json");
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
		startService(intent);
	}

	/**
	 * Clears the loader references at once, then posts to the main-thread handler to swap the
	 * progress dialog for the info dialog. Without a result only the item's title and description
	 * are shown; with one, the title gains the stream's song title and the listener section lists
	 * status, listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		gettingTrackInfo = null;

		final Handler handler = this.handler;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String listenerInfo;
					// Compared by reference with DownloadResult.empty(), the value onPrepareDialog
					// passes when a live stream's metadata is skipped.
					if ( result == null || result == DownloadResult.empty() ) {
						trackInfoTitle = item.title;
						listenerInfo = "";
					}
					else {
						String lineSep = System.getProperty("line.separator");
						// e.g. item title Song and stream title Live give Song, two line
						// separators, then Live; an empty stream title leaves just Song.
						trackInfoTitle = (result.getSongTitle().length() > 0 ?
								item.title + lineSep + lineSep + result.getSongTitle() :
									item.title);
						listenerInfo = getString((result.status != 0 ?
														R.string.metadata_status_online :
														R.string.metadata_status_offline)) +
								lineSep +
								getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) +
								lineSep +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								lineSep +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								lineSep +
								getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoShoutcast = listenerInfo;
					// Artist, album and year are emptied so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are set before showDialog so onPrepareDialog reads the new
					// values.
					showDialog(2);

					isNewSource(item.url);
				}
			});
		}
	}

	// The steps of showTrackInfo that TrackInfoCallback and TrackResetRunnable run
	void cancelTrackInfoLoading() {
		infoTask = null;
	}

	void clearTrackInfoState() {
		gettingTrackInfo = null;
	}

	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; with lastBadHtml null any
	 * non-null URL counts as new, and a null URL never does.
	 */
	private boolean isNewSource(String urlSoughtForMeta) {
		if ( urlSoughtForMeta != null && ! urlSoughtForMeta.equals(lastBadHtml) )
			return true;
		return false;
	}

	/**
	 * Returns whether the given cached file name refers to an existing file.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		// False while the cache service is unbound or the name is null or empty; otherwise the
		// name is resolved through getFilePath and checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File( cacheService.getFilePath(fileName) ).exists();
	}

	// The play button of the music controls panel
	private ImageButton playButton;

	// The pause button of the music controls panel
	private ImageButton pauseButton;

	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// A playing request is downgraded when the service plays a different list, so that
		// playback shows the play button here. Afterwards exactly one of the two buttons is
		// visible, when both exist.
		if ( isPlaying ) {
			if ( ! isPlaylistActive() ) {
				isPlaying = false;
			}
		}

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			if ( isPlaying )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( isPlaying )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	// The shuffle indicator's icon and color are set here
	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
		// SEQUENTIAL resets the plain shuffle icon and takes inactiveColor; SHUFFLE keeps the
		// current drawable and takes activeColor. SRC_IN tints only the icon's shape.
		ImageButton imageView = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( imageView != null ) {
			int color;

			switch ( order ) {
			case SEQUENTIAL:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				color = inactiveColor;
				break;

			case SHUFFLE:
				// Use the color provided for the play button in the music controls panel
				color = activeColor;
				break;

			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				return;
			}

			imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	// The repeat indicator's icon and color are set here
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; among the
		// named modes only OFF takes inactiveColor.
		ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null ) {
			int color;

			switch ( mode ) {
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				color = inactiveColor;
				break;

			case ALL_TRACKS: {
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );

				imageView.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
				// Use the color provided for the play button in the music controls panel
				color = activeColor;
				break;
			}

			case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );

				// Use the color provided for the play button in the music controls panel
				color = activeColor;
				break;

			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				return;
			}

			imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
	 * and onPrepareDialog post their dialog changes through it.
	 */
	private final Handler handler = new android.os.Handler();

	/**
	 * On connect the cache service gets its current file set before this activity's cache file is
	 * merged in, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile( "audio_cache.dat" );
			cacheService.loadAndMerge( "Audio414912_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With cacheBound false, the next onStart binds again.
			cacheBound = false;
			cacheCallback = null;
		}
	};

	// Indicates whether the blinking current time is shown on the next tick
	private boolean timeVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer;

	{
		// Each tick shows or hides the time view and flips timeVisible: starting from false the
		// first tick hides it and the second shows it. stopBlinking forces the view visible
		// without resetting the flag.
		blinkTimer = new BlinkTimer(
				new Runnable() {
					@Override
					public final void run() {
						if ( currentTimeView != null ) {
							currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
							timeVisible = ! timeVisible;
						}
					}
				} );
	}

	private int lastRotation = -1;

	/**
	 * Polls the service position once a second; it re-posts itself only while the service is
	 * playing, so polling stops after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ( audioService == null )
				return;
			else if ( seekBar != null ) {
				int pos = audioService.getPosition();
				if ( pos != -1 ) {
					seekBar.setProgress( pos );
					setCurrentTimeText( TimeFormat.format( pos ) );
				}
				else {
					seekBar.setProgress( pos );
					setCurrentTimeText( "0:00" );
				}

				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	protected void onStop() {
		// super.onStop runs first; then the playlist is saved unless the manager is already
		// saving, the cache task is cancelled, both services are unbound and all three receivers
		// unregistered.
		super.onStop();

		if ( playlistExpandable ) {
			if ( ! Audio414912_PlaylistManager.isSaving(this) )
				savePlaylist();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still in progress is unbound too, since bindService was already called for it.
		if ( serviceBound || serviceBinding ) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcast.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcast.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			localBroadcast.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Release the view objects
		titleView = null;
		// The released views are looked up again by setTitleText, refreshPlaybackUi and the
		// Stopped branch of the receiver.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Add an advertisement to the bottom row of the layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout) );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves list position, player state and current index each time the activity pauses.
		savePreferences();

		// Clear the flag indicating whether to retain configuration variables for the next instantiation
		retainInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate that the configuration is being retained for the next instance
		retainInstance = true;
		return( super.onRetainCustomNonConfigurationInstance() );
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The manager's stored status is read on restart: a finished expansion is repeated through
		// expandPlaylist, and a saved file is reloaded with a one-day maximum age.
		if ( playlistExpandable ) {
			// Check to see if the playlist expansion has completed
			AdManager.refresh();

			PlaylistStatus stat = Audio414912_PlaylistManager.readStatus(this);
			if ( stat == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( stat == PlaylistStatus.SAVED ) {
				// Reload the file using a maximum age of one day
				long thresholdMilliSecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile( thresholdMilliSecs );
			}
		}
	}

    @Override
    protected void onStart() {
    	super.onStart();

		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped when already bound or in progress; serviceBinding is set first so a
		// second onStart before the connection arrives does not bind twice.
		if ( ! serviceBound && ! serviceBinding ) {
			// Define the intent which will bind to the service
    		serviceBinding = true;
			Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	    }

		// bindService returns true when the request was accepted, so cacheBound turns true before
		// the connection arrives.
		if ( ! cacheBound )
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	    if ( audioServiceReceiver == null ) {
	    	// Register a receiver for AudioService broadcasts
	    	IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED");
	    	filter.addAction( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED" );
	    	filter.addAction( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED" );
	    	filter.addAction( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED" );
	    	filter.addAction( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR" );
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
			// Register to receive service state updates
			if ( audioServiceReceiver != null )
		    	localBroadcast.registerReceiver( audioServiceReceiver, filter );
	    }

	    if ( ringtoneReceiver == null ) {
	    	// Register a receiver for SetRingtoneService broadcasts
	    	IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				localBroadcast.registerReceiver( ringtoneReceiver, filter );
	    }

	    if ( playlistReceiver == null ) {
	    	// Register a receiver for PlaylistManager broadcasts
	    	IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				localBroadcast.registerReceiver( playlistReceiver, filter );
	    }

	    // On a first start the service is not bound yet, so this disables the seek bar and shows
	    // the no-track title until onServiceConnected refreshes again.
	    refreshPlaybackUi();
    }

    /**
     * The player type preference, read when the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the service, refreshes the panel, restarts blinking for a paused service on this
        // list, reconciles the two playlists and then consumes a pending auto-play request: a
        // specific track first, otherwise the first track.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	// We've bound to the AudioService, cast the IBinder and get the service instance
        	final ServiceBinder binder = (ServiceBinder) service;
        	audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Populate the UI with data from the AudioService
            refreshPlaybackUi();

			AudioService svc = audioService;
            if ( audioService != null && isPlaylistActive() ) {
            	if ( svc.getState() == AudioService.PlaybackState.Paused ) {
					if ( blinkTimer != null )
						blinkTimer.start();
            	}
			}

			if ( playlist != null && svc != null ) {
				Playlist audioList = svc.getPlaylist();
				// An empty or missing service list receives this one with auto-play off; a service
				// already on this playlist keeps its own object, which the activity and the
				// adapter adopt so its current index and state show.
				if ( audioList == null || audioList.size() == 0 ) {
					// If the service does not have a playlist, then set it.
					svc.setPlaylist( playlist );
					svc.retryCount = 0;
					svc.setAutoPlay(false);
				}
				else if ( playlist.isSamePlaylist(audioList) ) {
					// Update the local playlist with the service's playlist (preserves state)
					playlist = audioList;

					svc.retryCount = 0;
					svc.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( audioList );
				}

				// Both requests are cleared after use so a later reconnect does not replay them.
				if ( autoPlayTrack >= 0 ) {
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if ( autoPlayFirst ) {
					playTrackAt( 0 );
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored.
		if ( index < 0 )
			return;
		playTrackAt( index );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio414912_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns audio_event, built from the lower-cased type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Plays the track whose position in the playlist is specified by index.
	 * @param index Index of the track to play
	 */
	private void playTrackAt(int index) {
		// The local current index moves first, even when nothing is played below. The item comes
		// from the adapter, so index must be valid there; without an adapter item or a service, no
		// play intent is sent.
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		// Get a reference to the item that's been selected
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", index );
			startService( intent );

			// Refresh the view object that holds the title of the now playing track
			titleView = null;

            // Bind the service if it's not already bound, otherwise populate the UI
            // with data from the AudioService
            if ( ! serviceBound ) {
	            // When unbound, the play intent itself, with its track index, is used to bind;
	            // onServiceConnected refreshes the panel, so the method returns here.
	            serviceBinding = true;
	            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	            return;
            }

            // With titleView cleared above, refreshPlaybackUi rewrites the title with the
            // service's now-playing text.
            refreshPlaybackUi();
		}
	}

	protected RecyclerView recyclerView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Adds one item per action with the track index as item id, which onContextItemSelected reads
	 * back; groups are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. An invalid index
	 * adds nothing, and the ringtone entry also requires a phone.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int itemIndex) {
		// Get a reference to the item that's been selected
		if ( playlist == null || ! playlist.isValidIndex(itemIndex) )
			return;

		AudioItem item = playlist.getItem(itemIndex);

		if ( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info );
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ( ringtoneEnabled && hasPhoneService() ) {
			menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone );
		}

		if ( notificationEnabled )
			menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

		if ( alarmEnabled )
			menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		
		if ( shareEnabled )
			menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id ) {
		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			View contentView = inflater.inflate(R.layout.audio_track_info, null);
			trackInfoView = contentView;

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle( R.string.track_info_dialog_title )
				.setView( contentView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				} )
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				} )
				.create();
			break;
		}

		case 3:
		{
			ProgressDialog progDlg = new ProgressDialog(this);
			progDlg.setMessage( getString( R.string.getting_track_info) );
			progDlg.setIndeterminate( true );
			// Cancelling the progress dialog cancels the loader and removes the dialog, so the
			// next showDialog(3) builds and prepares a fresh one.
			progDlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if ( infoTask != null ) {
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackInfo = null;

						removeDialog(3);
					}
				}
			});
			dialog = progDlg;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareInMenu ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		// refreshItem is kept for the animation helpers, and an animation requested before the
		// menu existed starts now.
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		int itemId = item.getItemId();

		switch ( itemId ) {
		case R.id.share:
		{
			String msg = "";

			// The share text uses the service's now-playing text, unless it is the no-track text,
			// plus the URL of a link item; without a service track it falls back to the local
			// current item, and with no text at all to the app name.
			if ( audioService != null && audioService.hasTrack() ) {
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 ) {
					if ( ! title.equals(getString(R.string.no_track)) )
						msg += ((msg.length() > 0 ? " " : "") + getString(R.string.listening_to, title));
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.isLink() ) {
					msg += ((msg.length() > 0 ? " " : "") + currentItem.url);
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				AudioItem currentItem = playlist.getCurrentItem();
				msg = buildNowPlayingText(currentItem);
			}

			// Add the listening to message if there's no text
			if ( msg.length() == 0 ) {
				String appName = AppNameProvider.getName( this, appNameId );
				msg += (msg.length() > 0 ? " " : "") + getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);

			handled = true;
			break;
		}

		// Repeat entries need a playlist; without one handled stays false and super receives the
		// item.
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			setPlaylistOrder( Playlist.PlaylistOrder.SHUFFLE, null );
			// Allow the menu item's selection to propagate
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder( Playlist.PlaylistOrder.SEQUENTIAL, null );
			// Allow the menu item's selection to propagate
			break;

		case R.id.refresh:
		{
			// Save the scroll position
			savePreferences();

			// Expand the playlist
			expandPlaylist();

			handled = true;

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService( intent );
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			// No current track, so announce this
			Toast.makeText(Audio414912.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		if ( !handled )
			handled = super.onOptionsItemSelected(item);

		return ( handled );
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// An id of -1 carries no track index, so the item goes to super.
    	int itemId = item.getItemId();
    	if ( itemId == -1 )
    		return super.onContextItemSelected(item);
    	
		int groupId = item.getGroupId();

		// Handle item selection
		switch ( groupId ) {
		case 6:
			// Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
			// loader for gettingTrackInfo.
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ( audioItem != null ) {
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			break;
			
		case 1:
			if ( ringtoneEnabled ) {
				// The system write-settings permission is checked first; without it the user is
				// sent to the system screen and the request resumes in onActivityResult.
				if ( canWriteSettings() ) {
					checkPermissionAndSet(1, itemId);
				} else {
					// Request android.permission.WRITE_SETTINGS
					requestWriteSettingsThenSet(1, itemId);
				}
				return true;
			}
			break;

		case 2:
			if ( notificationEnabled ) {
				if ( canWriteSettings() ) {
					checkPermissionAndSet(2, itemId);
				} else {
					// Request android.permission.WRITE_SETTINGS
					requestWriteSettingsThenSet(2, itemId);
				}
				return true;
			}
			break;

		case 3:
			if ( alarmEnabled ) {
				if ( canWriteSettings() ) {
					checkPermissionAndSet(3, itemId);
				} else {
					// Request android.permission.WRITE_SETTINGS
					requestWriteSettingsThenSet(3, itemId);
				}
				return true;
			}
			break;
			
		case 4:
			if ( shareEnabled ) {
				Intent intent = null;
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						String msg = buildNowPlayingText( audioItem );

						// Add the listening to message if there's no text
						if ( msg.length() == 0 ) {
							String appName = AppNameProvider.getName( this, appNameId );
							msg += (msg.length() > 0 ? " " : "") + getString(R.string.listening_to, appName);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if ( intent != null ) {
					startActivity(intent);
					return true;
				}
			}
			break;
			
		case 11:
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream() ) {
					// Download then play: the play intent carries track index, playlist id,
					// manager prefix and title, plus a PendingIntent that reloads the playlist
					// file. Each PendingIntent gets its own request code from RequestCodes.next so
					// the two do not replace each other.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					AudioItem newFile = audioItem;
					
					// The intent that starts playback once the download is complete
					Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY",
							null, this, AudioService.class);
					// Determine the index of the selected item
					intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
					if ( playlist != null )
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID", playlist.id);
					intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio414912_PlaylistManager.getActionPrefix());
					String title = newFile.title;
					if ( title != null && ! title.isEmpty() )
						intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE", title);

					// The intent which reloads the playlist file
					Intent intentForPlaylistRetriever = Audio414912_PlaylistManager.createLoadIntent(this, "Audio414912_playlist.json");
					PendingIntent piForPlaylistRetriever = PendingIntent.getService(this, RequestCodes.next(), intentForPlaylistRetriever, 0);
					intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT", piForPlaylistRetriever);
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if ( pendingIntent != null ) {
						// Download and autoplay
						if ( cacheService != null ) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carrying the autoplay PendingIntent starts it.
							cacheService.download( newFile.url, false, true, pendingIntent );
						}
						else {
							Intent downloadIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
							            null,
							            getApplicationContext(),
							            AudioCacheService.class);
							downloadIntent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", newFile.url );
					    	downloadIntent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", true );
					    	downloadIntent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT", pendingIntent );
				             this.startService( downloadIntent );
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
			
		case 12:
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream() ) {
					if ( cacheService != null ) {
						// Downloads without playback, directly or by starting the cache service.
						cacheService.downloadFile( audioItem.url );
					}
					else {
						// Download the remote track
						Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
								            null,
								            getApplicationContext(),
								            AudioCacheService.class);
						intent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", audioItem.url );
						intent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false );
			            this.startService( intent );
					}
					return true;
				}
			}
			break;
			
		case 13:
			// Cancelling needs the bound cache service; otherwise the case breaks to the final
			// return.
			if ( playlist != null && cacheService != null ) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ( audioItem != null ) {
					// Cancel the download
					cacheService.cancelDownload( audioItem.url );
					return true;
				}
			}
			break;
			
		case 14:
		case 15:
			// Both ids play the track at the item's index.
			playTrackAt( itemId );

			getEventName();
			getActivityTitleForAnalytics();
			return true;
			
		case 16:
			// Pause the remote track
			if ( audioService != null && playlist != null ) {
				// Pause, stop and rewind act on the service only when it plays this list and the
				// index is its current track.
				boolean match =
						(playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId));
				if ( match ) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService( intent );
					return true;
				}
			}
			break;
			
		case 17:
			// Stop playing the track
			if ( audioService != null && playlist != null ) {
				boolean match =
						(playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId));
				if ( match ) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService( intent );
					return true;
				}
			}
			break;
			
		case 18:
			// Reset the stored playback position of the track to zero
			if ( audioService != null && playlist != null ) {
				// On the service's current track playback seeks to 0 and the stored progress is
				// cleared; for any other track only the stored progress is cleared, which needs
				// the cache service.
				boolean match =
						(playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId));
				if ( match ) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress( playlist.getUrl(itemId), 0 );
					}
				}
				else if (cacheService != null) {
					cacheService.setProgress( playlist.getUrl(itemId), 0 );
					match = true;
				}
				
				if ( match ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
			
		case 19:
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ( audioItem != null ) {
					// Delete the cached file
					if ( cacheService != null ) {
						// Deletion goes through the bound service or a DELETE intent.
						cacheService.deleteFile( audioItem.url );
					}
					else {
						Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra( "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", audioItem.url );
						this.startService( intent );
					}
					return true;
				}
			}
			break;

		default:
    		return super.onContextItemSelected(item);
		}

        return true;
    }
	
	/**
	 * Stores the pending sound type and index, then asks for confirmation; OK opens the system
	 * write-settings screen for this package with request code 50, and cancel or dismissal clears
	 * the pending values.
	 */
	private void requestWriteSettingsThenSet(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Launch settings, allowing user to make a change
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Do nothing
							pendingType = -1;
							pendingIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
			);
	}

	private void checkPermissionAndSet(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		
		// Storage permission is checked next; the request code is the sound type, 1, 2 or 3, which
		// onRequestPermissionsResult maps back to a ringtone type.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {
			// A rationale dialog precedes the request when the platform suggests one.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio414912.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Do nothing
									pendingType = -1;
									pendingIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
					);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission has already been granted
			switch (type) {
			// Sets the sound for the type at once and then clears the pending values.
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * -1 in either field means no sound request is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

    /**
     * Sets the pending sound once the storage permission was granted.
     * An empty result array means that the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted code sets the matching sound for pendingIndex; a denial or empty result
        // does nothing. The pending values are cleared for every code, including ones forwarded to
        // super.
        switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 &&
	                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	
	        case 2:
	            if (grantResults.length > 0 &&
	                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	
	        case 3:
	            if (grantResults.length > 0 &&
	                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
		pendingType = -1;
		pendingIndex = -1;
    }
	
	private boolean canWriteSettings() {
		// The write-settings permission exists only from API 23; earlier versions report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, telling them apart by which.
        new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage( msg ) 
	        .setPositiveButton(android.R.string.ok, onClickListener)
	        .setNegativeButton(android.R.string.cancel, onClickListener)
	        .setOnCancelListener(onCancelListener)
	        .create()
	        .show();
	}

	private boolean hasPhoneService() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as phone service; a device reporting PHONE_TYPE_NONE does not.
		boolean hasService = (phoneManager == null ||
				phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return( hasService );
	}

	/**
	 * Sets the playlist item at the given index as the ringtone, notification sound or alarm sound.
	 * @param itemIndex Index of the track in the playlist
	 * @param ringtoneType One of the RingtoneManager.TYPE_* constants
	 */
	private void setSound(int itemIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone for ringtones; each failure shows its own toast and stops.
		if ( ! Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		final Playlist stationArr = this.playlist;

		if ( stationArr == null ) {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (stationArr.isValidIndex(itemIndex) ? stationArr.getItem(itemIndex) : null);
		if ( item == null ) {
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if ( item.type.isLiveStream() ) {
			Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ( ( ! hasPhoneService() ) &&
				( ringtoneType == RingtoneManager.TYPE_RINGTONE ) ) {
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

        // SetRingtoneService receives the item, the playlist folder and the ringtone type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER", stationArr.folder);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId = 0;
		switch ( ringtoneType ) {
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
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return getString(resId);
	}

	/**
	 * Saves the list position and the playlist state.
	 */
	private void savePreferences() {
		if ( layoutManager != null ) {
			// Stores the first fully visible row, or 0 when none is, which refreshList scrolls
			// back to; these keys go to the activity's own preferences, not the file getPrefs
			// opens.
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( itemPosition == RecyclerView.NO_POSITION )
				itemPosition = 0;

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );

			if ( prefs != null ) {
				SharedPreferences.Editor edit = prefs.edit();
				if ( edit != null ) {
					// Only the first visible item position should be stored
					edit.putInt("listIndex", itemPosition);

					if ( playlist != null ) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously before the method returns.
					edit.commit();
				}
			}
		}
	}

	/**
	 * Track index to play once the service is bound; -1 when none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Save the current playlist for use when the user restarts the application.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.action.SAVE",
				null, this, Audio414912_PlaylistManager.class);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414912_playlist.json");

		// The intent carries only the file name, so the playlist itself is handed to the manager
		// through setLoadedPlaylist before the service starts.
		Audio414912_PlaylistManager.setLoadedPlaylist( playlist );

		startService(intent);
	}
	
	/**
	 * Re-finds the seek bar, then either mirrors the service, when it is bound and plays this
	 * list, or resets the panel to an idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			AudioService svc = audioService;
			boolean enableSeek = ( svc != null && isPlaylistActive() );
			if ( enableSeek ) {
				seekBar.setEnabled(true);
				if ( svc.hasTrack() ) {
					// With a track, the maximum becomes the duration; the title is rewritten only
					// when no title view is cached, no text is set or the text is no_track;
					// position and total time are shown, a -1 value showing 0:00.
					seekBar.setMax( svc.getDuration() );
					if ( titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)) )
						setTitleText( svc.getNowPlayingText() );

					int pos = svc.getPosition();
			    	String timeText = "0:00";
					if ( pos != -1 ) {
						seekBar.setProgress( pos );
						timeText = TimeFormat.format( pos );
					}
					else
						seekBar.setProgress( 0 );
					setCurrentTimeText( timeText );

			    	int duration = svc.getDuration();
			    	timeText = "0:00";
		    		if ( duration != -1 )
		    			timeText = TimeFormat.format( duration );
		    		setTotalTimeText( timeText );

					// Update the SeekBar dynamically (only while music is playing)
					boolean isPlaying = svc.isPlaying();
					// Polling starts only while playing; progressRunnable reschedules itself from
					// there.
					if ( isPlaying )
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress( 0);

				// A drag shows the new time; it seeks the service only while this list is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ( fromUser && audioService != null ) {
							if ( isPlaylistActive() )
								audioService.seekTo(progress);
							String prefix = TimeFormat.format(progress);
							setCurrentTimeText( prefix );
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// No code required here, but must be implemented
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// No code required here, but must be implemented
					}
				});

				updatePlayButtons(svc.isPlaying());
			}
			else {
				// Idle: seeking disabled, times 0:00, play button shown, title no_track, blinking
				// stopped and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress( 0 );
				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTitleText( getString(R.string.no_track) );
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void setTotalTimeText(String text) {
		// Looks the view up lazily and caches it; a missing view is ignored. setCurrentTimeText
		// works the same way.
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if ( totalTimeView != null )
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(text);
	}
	
	private void setTitleText(String text) {
		// statusText is kept even when the view is missing; it is saved with the instance state
		// and compared with no_track elsewhere.
		statusText = text;
		
		if ( titleView == null )
			titleView = (TextView) findViewById(R.id.track_title);
		if ( titleView != null ) {
			titleView.setText(text);
		}
	}
		
	/**
	 * Hands the manager a playlist built with the same path, mode, order, repeat mode and owner as
	 * the fixed list, plus the resource ids of the four arrays and the file name, and asks it to
	 * save after expanding; the refresh animation starts at once.
	 */
	private void expandPlaylist() {
		// Construct an intent that will expand the playlist from the resources
		Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414912.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio414912_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Audio414912/playlist_849782_671315_414912";
		builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio414912_PlaylistManager.setLoadedPlaylist( builder.build() );

		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio414912_track_files);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio414912_track_titles);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio414912_track_descriptions);
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio414912_track_types);

		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414912_playlist.json");
		intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void startRefreshAnimation() {
		// If the refresh menu item does not exist yet, startProgressWhenReady asks
		// onCreateOptionsMenu to start the animation later; the flag is also saved across
		// recreation.
		boolean pending = false;
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		else
			pending = true;
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		// Also clears any deferred start.
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void refreshList() {
		if ( recyclerView == null )
			return;

    	// The first call creates the adapter, with this activity passed for its listener and
    	// menu-builder roles; later calls only swap in the current playlist.
    	if ( recyclerView.getAdapter() == null ) {
            // Specify an adapter
    		AudioListAdapter listAdapter = new AudioListAdapter(this, this, this,
    				this.playlist,
    				R.layout.audio_list_row_audio414912);
            recyclerView.setAdapter(listAdapter);
    	}
    	else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if ( listAdapter != null ) {
				listAdapter.setPlaylist(this.playlist);
			}
    	}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			// Scrolls back to the row savePreferences stored.
			int itemIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition( itemIndex );
		}

		if ( playlist != null && audioService != null ) {
			// A requested track plays only when the service is stopped, or paused on another list;
			// e.g. a service paused on this same list keeps its place and the request is dropped.
			if ( autoPlayTrack >= 0 ) {
				boolean match = playlist.isSamePlaylist( audioService.getPlaylist() );
				// An auto-play request starts only when the service is stopped, or paused on a
				// different list. In both cases the request is consumed.
				boolean activateNow = audioService.isStopped() ||
						(audioService.isPaused() && ! match);
				if ( activateNow )
					playTrackAt( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else {
				// Without a first-track request nothing more happens and autoPlayFirst is left
				// alone.
				if ( ! autoPlayFirst )
					return;

				boolean match = playlist.isSamePlaylist( audioService.getPlaylist() );
				boolean activateNow = audioService.isStopped() ||
						(audioService.isPaused() && ! match);
				if ( activateNow )
					playTrackAt( 0 );
			}

			autoPlayFirst = false;
		}
	}

	private void setPlaylistOrder(Playlist.PlaylistOrder order, String msg) {
		// The local list takes the order and is reshuffled for SHUFFLE.
		if ( playlist != null ) {
			playlist.order = order;

			if ( order == Playlist.PlaylistOrder.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		{
			Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
			if ( svcList != null ) {
				svcList.order = order;

				// The service's list is shuffled too, unless it has the same tracks as the local
				// list, so a service list that is the very object shuffled above is not shuffled
				// twice.
				if ( order == Playlist.PlaylistOrder.SHUFFLE ) {
					boolean shuffleAnyway = true;
					if ( playlist != null ) {
						shuffleAnyway = ! svcList.hasSameTracks( playlist );
					}

					if ( shuffleAnyway )
						svcList.shuffle();
				}
			}
		}

		updateShuffleIndicator( order );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back.
				edit.putString( "PLAYLIST_MODE", order.name() );
				edit.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
			showToast( msg );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code from requestWriteSettingsThenSet; if permission is now granted
		// the stored request continues through checkPermissionAndSet, otherwise it is dropped.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( pendingType != -1 && pendingIndex != -1 ) {
					checkPermissionAndSet(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// per-activity preferences savePreferences uses.
		SharedPreferences prefs = getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder order = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// Defaults to SEQUENTIAL; a stored name that is not a constant makes valueOf throw.
			// The fallbacks below run only when getPrefs returns null.
			order = Playlist.PlaylistOrder.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name() ) );
		}

		if ( order == null ) {
			if ( playlist != null )
				return playlist.order;

			AudioService svc = audioService;
			if ( svc != null )
				return svc.getPlaylistOrder();

			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return order;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// Same pattern as getShuffleMode, with OFF as default.
			mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}

		if ( mode == null ) {
			if ( playlist != null )
				return playlist.repeatMode;

			AudioService svc = audioService;
			if ( svc != null )
				return svc.getRepeatMode();

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private boolean isPlaylistActive() {
		AudioService svc = audioService;
		if ( svc == null || playlist == null )
			return false;

		// The panel and the routing of previous and next follow the service only when its list is
		// the same playlist, even as a different object.
		boolean match = playlist.isSamePlaylist( svc.getPlaylist() );
		return ( match );
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		AudioService svc = audioService;
		// The service takes the mode even when this activity has no playlist; the mode is then
		// shown, stored and announced.
		if ( svc != null )
			svc.setRepeatMode( mode );

		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString( "REPEAT_MODE", mode.name() );
				edit.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
			showToast( msg );
	}

	/**
	 * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String msg) {
		if ( msg != null && msg.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if ( toast != null ) {
				toast.setText( msg );
				toast.show();
			}
		}
	}

	/**
	 * Stops the blinking of the current time and shows it.
	 */
	private void stopBlinking() {
		BlinkTimer timer = blinkTimer;
		if ( timer != null && currentTimeView != null ) {
			timer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Formats the title with artist, album and year in parentheses, comma-separated and skipping
	 * empty parts; e.g. Song with artist A and album B gives Song (A, B), and album B alone gives
	 * Song (B). A link item appends its URL, an untitled item uses its URL alone, and the result
	 * is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if ( hasArtist || hasAlbum || hasYear ) {
					String titleAndDetails = title + " (";

					if ( hasArtist ) {
						titleAndDetails += artist;

						if ( hasAlbum ) {
							titleAndDetails += ", " + album;
						}

						if ( hasYear ) {
							titleAndDetails += ", " + year;
						}
					}
					else if ( hasAlbum ) {
						titleAndDetails += album;

						if ( hasYear ) {
							titleAndDetails += ", " + year;
						}
					}
					else if ( hasYear ) {
						titleAndDetails += year;
					}

					titleAndDetails += ")";
					title = titleAndDetails;
				}

				if ( item.isLink() ) {
					if ( title.length() > 0 )
						title += " ";
					title += item.url;
				}
				nowPlaying = title;
			}
			else {
				String uri = item.url;
				if ( uri != null && uri.length() > 0 )
					nowPlaying = item.url;
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields: the title falls back to
		// track_has_no_title, and each empty section hides its heading, divider and text.
		if ( id == 2 ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( titleTextView != null ) {
					String text;
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);
					titleTextView.setText(text);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeadingView != null )
						artistHeadingView.setVisibility(View.VISIBLE);
					if ( artistLineView != null )
						artistLineView.setVisibility(View.VISIBLE);
					if ( artistTextView != null ) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( artistHeadingView != null )
						artistHeadingView.setVisibility(View.GONE);
					if ( artistLineView != null )
						artistLineView.setVisibility(View.GONE);
					if ( artistTextView != null )
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeadingView != null )
						albumHeadingView.setVisibility(View.VISIBLE);
					if ( albumLineView != null )
						albumLineView.setVisibility(View.VISIBLE);
					if ( albumTextView != null ) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( albumHeadingView != null )
						albumHeadingView.setVisibility(View.GONE);
					if ( albumLineView != null )
						albumLineView.setVisibility(View.GONE);
					if ( albumTextView != null )
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeadingView != null )
						yearHeadingView.setVisibility(View.VISIBLE);
					if ( yearLineView != null )
						yearLineView.setVisibility(View.VISIBLE);
					if ( yearTextView != null ) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( yearHeadingView != null )
						yearHeadingView.setVisibility(View.GONE);
					if ( yearLineView != null )
						yearLineView.setVisibility(View.GONE);
					if ( yearTextView != null )
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeadingView != null )
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if ( shoutcastLineView != null )
						shoutcastLineView.setVisibility(View.VISIBLE);
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setText( trackInfoShoutcast );
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( shoutcastHeadingView != null )
						shoutcastHeadingView.setVisibility(View.GONE);
					if ( shoutcastLineView != null )
						shoutcastLineView.setVisibility(View.GONE);
					if ( shoutcastTextView != null )
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeadingView != null )
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if ( descriptionLineView != null )
						descriptionLineView.setVisibility(View.VISIBLE);
					if ( descriptionTextView != null ) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied after layout by posting to the scroll
						// view.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( sv != null )
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else {
					if ( descriptionHeadingView != null )
						descriptionHeadingView.setVisibility(View.GONE);
					if ( descriptionLineView != null )
						descriptionLineView.setVisibility(View.GONE);
					if ( descriptionTextView != null )
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if ( id == 3 ) {
			// Starts loading info for gettingTrackInfo. Live streams download stream metadata
			// unless their URL matches lastBadHtml, which shows the dialog at once; assets are
			// read through a file descriptor from the app's assets; other items load remotely.
			AudioItem audioItem = gettingTrackInfo;
			if ( audioItem != null ) {
				if ( audioItem.type.isLiveStream() ) {
					if ( isNewSource(audioItem.url) ) {
						gettingTrackInfo = audioItem;
						// Live streams are queried for their stream metadata
						TrackDownloadCallback callback = new TrackDownloadCallback(this, audioItem);
				        Downloader task = new Downloader(callback);
				        infoTask = task;
				        task.execute(new String[] { audioItem.url });
					}
					else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else {
					gettingTrackInfo = audioItem;
			        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
			        if ( audioItem.isAsset() ) {
				        AssetFetchTask task = new AssetFetchTask(callback);
				        infoTask = task;
						try {
					        String assetName = audioItem.url;
					        String folder = (playlist != null) ? playlist.folder : null;
					        // e.g. folder music and url a.mp3 give music/a.mp3; an empty or
					        // missing folder leaves a.mp3.
					        String assetPath = (folder == null || "".equals(folder) ? assetName : folder + "/" + assetName);
							AssetFileDescriptor assetFd = getAssets().openFd( assetPath );
					        task.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showDialog(2);
										}
									} );
							}
						}
			        }
			        else {
				        RemoteLoadTask task = new RemoteLoadTask(callback);
				        infoTask = task;
				        task.execute(new String[] { audioItem.url });
			        }
				}
			}
			else {
				// With no item to load, as after a cancelled fetch, the progress dialog is just
				// removed.
				if ( handler != null ) {
					handler.post( new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						} );
				}
			}
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored order; any order other than SEQUENTIAL
		// checks shuffle-on.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if ( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu();
			if ( subMenu != null ) {
				Playlist.PlaylistOrder order = getShuffleMode();

				// Set the corresponding menu item to checked
				int orderMenuItem = (order == Playlist.PlaylistOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem( orderMenuItem );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if ( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Any mode other than ONE_TRACK or ALL_TRACKS checks repeat-off.
				int resId = R.id.repeat_mode_off;

				switch ( mode ) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				menuItem = subMenu.findItem( resId );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Defaults for the panel tints until applyThemeColors replaces them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	private void applyThemeColors(int color) {
		// -1 derives the active color from the toolbar theme; without a theme the previous
		// activeColor stays. The inactive color then defaults to the active one, adjusted by the
		// theme when present.
		if ( color == -1 ) {
			// Use the text color of the toolbar theme, if there is one
			int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				color = ThemeUtils.getActiveColor( ThemeUtils.wrapTheme( this, toolbarTheme ) );
				activeColor = color;
			}
		}
		else
			activeColor = color;
			
		inactiveColor = activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.wrapTheme( this, toolbarTheme ), activeColor );
		}

		ImageView imageView;

		// Add color to the colored global utility buttons on the music controls panel
		imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null )
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null )
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if ( tv != null )
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if ( tv != null )
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_total);
		if ( tv != null )
			tv.setTextColor(activeColor);
	    
		imageView = (ImageView) findViewById(R.id.prev);
		if ( imageView != null )
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if ( imageView != null )
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator recolor them for the current mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null )
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor) {
		// -1 leaves the panel background unchanged; the text color goes to applyThemeColors, where
		// -1 means the theme color.
		if ( backColor != -1 ) {
			this.toolbarColor = backColor;

			LinearLayout musicControls =
					(LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null )
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return( false );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return( true );
	}

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isSupported(this, "material");
	}

	private static MaterialSupportChecker materialChecker = new MaterialSupportChecker();

	private static boolean firstLaunch = true;

}
