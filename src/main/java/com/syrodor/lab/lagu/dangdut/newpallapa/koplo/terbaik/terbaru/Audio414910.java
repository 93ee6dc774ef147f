/*
 * Shows one playlist of audio tracks as a scrolling list with a player bar, and drives playback
 * through a bound AudioService and download or cache state through a bound AudioCacheService. The
 * playlist is built at once from resource arrays, or loaded and expanded by
 * Audio414910_PlaylistManager, which hands it over through a static shared slot and announces the
 * result by local broadcast. PlaylistManagerReceiver adopts that playlist, aligns it with whatever
 * the service is playing and redraws the list. AudioServiceReceiver turns playback broadcasts into
 * seek bar, time, title and play/pause updates, and makes the current time blink while paused. Row
 * context menus set a track as ringtone, notification or alarm after a write-settings and storage
 * permission round trip, share it, show a track-info dialog, or manage its download. onStart binds
 * the services and registers receivers, and onStop saves the playlist, unbinds and unregisters, so
 * those steps pair up once per visible period.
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
 * Implements the player bar click listener, the adapter's row click callback and the adapter's
 * context menu builder, so the list rows and the bar both route back into this activity. Most
 * fields below are either view caches looked up lazily, or state that onSaveInstanceState writes
 * and onCreate reads back under matching keys.
 */
public class Audio414910 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuBuilder {

    /**
     * Static, so every instance shares one checker; only isParentReachable reads it.
     */
    private static AndromoActivity.MaterialSupportChecker materialChecker = new AndromoActivity.MaterialSupportChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and painted onto the player bar
     * background there.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every use
     * checks it for null, since the activity runs before the connection arrives.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStop unbinds
     * only a bind that was accepted.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; its owner field must point at this activity before it runs.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog content, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved on recreation and reset to 0 whenever
     * fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is set before
     * showDialog(3), cleared when the fetch finishes or is cancelled, and saved as a parcelable so
     * a rotation restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling it on destroy or when the progress dialog is cancelled
     * stops a result from arriving later.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch failed with error -3 or -1; isNewHtml returns
     * false for it so the same fetch is not repeated. volatile makes a write from the listener
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need expansion by the playlist manager; this decides saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both playlist and service are available; each consumer
     * clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item used as a progress indicator; null before the menu exists or when
     * refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is found.
     */
    private boolean progressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is showing; its OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Looked up once in onCreate and used for the app name in share text when no track text
     * exists.
     */
    int appNameResId = -1;
    private Playlist playlist;
    private AudioCacheCallback cacheCallback;
    /**
     * Ringtone request kept across the settings screen and permission prompts; 1 is ringtone, 2
     * notification, 3 alarm, and -1 means none. The next field holds the row index and follows the
     * same -1 rule.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the text of one already showing instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Default tints are white with alpha 0xDF; applyThemeColor replaces both from the toolbar
     * theme.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStop clears both, so the next onStart binds exactly once.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag controls whether its context menu entry is offered and whether the matching
     * handler acts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareAsAction = true;
    private static boolean initialized = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; listeners post dialog and text work through
     * it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to auto-play from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever
     * of onServiceConnected or refreshList first has both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service, the local playlist and the service's playlist all exist and the
     * last two share an id. Broadcast handling, seeking and prev/next use it to tell whether the
     * service is playing this list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds, whether the bind came from onStart
        // or from playTrackAt.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result can be null, which the
            // later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Views are refreshed before the playlist is handed over, so the bar first shows the
            // service's existing state.
            updatePlayerViews();
            // A service already paused on this playlist gets the blinking time display at once,
            // the same as a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no tracks takes this playlist with auto-play off; a service playing
            // another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds the same list, its instance replaces the local one so
                    // current index and player state are shared, and the adapter is pointed at
                    // that instance.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // Pending auto-play is consumed here and both flags are cleared, so refreshList
                // cannot start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from stored preferences, not from the service playlist, so they match the
            // menus.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left set; onStop still unbinds because it checks either flag.
            serviceBound = false;
        }
    };

    /**
     * Receives broadcasts and does nothing with any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service is pointed at the shared cache file and then given this
        // activity's own cache file to merge.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio414910_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The callback belongs to the bound service, so it is dropped together with the
            // connection.
            cacheCallback = null;
        }
    };

    /**
     * Returns true when there is no TelephonyManager or the device reports any phone type but
     * NONE, so only a device reporting PHONE_TYPE_NONE counts as non-phone. A false result hides
     * the ringtone menu entry and refuses ringtone requests in setAsRingtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or, before the menu exists,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /**
     * Collapses the indicator and also drops any deferred request, so a later menu creation does
     * not reopen it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the indicator started at
     * the end of this method.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        final Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.EXPAND",
                null, context, Audio414910_PlaylistManager.class);

        // The builder carries only the id path and modes; the manager expands the tracks from the
        // array ids put on the intent below.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio414910/playlist_849782_671315_414910";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The id is the path above. isSamePlaylist comparisons elsewhere rely on every
        // build of this list using that same id.
        final Playlist copy = builder.build();
        // The shell must be in the shared slot before startService, since the manager reads it
        // from there rather than from the intent.
        Audio414910_PlaylistManager.setSharedPlaylist(copy);

        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414910_track_files);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414910_track_titles);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414910_track_descriptions);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414910_track_types);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414910_playlist.json");
        // Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON if it is younger than maxAgeMillis. A
     * PLAYLIST_LOADED reply installs it, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.LOAD",
                null, this, Audio414910_PlaylistManager.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414910_playlist.json");
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist, which may be null, in the shared slot and asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.SAVE",
                null, this, Audio414910_PlaylistManager.class);
        intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", "Audio414910_playlist.json");
        Audio414910_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Brings the given playlist in line with the one the service is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // With no service playlist there is nothing to align, so newPlaylist is handed over
            // with its own index and state.
            if (current != null) {
                Playlist.validateState();
                // If the service's list equals the activity's current one, index alignment is
                // skipped and only the player state is copied.
                if (!current.isEqualTo(this.playlist)) {
                    // A different id means the service is playing another list; it is left
                    // untouched and newPlaylist is not installed.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist, first by item and then by URL: a service playing URL X at row 4
                    // of the old list, where the new list holds X at row 6, gives index 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so list rows can show the right status after the
                // swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row as current and asks the service to play it. The playlist index changes even
     * when the adapter has no item, and without a bound service nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null) {
            return;
        }

        // The service is given this playlist with retries reset and auto-play off, then told which
        // row to play through the play action's TRACK_INDEX extra.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", position);

            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // If not yet bound, the play intent is also used to bind, so onServiceConnected
            // refreshes the views; otherwise they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    /**
     * Cancels any info fetch and clears its item so no dialog work follows destruction, then stops
     * the blink timer and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player bar and list, restores saved state, then either builds the playlist at
     * once or starts a manager load. Restoring must happen before the load, since its maximum age
     * depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio414910_activity_title);

        // The player bar comes from a ViewStub. NO_ID lets the inflated root keep the id from its
        // own layout, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other bar buttons only get this activity as click listener.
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

        // The linear layout manager is kept in a field since savePosition and refreshList read and
        // set its scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId stays fixed once set. It is only looked up if still -1.
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean trackInfoActive = false;
        // Keys match onSaveInstanceState. trackInfoActive becomes true if the info dialog was
        // showing or a fetch was under way, and the fetch restarts through the restored
        // pendingTrackItem.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown immediately, before the service connects.
                setTrackTitleText(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, as after a rotation, no new request is
        // made; its broadcast will deliver the playlist.
        final boolean pmChanging = Audio414910_PlaylistManager.isLoadingOrExpanding(this);
        if (!pmChanging) {
            // Expandability depends only on the type and file arrays, so it is recomputed here on
            // every fresh start of loading.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio414910_track_types,
                    R.array.Audio414910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 24 h, so a saved playlist younger than a
                // day is reused. While track info is showing or being fetched, 0 is passed as the
                // maximum age instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the stored modes and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio414910/playlist_849782_671315_414910";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio414910_track_files,
                        R.array.Audio414910_track_titles,
                        R.array.Audio414910_track_descriptions,
                        R.array.Audio414910_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a first launch during manager work the flags are computed here; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414910_track_types,
                        R.array.Audio414910_track_files);
            }
            // Shows the progress indicator again if an expansion started before recreation is
            // still running.
            if (Audio414910_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAd);

        // The display rotation is recorded on creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor resolve the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAd);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, and refreshes
     * the player views. Each step is guarded by its flag or null field, which onStop resets, so
     * the pairs match once per start and stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
        // installs the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value is kept so that a refused bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, now-playing text, position, track change and
        // error broadcasts, all through LocalBroadcastManager, so only in-process senders reach
        // it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error results of the playlist manager arrive here.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the empty "no track" state.
        updatePlayerViews();
    }

    /**
     * swatchColor -1 means no swatch, so only the tint is updated. contrastColor is passed on, and
     * -1 there makes applyThemeColor resolve the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int contrastColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the expandable playlist back unless the manager is already saving or expanding,
     * cancels cache sync, unbinds both services and unregisters all receivers. Cached views are
     * dropped, so later updates look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio414910_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a bind is still pending also withdraws that pending connection, so
        // either flag is enough.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // seekBar is looked up again by updatePlayerViews and trackTitleView by setTrackTitleText.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For an expandable playlist, the manager's saved status picks the next step: EXPANDED expands
     * again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio414910_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position and playlist state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }


    /**
     * Writes every key onCreate reads. The description scroll offset is captured only while the
     * info dialog and its view exist; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio414910_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity counts as reachable only when the checker supports the "material" key
     * for this context.
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return, if writing is now allowed and a request is pending, it continues to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each case sets handled only when it acts. Shuffle items leave it false, so super also sees
     * them and its result decides the return value; repeat items reach super only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expansion replaces the playlist and refreshList
            // restores it.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text is built from the most specific source available. With a loaded service
            // track it uses the now-playing text, unless that is the no_track string, plus the URL
            // for link items. Without one it describes the playlist's current item, and as a last
            // resort it names the app.
            case R.id.share:
                String trackDescription = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isLink()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(this.playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = this.getString(R.string.listening_to, AppNameProvider.getName(this, this.appNameResId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;

            // The stop action is sent even when the service is playing another playlist.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pins share to the toolbar or removes it, and keeps the refresh item only when needed. A
     * progress request made before the menu existed is replayed here, once refreshMenuItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each stored mode, so the menus reflect preferences,
     * not the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.PlaylistOrder mode = getShuffleMode();
                item = subMenu.findItem((mode == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row, which onContextItemSelected reads back. An invalid row gives an
     * empty menu, and the info entry needs a non-null item.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that isPhoneDevice accepts.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Groups 1 to 4 and 6 match
     * the entries built above, and groups 11 to 19 manage playback and download of the row. Any
     * group that breaks out of the switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Storing the item before showDialog(3) matters, because onPrepareDialog for that id reads
        // pendingTrackItem to start the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem playlistItem = this.playlist.getItem(position);
                if (playlistItem != null) {
                    playlistItem.type.isLiveStream();
                    pendingTrackItem = playlistItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Ringtone, notification and alarm first need the write-settings grant, then the
            // storage permission; each step stores the type and row so it can resume.
            case 1:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        requestRingtonePermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        requestRingtonePermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        requestRingtonePermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = this.getString(R.string.listening_to, AppNameProvider.getName(this, this.appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play. A play PendingIntent is built with the row, playlist id,
            // manager prefix, optional title and a nested PendingIntent that reloads the saved
            // playlist, then handed to the cache service with the download. Fresh request codes
            // keep these PendingIntents from matching older ones, since extras alone do not make
            // PendingIntents distinct.
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio414910_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio414910_PlaylistManager.createLoadIntent(this, "Audio414910_playlist.json");
                        playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download without playing, only for cacheable items that are not live streams.
            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the event is still reported as
            // handled.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when this row is the current track of the playlist the service is
            // playing; the next case does the same with stop.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets playback progress to zero. The current track of the service's same playlist
            // is also sought to 0, and any other row only has its stored progress cleared. The
            // list is redrawn when something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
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
     * From Android M the system grants WRITE_SETTINGS separately; earlier versions need no grant,
     * so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; back or
     * outside touches go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then either asks for storage permission or acts at once. The request
     * type doubles as the permission request code, so onRequestPermissionsResult cases 1 to 3 map
     * back to ringtone, notification and alarm.
     */
    private void requestRingtonePermission(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains first; declining or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio414910.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio414910.this.pendingRequestType);
                                break;
                            default:
                                Audio414910.this.pendingRequestType = -1;
                                Audio414910.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio414910.this.pendingRequestType = -1;
                        Audio414910.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // With storage permission already granted the ringtone is set now and the pending
            // request cleared.
            switch (requestType) {
                case 1:
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and, after confirmation, opens the system write-settings page for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio414910.this.pendingRequestType = -1;
                        Audio414910.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio414910.this.pendingRequestType = -1;
                Audio414910.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission. An empty result array, as when the prompt
     * is interrupted, counts as denied. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Handles the player bar buttons. Views without a listed id are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and plays its current row, or row 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list it moves the track; otherwise only the local
            // playlist cursor moves and the list is redrawn, with no playback. The next button
            // follows the same split.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder mode = getShuffleMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call, and without one nothing else is updated. Controls are live only
     * when the service plays this playlist; otherwise everything shows the empty state.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (this.audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar range is the track duration, the same unit as the position used for
                // progress.
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached yet, no text was set, or the title still reads no_track.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionString = "0:00";
                // A position of -1 means unknown, so the bar shows 0 and the time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionString = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(positionString);

                int duration = audioService.getDuration();
                String durationString = "0:00";
                if (duration != -1) {
                    durationString = TimeFormat.format(duration);
                }
                setTotalTimeText(durationString);
                // While playing, progressRunnable starts polling once a second.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time text follows the drag whenever the service exists.
                    if (!fromUser || Audio414910.this.audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        Audio414910.this.audioService.seekTo(progress);
                    }
                    Audio414910.this.setCurrentTimeText(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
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
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so rows drop any playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the stored mode, with OFF when none is stored. An unknown stored name makes valueOf
     * throw. The playlist, service and OFF fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK uses the repeat-one icon; the other modes use the plain repeat icon. Any active
     * mode gets the active tint, and OFF the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int tint = 0;
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        switch (mode) {
            case ALL_TRACKS:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = activeTint;
                break;
            case ONE_TRACK:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeTint;
                break;
            case OFF:
            default:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;
        }
        view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same lookup as getRepeatMode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(s);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.order;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL sets the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        int tint = 0;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveTint;
                break;
            case SHUFFLE:
                tint = activeTint;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Polls the service position once a second while it plays. It stops rescheduling when the
     * service stops playing or the seek bar was dropped, and a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (Audio414910.this.audioService == null) {
                return;
            }
            if (Audio414910.this.seekBar != null) {
                int seekPosition = Audio414910.this.audioService.getPosition();
                if (seekPosition != -1) {
                    Audio414910.this.seekBar.setProgress(seekPosition);
                    Audio414910.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    Audio414910.this.seekBar.setProgress(seekPosition);
                    Audio414910.this.setCurrentTimeText("0:00");
                }

                if (Audio414910.this.audioService.isPlaying()) {
                    Audio414910.this.seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current time and then flips the flag, so the time blinks while
     * playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Stops the blink and leaves the time visible; it does nothing until the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even without a view, so saved state and the no_track comparisons still
     * see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages; any other type throws.
     */
    private String getTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resourceId);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * savePosition stored. When both playlist and service exist, pending auto-play is consumed,
     * even when it cannot start.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio414910);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences gives this activity's own file, separate from getPrefs where the modes
        // live.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Operator precedence makes this isStopped() || (isPaused() && the service holds a
            // different playlist). A paused service on this same playlist therefore counts as not
            // playing and blocks auto-play.
            final boolean canAutoPlay = (audioService.isStopped() ||
                    audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (no position) stored as 0, and the playlist's
     * player state and current row. Nothing is written without a layout manager.
     */
    private void savePosition() {
        int index = -1;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Applies the order to the local playlist and the service playlist and stores it. Shuffle
     * reorders the local list, and the service list too when there is no local list or the two do
     * not hold the same tracks.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it under
     * "REPEAT_MODE", and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Joins whatever artist, album and year exist inside parentheses after the title. Title "A",
     * artist "B", no album and year "1999" give "A (B, 1999)". Link items add a space and the URL.
     * With no title the URL alone is used, and the result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String descriptionString = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    s += " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveAlbum) {
                        s += album;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.isLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
                descriptionString = s;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    descriptionString = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, descriptionString);
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, not a live stream,
     * and no ringtone on a non-phone device. Each failure shows its own toast. The item, folder
     * and type then go to SetRingtoneService.
     */
    private void setAsRingtone(int position, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Managed dialogs run this every time they are shown. Id 2 fills the info view from the
     * trackInfo fields, and id 3 starts a fresh info fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each section's heading, rule and text are shown only when its string is non-empty;
            // the title alone falls back to a placeholder.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting the scroll runs it after the pending layout, and it happens only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final Runnable scroller = new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio414910.this.trackInfoScrollY);
                                }
                            };
                            scrollView.post(scroller);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams get server metadata from Downloader, unless this URL was the last
                // to fail, in which case the dialog opens at once with an empty result.
                final boolean streaming = item.type.isLiveStream();
                if (streaming) {
                    if (isNewHtml(item.url)) {
                        this.pendingTrackItem = item;
                        final Downloader.Listener shoutcastListener = new Downloader.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int error) {
                                // Errors -3 and -1 mark the URL as failed; this listener leaves
                                // pendingTrackItem and the progress dialog as they are.
                                if (error == -3 || error == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final Downloader downloader = new Downloader(shoutcastListener);
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // State is cleared at once, and the UI work is posted to the main
                            // thread.
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = (info != null ? info.artist : "");
                                        trackInfoAlbum = (info != null ? info.album : "");
                                        trackInfoYear = (info != null ? info.year : "");
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the APK, with the playlist folder as prefix when
                    // it is non-empty: folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        final AssetFetchTask assetTask = new AssetFetchTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetFilePath = item.url;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String path = assetFilePath;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + assetFilePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                Runnable runner = new Runnable() {
                                    public final void run() {
                                        Audio414910.this.removeDialog(3);
                                        Audio414910.this.showToast(Audio414910.this.getString(R.string.unable_to_get_track_info));
                                    }
                                };
                                this.handler.post(runner);
                            }
                        }
                    } else {
                        // Any other track has its info loaded from its URL.
                        final RemoteLoadTask remoteTask = new RemoteLoadTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                Runnable runner = new Runnable() {
                    public final void run() {
                        Audio414910.this.removeDialog(3);
                        Audio414910.this.showToast(Audio414910.this.getString(R.string.unable_to_get_track_info));
                    }
                };
                this.handler.post(runner);
            }
        }
    }

    /**
     * Id 3 is the indeterminate "getting info" dialog; cancelling it cancels the fetch. Id 2 is
     * the info dialog, whose view is kept for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {

                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio414910.this.trackInfoTask != null) {
                            Audio414910.this.trackInfoTask.cancel(true);
                            Audio414910.this.trackInfoTask = null;
                            Audio414910.this.pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // creates it again and onPrepareDialog starts a new fetch.
                            Audio414910.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDlg;
            }
            break;
            case 2: {

                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                Audio414910.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio414910.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * False for null and for the last URL whose metadata fetch failed; true for any other URL.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache service's records with the playlist and the files on disk in the
     * background. It reports whether anything changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio414910 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean offlineEnabled = CachePrefs.isCacheEnabled();
                final boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                // With the service bound, playing states are reconciled too; the else branch below
                // only checks files.
                if (owner.audioService != null) {
                    final boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item.
                    final AudioItem currentItem = (isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    final int n = owner.playlist.size();
                    for (int index = 0; index < n; index++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isKnown(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // A cached entry stays cached only if offline caching is enabled and
                            // its file exists; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                boolean valid = false;
                                if (offlineEnabled && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    final File downloadedFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    valid = downloadedFile.exists();
                                }
                                if (!valid) {
                                    owner.audioCacheService.setCached(url, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = false;
                                if (offlineEnabled && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    final File downloadedFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    valid = downloadedFile.exists();
                                }
                                if (valid) {
                                    owner.audioCacheService.setCached(url, true);
                                } else {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued entries restart their download when auto-download is enabled;
                            // PLAYING or STREAMING entries that are not the service's current
                            // track are set to STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylist || !isCurrent)) {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise.
                        if (isPlaylist && isCurrent) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                state = (owner.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.audioCacheService.setItemState(url, state);
                            modified = true;
                        }
                    }
                } else {
                    final int n = owner.playlist.size();
                    for (int index = 0; index < n; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        if (owner.audioCacheService.isKnown(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean valid = false;
                                if (offlineEnabled && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    final File downloadedFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    valid = downloadedFile.exists();
                                }
                                if (!valid) {
                                    owner.audioCacheService.setCached(url, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = false;
                                if (offlineEnabled && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    final File downloadedFile = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                    valid = downloadedFile.exists();
                                }
                                if (valid) {
                                    owner.audioCacheService.setCached(url, true);
                                } else {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            final boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 resolves the active tint from the toolbar theme, and leaves it unchanged if no such theme
     * is set. The inactive tint is derived from the active one when the theme exists and equals it
     * otherwise. Transport controls and texts get the active tint, shuffle and repeat the inactive
     * one, until their update methods retint them by mode.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, attr));
                this.activeTint = themeColor;
            }
        } else {
            this.activeTint = themeColor;
        }

        this.inactiveTint = this.activeTint;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeTint);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    /**
     * Null or empty messages are skipped; the one Toast is reused so its text is replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Clears the fetch state at once and builds the info dialog on the main thread. A non-empty
     * result adds the stream's song title after two line separators and a block of server status,
     * listener counts and bitrate lines. Artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (this.handler != null) {

            final Runnable runner = new Runnable() {
                public final void run() {

                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The empty result is compared by identity, so only that shared instance
                    // counts as empty.
                    if (result != null && result != DownloadResult.empty()) {
                        String n = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                item.title + n + n + result.getSongTitle() : item.title);
                        shoutcastInfo =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + n + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + n + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + n + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + n + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            };
            this.handler.post(runner);
        }
    }

    // The steps the track-info listeners take inline, for Audio414910_TrackInfoCallback and
    // Audio414910_TrackResetRunnable.
    void cancelTrackInfoLoading() {
        trackInfoTask = null;
    }

    void clearTrackInfoState() {
        pendingTrackItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. After any
     * state change the list is redrawn so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
                intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position, before the
                    // track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked when stopping unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A stopped service blanks the title,
                // unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title.
                final String message = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Recognises the ringtone-set and error broadcasts from SetRingtoneService and takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists the manager delivers and reacts to its results. A missing saved playlist
     * leads to expansion, and an expansion error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced, in which case it is handed the new instance
                // afterwards.
                final boolean same = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                final Playlist copy = Audio414910_PlaylistManager.getSharedPlaylist();
                if (copy != null) {
                    // The shared copy becomes the local playlist with the stored modes, is aligned
                    // with the service, shown, and written back.
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerViews();

                    // Restores the blinking time if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Reached when no saved playlist was loaded within the given maximum age.
                expandPlaylist();
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without savePlaylist, since expansion was requested
                // with saving; the indicator is hidden even when no copy arrived.
                final boolean same = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                final Playlist copy = Audio414910_PlaylistManager.getSharedPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtra = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING acts, by hiding the indicator.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
