/*
 * Shows a list of audio tracks with a playback control bar and drives a separately running
 * AudioService: commands go out as start-service intents, and state comes back through local
 * broadcasts and the bound service object. onStart binds the audio and cache services and
 * registers the broadcast receivers, and onStop undoes all of it. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio414906_PlaylistManager, whose result broadcasts hand it back here to be merged with the
 * service's copy. Shuffle and repeat choices are stored in shared preferences and pushed to both
 * the local and the service playlist. Long-press menus on the rows start ringtone setting (after
 * permission steps), cache downloads and a track-info dialog.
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

import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.AdvanceReason;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistBuildMode;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistBuilder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.PlaylistOrder;
import com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the adapter's track-click and
 * context-menu callback, so list rows report taps and long-press menus back here with their row
 * index.
 */
public class Audio414906 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuBuilder {
    private static boolean debug = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" feature is
     * supported for this activity.
     */
    private static AndromoActivity.MaterialSupportChecker materialChecker = new AndromoActivity.MaterialSupportChecker();

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch color is not opaque white; it
     * becomes the control bar's background.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view could not be found. It is
     * saved under StatusText, and it is compared with R.string.no_track to decide whether a stop
     * or stopped-state text should blank the title.
     */
    private String statusText;


    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a repeated
     * onStart never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate; onStart and onStop use it without a null check, so it must exist before the
     * first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop. Its loop checks isCancelled between tracks, so a cancel
     * stops the pass at the next track.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its rows, and onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * Content of the track-info dialog (id 2). showTrackInfo writes them on the handler's thread,
     * onPrepareDialog reads them, and all are saved and restored across recreation. The scroll
     * offset is reset to 0 for each new track and captured from the dialog on save.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, set before the progress dialog (id 3) is shown.
     * onPrepareDialog(3) starts the fetch for it, and a non-null value restored in onCreate counts
     * as a dialog that was open.
     */
    AudioItem trackInfoItem;

    /**
     * Fetch currently running for trackInfoItem; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    InfoLoadTask trackInfoTask;

    /**
     * URL that differsFromLastBad compares against; a live stream whose URL equals it is shown
     * without a metadata fetch. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Gates both the ringtone context-menu entry and the handling of menu group 1.
     */
    private boolean canSetRingtone = true;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. In
     * that case the playlist comes from the manager, it is saved in onStop, and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Cleared in onCreate; if set, the first of onServiceConnected or refreshList to have both a
     * playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayFirst;

    /**
     * Set true when a configuration change retains the instance, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Assumed non-null after onCreate: several methods call getAdapter on it without checking.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action in the options menu. It is null before the menu exists and when refresh is
     * not offered; startRefreshAnimation records a pending request instead of animating while it
     * is null.
     */
    private MenuItem refreshItem;

    /**
     * True when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * replays the request once the item is found.
     */
    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is meant to be up; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist, so that index and state changes are shared.
     */
    private Playlist playlist;
    private AudioCacheCallback cacheCallback;

    /**
     * View references found lazily by findViewById and reused. onStop nulls seekBar and
     * trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app name resource; the share actions use it for their
     * fallback text.
     */
    int fallbackNameId = -1;

    /**
     * Group id 1, 2 or 3 of a sound request waiting on a permission dialog or the system settings
     * screen, together with the track index it targets. -1 in both means nothing is pending, and
     * every path that ends a request, granted or refused, resets both to -1.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestArg = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast, so a new message replaces the text of the same toast instead of creating
     * another one.
     */
    private Toast toast = null;

    /**
     * Tint colors for the control bar. Both start as the same translucent white and are recomputed
     * by applyColorTheme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindingPending is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false; onStop unbinds when either is true and
     * clears both.
     */
    private boolean serviceBound = false;

    private boolean bindingPending = false;

    /**
     * These flags decide which context-menu entries buildContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    private boolean showShareItem = true;

    /**
     * Visibility that the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity; showTrackInfo and onPrepareDialog post
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. Consumed
     * once by onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Filled from the binders on connect and null until then; audioService is nulled again in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Holds the return value of bindService, so it is true from the bind request on, not only
     * after the connection arrives.
     */
    private boolean cacheBound;

    /**
     * On connect it refreshes the control bar, resumes the pause blink, reconciles the activity's
     * playlist with the service's, and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's reference; the code below still checks it
            // for null before use.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // The UI refresh runs before the blink restart, because updatePlaybackUi stops
            // blinking when the service does not hold this playlist; for a paused playlist the
            // blink then starts afterwards.
            updatePlaybackUi();

            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A service without tracks adopts this playlist with auto-play off. If the service
            // already holds the same playlist, the activity switches to the service's instance so
            // both share the current index and state, and the adapter is pointed at it. A service
            // holding some other playlist is left alone here.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null)
                            || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }

                    // A specific track wins over autoPlayFirst, and both are cleared so this runs
                    // once. For example, launched with AutoPlayTrack 3, the connection calls
                    // playTrackAt(3) and resets autoPlayTrack to -1. playTrackAt hands this
                    // playlist to the service, even when the service was holding another one.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Icons are taken from the stored preferences, not from the service, so they match
            // what the menus show.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it records the bound cache service and prepares its cache records; on disconnect
     * it clears the bound flag and the cache callback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The service is given audio_cache.dat as its current file before
            // Audio414906_cache.dat is merged, and the two calls run in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio414906_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, giving a blinking
     * clock while paused. Ticks do nothing until the label has been found, and stopBlinking stops
     * the timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then schedules itself again
     * after 1000 ms through the seek bar for as long as the service reports playing, so the chain
     * ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // getPosition() returns -1 when no position is known. The bar is still
                    // set to that value, but the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist track's cache record with the files on disk
     * and with the service's playback. It returns whether any record changed, so onPostExecute
     * redraws the list only when needed. The activity field must be assigned before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio414906 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null)
                    && (activity.audioCacheService != null)) {
                // Both cache preferences are read once per pass, so a change made during the pass
                // takes effect on the next one.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlayingPlaylist means the service holds this playlist, not that audio is
                    // sounding. Without that, playingItem is AudioItem.empty(), which matches no
                    // track.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int nTracks = activity.playlist.size();
                    // The loop stops early when the task is cancelled, leaving the remaining
                    // tracks for a later pass.
                    for (int i = 0; (i < nTracks) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.url;
                            boolean isSamePlaying = item.isSameAs(playingItem);

                            // A record flagged as cached loses the flag when caching is off or its
                            // file is gone. A DOWNLOADED record without the flag becomes cached
                            // when caching is on and its file exists, and otherwise drops back to
                            // NONE.
                            if (activity.audioCacheService.isKnown(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState =
                                        cacheItem.state;

                                // With auto-download on, a queued track starts downloading unless
                                // it is not cacheable or is a live stream. A record still marked
                                // PLAYING or STREAMING for a track that is not the service's
                                // current item is set to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingPlaylist || !isSamePlaying)) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the record as it is here.
                            if (isPlayingPlaylist && isSamePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(fileName,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. continue skips records that need
                    // no change, so changed stays false for them; for example, a cached record
                    // whose file exists with caching on is skipped.
                    int nTracks = activity.playlist.size();
                    for (int i = 0; (i < nTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.url;

                            if (activity.audioCacheService.isKnown(fileName)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(fileName, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw even when records changed, since the activity may
            // already be stopping.
            if (!isCancelled()) {
                boolean changed = ((Boolean) result).booleanValue();
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public Audio414906() {
    }

    /**
     * Applies audio service broadcasts to the control bar, but only while the service holds this
     * activity's playlist, so playback of another playlist does not drive this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
                    intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                            0);

                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for a null or unknown name.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // A track is being prepared: show its title, show the pause button, stop
                        // any blink, and reset the bar and clock to zero.
                        case Preparing: {
                            if (audioService != null) {
                                String title =
                                        audioService.getNowPlayingText();
                                setTrackTitle(title);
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
                            // The seek bar field may have been nulled by onStop, so it is looked
                            // up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // The title is blanked unless it already shows the no-track text,
                            // which is left in place.
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            // A full refresh sets the bar's maximum, restarts the once-a-second
                            // progress updates and rebinds the seek listener.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            // Paused shows the play button and makes the clock blink until the
                            // next state change.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their play-state markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the bar's maximum, which
                        // updatePlaybackUi takes from getDuration; a missing extra counts as 0.
                        int progress = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION",
                                0);

                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String currentTrack =
                            intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track string. Non-empty text is blanked when the
                    // service is stopped and the title is not already the no-track string; for
                    // example, stopped with title "Song A" gives an empty title.
                    if ((currentTrack == null) || (currentTrack.length() == 0)) {
                        currentTrack = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState()
                                    == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null)
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    currentTrack = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(currentTrack);
                } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title slot; a broadcast without a message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's load, expand, save and error broadcasts to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // playlist the activity held until now: true when the service has no playlist or
                // the same one.
                boolean needsReload = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored shuffle and repeat choices override whatever modes the loaded
                // playlist carried.
                RepeatMode repeatMode = loadRepeatMode();
                PlaylistOrder shuffleMode = loadShuffleMode();

                Playlist currentPlaylist =
                        Audio414906_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // The service is reconciled before the list is rebuilt, so refreshList sees
                    // the service already holding the new playlist when it checks for auto-play.
                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist is written back at once with the stored modes applied.
                    savePlaylist();

                    // When the service held the old or no playlist, the new one is set on it and
                    // its retry count reset.
                    if (needsReload) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the playlist is rebuilt from the
                // resource arrays by expansion.
                expandPlaylist();
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a completed load, but without saving here, because
                // expandPlaylist asks the manager to save after expanding; the spinner is stopped
                // in every case.
                boolean needsReload = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = loadRepeatMode();
                PlaylistOrder shuffleMode = loadShuffleMode();

                Playlist currentPlaylist =
                        Audio414906_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (needsReload) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error needs handling here, because it is the only error that
                // leaves the refresh spinner running.
                String stateName =
                        intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or without a playlist to hand over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.validateState();
                // Playlist.validateState() is called before isEqualTo(). The comparison is made
                // against the current field, not newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding an unrelated playlist is left untouched, because the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // with indexOf and then by URL. For example, if the service's index is 4 but
                    // its current track sits at position 2 of the reloaded list, playIndex becomes
                    // 2.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if ((playIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playIndex = newPlaylist.indexOf(currentTrack);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes on the service's playback state, so savePlaybackState stores
                // the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // False without a cache service or for a null or empty path. The cache service maps the
        // stored path to a file location, which is then checked on disk.
        return (audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds the share text for a track, in the form "Title (album, artist, year)" with only the
     * non-empty parts. For example, title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". Link items get their URL appended after a space. An untitled item uses
     * its URL, or empty text, and the text is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text;

        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isLink()) {
                    text = ((text.length() > 0) ? text + " " : text) + item.url;
                }
            } else {
                text = item.url;
                if ((text == null) || (text.length() == 0)) {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then checks external storage write permission. If it is
     * granted, the service starts at once. If a rationale is due, a confirm dialog asks first, and
     * OK requests the permission. Otherwise the system is asked directly. In the last two cases
     * the request ends in onRequestPermissionsResult under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        boolean allowed = true;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // This local shadows the outer allowed; only OK requests the permission,
                        // and Cancel or any other button clears the pending request.
                        boolean allowed = true;
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                allowed = false;
                                break;
                        }

                        if (allowed) {
                            ActivityCompat.requestPermissions(Audio414906.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                // allowed is cleared on both prompt paths so the service is not started before the
                // user answers.
                allowed = false;
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                allowed = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        if (allowed) {
            // Codes 1, 2 and 3 are also the context-menu group ids and the permission request
            // codes, and they map to ringtone, notification sound and alarm sound.
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON playlist file, passing the age limit in
     * milliseconds. onCreate passes 0 when a track-info dialog was open and a day otherwise; the
     * outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.action.LOAD",
                null,
                this,
                Audio414906_PlaylistManager.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio414906_playlist.json");
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so the progress
     * dialog is removed and the info dialog shown from the handler's thread. The fields must be
     * filled before showDialog(2), since onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                public final void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    String shoutcastInfo = "";

                    // Stream metadata is used only when it is real. DownloadResult.empty() is a
                    // shared sentinel, compared by identity.
                    if ((metadata != null)
                            && (metadata != DownloadResult.empty())) {
                        // A non-empty stream song title is added after a blank line. For example,
                        // the item "Radio One" with song "Tune" gives "Radio One", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero metadata status reads as online and zero as offline. The
                        // listener counts and bitrate follow, one per line.
                        shoutcastInfo = getString((metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Each new track opens its description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastBad(item.url);
                }
            };

            handler.post(runnable);
        }
    }

    // The three steps showTrackInfo() takes inline, for the track-info listeners
    // Audio414906_TrackInfoCallback and Audio414906_TrackResetRunnable.
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoViews() {
        // onPrepareDialog(2) fills the dialog's views from the fields when it shows.
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive tint, and SHUFFLE keeps the current
     * icon with the active tint. Any other value sets the plain icon with the inactive tint and
     * returns early. The switch needs a non-null mode.
     */
    private void updateShuffleIcon(PlaylistOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on the local playlist and reshuffles it for SHUFFLE. The service's playlist
     * gets the same order, but it is reshuffled only when there is no local playlist or it does
     * not hold the same tracks. The choice is then stored under PLAYLIST_MODE, and a toast is
     * shown only for non-empty text, so menu calls that pass null stay silent.
     */
    private void setPlaylistMode(PlaylistOrder mode, String stateText) {
        if (playlist != null) {
            playlist.order = mode;

            if (mode == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if ((mode == PlaylistOrder.SHUFFLE)
                    && ((playlist == null)
                    || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if ((stateText != null) && (stateText.length() > 0)) {
            showToast(stateText);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint. Any other value gets
     * the plain icon and the inactive tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist and the icon, and stores
     * it under REPEAT_MODE so loadRepeatMode and the options menu reflect it.
     */
    private void setRepeatMode(RepeatMode mode, String stateText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((stateText != null) && (stateText.length() > 0)) {
            showToast(stateText);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id; the cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playing is requested and the service holds this
     * playlist; otherwise the play button is shown. Exactly one of the two is visible whenever
     * both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing;

        if (showPauseButton) {
            showPauseButton = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    private boolean differsFromLastBad(String url) {
        // False for a null URL. With lastBadHtml null, every non-null URL differs.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system's write-settings
     * screen for this package with request code 50, and onActivityResult resumes the request from
     * there. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" +
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the single shared toast gets the new text
        // and is shown.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void applyColorTheme(int color) {
        // Opaque white means no explicit color, so the active color comes from the toolbar theme;
        // if that theme attribute is missing, activeColor keeps its previous value. The inactive
        // color is then derived from the active one through the same theme, or equals it when
        // there is no theme. Play, pause, prev, next and both time labels get the active color,
        // and the shuffle and repeat indicators get the inactive one.
        if (color == 0xffffffff) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext =
                        ThemeUtils.wrapTheme(this, toolbarTheme);
                activeColor = ThemeUtils.getActiveColor(themedContext);
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names a
     * track, the track is not a live stream, and, for a ringtone only, that the device has a phone
     * radio. It then starts SetRingtoneService with the item, the playlist folder and the sound
     * type. type must be one of the three ringtone types, because getRingtoneTypeName throws for
     * any other value.
     */
    private void startSetRingtoneService(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A device reporting no phone type cannot take a ringtone; notification
                        // and alarm sounds are still allowed.
                        if (!canUseCellularNetwork()
                                && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast
                                    .makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast
                            .makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the local current index, then plays only if the adapter yields an item at that
     * position, so nothing plays before the adapter exists. recyclerView must be non-null here.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null)
                ? adapter.getItem(position)
                : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                // The play intent carries the track index. The same intent is used to bind when no
                // connection exists yet, and onServiceConnected then refreshes the UI.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropping the cached title view forces the next setTrackTitle to look it up
                // again.
                trackTitleView = null;

                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }

    }

    public final void onTrackClick(int position) {
        // Negative positions, which the adapter may pass for no row, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id carries the track index and its group id the action: 6 track info, 1
     * ringtone (only on devices with a phone radio), 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected dispatches on these groups. An invalid index leaves the menu empty.
     */
    public final void buildContextMenu(ContextMenu menu, int idx) {
        if (playlist != null) {
            if (playlist.isValidIndex(idx)) {
                AudioItem trackItem = playlist.getItem(idx);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6,
                            idx,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone) {
                    if (canUseCellularNetwork()) {
                        menu.add(1,
                                idx,
                                Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (canSetNotification) {
                    menu.add(2,
                            idx,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3,
                            idx,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4,
                            idx,
                            Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414906_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when the view cannot be found, so a later lookup or a
     * save still has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with the stored modes and owner class, and makes it the
     * manager's current playlist. The manager is then asked to expand it from the four track
     * resource arrays and to save the result to the JSON file. Its PLAYLIST_EXPANDED broadcast
     * later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio414906_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio414906/playlist_849782_671315_414906";
        builder.buildMode = PlaylistBuildMode.AUTOMATIC;
        builder.order = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist playlist = builder.build();

        Audio414906_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio414906_track_files);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio414906_track_titles);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio414906_track_descriptions);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio414906_track_types);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio414906_playlist.json");
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. Pending auto-play runs only when the service is stopped, or
     * paused on a different playlist; a service paused on this same playlist stays paused. Either
     * way the request is consumed.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio414906);
                recyclerView.setAdapter(adapter);
            } else {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }

            // getPreferences is this activity's private preference file, separate from the named
            // file used for shuffle and repeat.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean stayPaused = (audioService.isPaused()
                            && playlist.isSamePlaylist(audioService.getPlaylist()));

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !stayPaused)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean stayPaused = (audioService.isPaused()
                            && playlist.isSamePlaylist(audioService.getPlaylist()));

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !stayPaused)) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();

        RepeatMode val = null;

        if (prefs != null) {
            // A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw. The fallback chain below runs only when no preferences object is
            // returned.
            String prefVal = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            val = RepeatMode.valueOf(prefVal);
        }

        if (val == null) {
            if (playlist != null) {
                val = playlist.repeatMode;
            } else if (audioService != null) {
                val = audioService.getRepeatMode();
            } else {
                val = RepeatMode.OFF;
            }
        }

        return val;
    }

    private PlaylistOrder loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();

        PlaylistOrder val = null;

        if (prefs != null) {
            // A missing key reads as SEQUENTIAL. A stored name that is not a PlaylistOrder
            // constant makes valueOf throw, and the fallbacks apply only without preferences.
            String prefVal =
                    prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());
            val = PlaylistOrder.valueOf(prefVal);
        }

        if (val == null) {
            if (playlist != null) {
                val = playlist.order;
            } else if (audioService != null) {
                val = audioService.getPlaylistOrder();
            } else {
                val = PlaylistOrder.SEQUENTIAL;
            }
        }

        return val;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, and with a playlist
     * also its player state and current index. It needs a non-null playerState on the playlist.
     * Does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * True only while bound and while the service's playlist is the same playlist as the local
     * one, whatever the playback state.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean allowed = true;

        // Below API 23 there is no write-settings permission, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    private boolean canUseCellularNetwork() {
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view as a spinner; when the menu does not exist yet, the
     * request is remembered in progressPending instead.
     */
    private void startRefreshAnimation() {
        boolean pending = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Re-finds the seek bar each time. When the service holds this playlist, it enables the bar,
     * sets max and position from the service, shows the title only if none is set yet, shows both
     * times, restarts progress updates while playing, and attaches a seek listener. Otherwise it
     * resets everything to zero and the no-track text and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    String currentPositionText;
                    // A position of -1 means none is known, so the bar and clock show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }
                    setCurrentTimeText(currentPositionText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText = ((totalTime != -1)
                            ? TimeFormat.format(totalTime)
                            : "0:00");
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // programmatic setProgress calls are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the save request is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio414906_PlaylistManager.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio414906_playlist.json");
        Audio414906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The timer is stopped only once the label is known, and the label is forced visible so a
        // blink never leaves it hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Depends on the shared checker answering for the "material" feature.
        return materialChecker.isSupported(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If writing is now allowed and a request is still
        // pending, the request resumes through setSoundWithPermission, which may then ask for
        // storage permission; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop only send the service action. Prev and next go to the service when
     * it holds this playlist, and otherwise just move the local selection and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, from
     * ONE_TRACK a tap selects ALL_TRACKS.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                PlaylistOrder mode = loadShuffleMode();
                if (mode == PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index, and -1 goes straight to the superclass. Groups 1 to 3
     * set sounds after a settings check, 14 and 15 play, 16 and 17 pause or stop only when that
     * row is the service's current track, and 18 rewinds. 6 opens track info, 11 downloads then
     * plays, 12 downloads, 13 cancels, 19 deletes and 4 shares. Unknown groups fall through to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            boolean handled = true;
            int group = item.getGroupId();
            switch (group) {
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }

                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2,
                                    id);
                        }
                    }
                    break;
                }

                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrackAt(id);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent intent =
                                        new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent intent =
                                        new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Rewind seeks the service to 0 only for its current track, but always zeroes the
                // stored cache progress for the row's URL when the cache service is bound.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updateUI = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id)) {
                                updateUI = true;

                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }

                            if (audioCacheService != null) {
                                String filePath =
                                        playlist.getUrl(id);
                                audioCacheService.setProgress(filePath, 0);
                                updateUI = true;
                            }

                            if (updateUI) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            // Stores the item and shows the progress dialog; onPrepareDialog(3)
                            // then starts the fetch for it.
                            trackInfoItem = trackItem;

                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if ((trackItem != null)
                                && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the play intent and the playlist-load intent are kept apart.
                            int requestCode =
                                    RequestCodes.next();

                            Playlist currentList = playlist;
                            String titleValue = trackItem.title;

                            Intent playItem = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playItem.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", id);
                            playItem.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                                    0);
                            if (currentList != null) {
                                playItem.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            playItem.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio414906_PlaylistManager.getPackagePrefix());
                            if ((titleValue != null) && !titleValue.isEmpty()) {
                                playItem.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE",
                                        titleValue);
                            }

                            // The play request carries a PendingIntent that can reload this
                            // playlist file, along with the playlist id and the manager's prefix.
                            Intent playlistLoadIntent = Audio414906_PlaylistManager.createLoadIntent(this, "Audio414906_playlist.json");
                            playItem.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            playlistLoadIntent,
                                            0));

                            PendingIntent playIntent =
                                    PendingIntent.getService(this, requestCode, playItem, 0);

                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URL, auto-play on, and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.url,
                                            false,
                                            true,
                                            playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
                                            trackItem.url);
                                    downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if ((trackItem != null)
                                && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.url);
                            } else {
                                // Without a bound cache service, the download is requested through
                                // an intent with auto-play off.
                                Intent downloadIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
                                        trackItem.url);
                                downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.url);
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.url);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                deleteIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
                                        trackItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                case 4: {
                    if (canShare) {
                        int errorMessageId = 0;

                        String itemDescription = "";

                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                itemDescription = describeItem(trackItem);
                                // Falls back to "listening to" plus the app name when the
                                // description is empty.
                                if (itemDescription.length() == 0) {
                                    itemDescription =
                                            getString(R.string.listening_to,
                                                    AppNameProvider.getName(this,
                                                            fallbackNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        itemDescription);
                            } else {
                                errorMessageId =
                                        R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default: {
                    handled = false;
                    break;
                }
            }

            return (handled ? true : super.onContextItemSelected(item));
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub, hooks up the buttons and list, restores saved state, reads the
     * AutoPlayTrack extra, then picks the playlist source. When the manager is not busy, an
     * expandable playlist is loaded from its file, and any other playlist is built from the
     * resource arrays and shown immediately. When the manager is busy, only the flags are set and
     * its broadcast delivers the playlist later.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio414906_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = AppNameProvider.getAppNameResId(this);
        }

        boolean showingTrackInfoDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the state was saved counts as an open dialog for
            // the load below.
            showingTrackInfoDialog = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio414906_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio414906_track_types,
                    R.array.Audio414906_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A load after recreation with an info dialog open passes 0 as the age limit; a
                // normal start passes one day.
                boolean useCachedFile = showingTrackInfo || showingTrackInfoDialog;
                long maxAge = (useCachedFile
                        ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylistFile(maxAge);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Audio414906/playlist_849782_671315_414906";
                PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Audio414906_track_files,
                                R.array.Audio414906_track_titles,
                                R.array.Audio414906_track_descriptions,
                                R.array.Audio414906_track_types);
                resourceBuilder.buildMode = PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.order = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414906_track_types,
                        R.array.Audio414906_track_files);
                refreshNeeded = playlistExpandable;
            }

            boolean isExpanding = Audio414906_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Opaque white asks applyColorTheme to take the active color from the toolbar theme.
        applyColorTheme(0xffffffff);
    }

    /**
     * Id 2 is the track-info dialog, inflated once and filled by onPrepareDialog. Id 3 is an
     * indeterminate progress dialog shown while info loads; cancelling it cancels the fetch,
     * clears the fetch state and removes the dialog so it is rebuilt next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positiveClickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Pins the share item as an icon or removes it. It keeps the refresh item only when a refresh
     * is needed and replays a spinner requested before the menu existed; otherwise it drops the
     * item and clears refreshItem.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and the blink timer before the activity goes away, and drops the
     * service reference.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share uses the service's now-playing text, adding the URL for link items, while it has a
     * track; otherwise it describes the local current item. Both fall back to the app name.
     * Refresh saves the scroll row and re-expands the playlist. The shuffle entries return
     * unhandled so the superclass also sees them, and the repeat entries apply only with a
     * playlist.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null)
                            && (track.length() > 0)
                            && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                track);
                    }

                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameProvider.getName(this, fallbackNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll row and playlist state each time the screen leaves the foreground, and
     * clears the configuration-change flag.
     */
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info dialog from the track-info fields. The title falls back to the
            // no-title string, and each other row with its heading and divider is hidden when its
            // text is empty.
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView trackTitleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleTextView != null) {
                        trackTitleTextView.setText(((trackInfoTitle != null)
                                        && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)));
                    }

                    TextView infoTextView;
                    View headingView = null;
                    View infoView = null;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    infoView = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    infoView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    infoView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    infoView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling before that could have nothing to scroll to.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the info fetch for trackInfoItem. A live stream is fetched by Downloader
            // unless its URL equals lastBadHtml, in which case it is shown with empty metadata. An
            // asset is read through a file descriptor under the playlist folder, and anything else
            // is loaded from its URL. Each listener ends in showTrackInfo.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        String streamUrl = item.url;
                        boolean fetchItem = differsFromLastBad(streamUrl);
                        if (fetchItem) {
                            trackInfoItem = item;
                            InfoLoadTask.InfoLoadListener listener =
                                    new InfoLoadTask.InfoLoadListener() {
                                        public final void onInfoLoaded(String html) {
                                            showTrackInfo(item, new DownloadResult(html));
                                        }
                                    };
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{streamUrl});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        InfoLoadTask.InfoLoadListener listener =
                                new InfoLoadTask.InfoLoadListener() {
                                    public final void onInfoLoaded(String html) {
                                        showTrackInfo(item, new DownloadResult(html));
                                    }
                                };
                        if (item.isAsset()) {
                            AssetFetchTask assetTask =
                                    new AssetFetchTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.url;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set; for
                                // example, folder "songs" and URL "a.mp3" open "songs/a.mp3".
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still completes by
                                // posting an empty result.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     public final void run() {
                                                         showTrackInfo(item,
                                                                 DownloadResult.empty());
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            RemoteLoadTask remoteTask =
                                    new RemoteLoadTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; unknown repeat values check "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistOrder shuffleMode = loadShuffleMode();
                int itemId =
                        (shuffleMode == PlaylistOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the track index saved when the request was made. Any of the three codes starts the
     * sound service only on a grant. The pending request is cleared in every case, including codes
     * passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        boolean allowed;

        switch (requestCode) {
            case 1: {
                allowed = ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (allowed) {
                    startSetRingtoneService(pendingRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                allowed = ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (allowed) {
                    startSetRingtoneService(pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                allowed = ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (allowed) {
                    startSetRingtoneService(pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED re-expands from resources, and
     * SAVED reloads the file with a one-day age limit; any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio414906_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The info dialog's scroll offset is captured only
     * while it is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is already pending,
     * binds the cache service, and registers the three receivers. The final UI refresh shows the
     * reset state until the connection arrives.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414906.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the receivers, drops cached views and stops the spinner,
     * which leaves onStart able to redo each step.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio414906_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Opaque white means no swatch color, so the control bar background is changed only for a real
     * color; the primary color then retints the controls.
     */
    protected void onToolbarSwatchReady(int barColor, int primaryColor) {
        if (barColor != 0xffffffff) {
            toolbarColor = barColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(primaryColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
