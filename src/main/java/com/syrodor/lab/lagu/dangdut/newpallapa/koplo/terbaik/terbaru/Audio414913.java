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
 * The activity passes itself to AudioListAdapter as the click listener and the context-menu
 * builder when it creates the adapter in refreshPlaylistAdapter, so row taps arrive in
 * onTrackClick and long-press menus are filled by buildContextMenu.
 */
public class Audio414913
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuBuilder {
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" feature.
     */
    private static AndromoActivity.MaterialSupportChecker materialChecker
            = new AndromoActivity.MaterialSupportChecker();
    /**
     * Set when a refresh spinner is requested before the options menu has created the refresh
     * item; onCreateOptionsMenu calls startRefreshAnimation again when this is true, and the flag
     * survives rotation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only when the
     * playlist is expandable, so fixed resource playlists never offer a refresh.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Its OK button and cancel clear it,
     * onSaveInstanceState stores it, and onCreate uses it to request a fresh playlist load (max
     * age 0) after re-creation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist's resource arrays describe entries that Audio414913_PlaylistManager
     * must expand. It gates savePlaylist in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown in the list. It stays null until a build or a PLAYLIST_LOADED /
     * PLAYLIST_EXPANDED broadcast supplies one, and it may be replaced by the service's own copy
     * when that copy is the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by playServiceConnection once the bind completes and cleared in onDestroy; everything
     * that talks to playback checks it for null first.
     */
    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether a new title may overwrite what
     * is shown.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts as STREAM and is read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records the text in statusText before touching the view, so the text survives while the view
     * is absent and is saved by onSaveInstanceState. The view is looked up lazily because onStop
     * and playTrackAt set trackTitleView back to null.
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

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Looks the view up on first use and then reuses it; a missing view makes the call a no-op
     * rather than a crash.
     */
    private void setCurrentTimeText(String format) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(format);
        }
    }

    private TextView totalTimeView;
    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String format) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(format);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService audioCacheService;
    private AudioCacheCallback cacheCallback;
    /**
     * Assigned from bindService's return value in onStart, so it becomes true as soon as the bind
     * request is accepted, before the connection callback arrives; onStop uses it to decide
     * whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not resolved yet; onCreate asks AppNameProvider for the real resource id, which the
     * share paths use to build their fallback text.
     */
    int appNameResId = -1;

    private int toolbarColor;
    /**
     * The six trackInfo fields hold the text shown in the track-info dialog. They are filled by
     * fillTrackInfo or by the file-tag listener, read by onPrepareDialog, and saved and restored
     * through instance state so the dialog shows the same text after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is read from the live view when state
     * is saved and applied again by a posted scrollTo when the dialog is prepared; new info resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It must be set before
     * showDialog(TRACK_INFO_PROGRESS_DIALOG), because onPrepareDialog starts the fetch from this
     * field; it is also parcelled into instance state so the fetch can run again after
     * re-creation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can cancel it. The result paths set it back to null.
     */
    InfoLoadTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch failed. isNewBadHtml compares against it so
     * a stream that just failed is not fetched again; volatile makes a write from the fetch
     * callback visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 in both pending fields means no sound-setting request is in progress; any other value
     * carries a sound type (1 to 3) and a track position across a permission dialog or the system
     * settings screen.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set from the code alone. The track
     * index is held in pendingTrackIndex until the result arrives. Both fields go back to -1
     * once the request is settled.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        // Stored before the permission check so that both the rationale dialog's OK handler and
        // onRequestPermissionsResult, which run later, can find which sound and which track were
        // asked for.
        pendingPermissionCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own confirm dialog runs
            // first and only its OK button issues the real permission request; Cancel and back-out
            // clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio414913.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask straight away, using the sound type as the request code
                // so the result callback can map it back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // Permission already held, so the sound type maps directly to a RingtoneManager type;
            // values other than 1, 2 and 3 do nothing, and the pending fields are cleared either
            // way.
            switch (soundType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not yet modify system settings (API 23 and later). OK opens the system
     * Manage Write Settings screen for this package with request code 50; onActivityResult then
     * checks the grant and, if given, resumes through setSoundWithPermission using the saved
     * pending fields.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI makes the settings screen open on this app's own
                            // entry instead of the full app list.
                            intent.setData(Uri.parse(
                                    "package:com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone radio; the
     * first failing check shows a long toast and stops. For example, a position past the end of
     * the list makes isValidIndex false, so item is null and the could-not-get-selected-item toast
     * appears.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device whose TelephonyManager reports PHONE_TYPE_NONE cannot ring, so only
                    // the ringtone type is refused; notification and alarm sounds still go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual work is done by SetRingtoneService, which gets the item, the
                    // playlist folder and the ringtone type as extras; its outcome comes back as a
                    // RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into the display name used inside the error toasts. Every
     * caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * The request code is the sound type set by setSoundWithPermission (1 ringtone, 2
     * notification, 3 alarm) and the track comes from pendingTrackIndex. An empty grantResults
     * array, which the platform delivers when the request is interrupted, sets nothing; the
     * pending fields are cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private static String getAnalyticsEventName() {
        // Lower-casing the constant gives "audio", so the event name is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop; onReceive compares the action with those two names and changes no
     * state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * The common gate for reacting to playback: true only when both the service and this screen's
     * playlist exist and the service's playlist is the same playlist by isSamePlaylist.
     * Broadcasts, the seek bar and the pause button all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One Toast is created lazily and reused, with its text replaced each time, so quick repeated
     * shuffle or repeat changes reuse that one toast instead of building a new one per tap. Null
     * or empty messages are skipped.
     */
    private Toast toast = null;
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
     * Both buttons share one click listener, so callers must switch on the button id
     * (BUTTON_POSITIVE for OK, BUTTON_NEGATIVE for Cancel); dismissing with back or outside the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // save the Playlist information to a playlist manager
    private void savePlaylist() {
        // The playlist object itself does not ride in the intent: it is placed in the manager's
        // static current-playlist slot, so setCurrentPlaylist must run before startService for the
        // service to save the right list.
        Intent saveIntent = new Intent(
                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.action.SAVE",
                null, this, Audio414913_PlaylistManager.class);
        saveIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio414913_playlist.json");
        Audio414913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // load the Playlist information from a playlist manager
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the max-age
        // extra lets it refuse a saved file older than the given milliseconds, and a refusal makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent loadIntent = new Intent(
                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.action.LOAD",
                null, this, Audio414913_PlaylistManager.class);
        loadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio414913_playlist.json");
        loadIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    // expand the playlist
    private void expandPlaylist() {
        // Builds an empty playlist skeleton carrying the path, build mode, current shuffle order,
        // repeat mode and owner class, and hands it to the manager through the static slot; the
        // manager fills it from the four resource arrays named in the extras, saves it afterwards,
        // and reports PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an
        // ERROR_EXPANDING status arrives.
        Intent expandIntent = new Intent(
                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio414913_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio414913/playlist_849782_671315_414913";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio414913_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio414913_track_files);
        expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio414913_track_titles);
        expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio414913_track_descriptions);
        expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio414913_track_types);
        expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio414913_playlist.json");
        expandIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * serviceBound becomes true only in the connection callback, while bindRequested is set as
     * soon as bindService is called. onStop unbinds when either is set, so a bind still in flight
     * is released too, and onStart checks both to avoid binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connects this screen to AudioService through a ServiceBinder and reconciles the two
     * playlists once the connection arrives.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only holds a reference to the service, so audioService can still be null
            // after this line, which the following checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isDebugEnabled();
            // If the service was already paused on this playlist when the screen came back, the
            // current-time label resumes blinking straight away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service already holds the same playlist, its copy replaces the activity's
            // so the list shows the service's current index and state; when the service holds none
            // or an empty one, the activity's playlist is handed over. A different non-empty
            // playlist in the service is left in place.
            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isAutoplayEnabled());
                        isAutoplayEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isAutoplayEnabled());
                }
                isAutoplayEnabled();
                // A track index from the launching intent outranks playFirstOnConnect; both are
                // one-shot and reset after use, so a later reconnect does not start playback
                // again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Both colors start with the same initial value and are replaced by applyThemeColors, which
     * runs at the end of onCreate and again whenever the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * A value of -1 means no color was supplied, so the swatch of the toolbar theme is used when
     * there is one. inactiveColor is normalColor adjusted against that palette. It is used for the
     * shuffle and repeat indicators when those modes are off.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            normalColor = swatchColor;
        }
        inactiveColor = normalColor;
        // The toolbar theme is looked up a second time so inactiveColor is derived from the final
        // normalColor, whichever branch chose it.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme),
                    normalColor);
        }

        // All playback controls and labels get normalColor; the shuffle and repeat indicators
        // start with inactiveColor and are recoloured later by updateShuffleIndicator and
        // updateRepeatIndicator according to the current modes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Before API 23 (M) permissions are granted at install time, so writing settings is always
     * allowed; from M on, Settings.System.canWrite decides, and a false result sends the context
     * menu through requestWriteSettingsPermission.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * These four switches control both which entries buildContextMenu adds and whether
     * onContextItemSelected acts on them; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the player is doing, then rebinds the list if anything changed. The activity field
     * must be set before execute, since doInBackground reads it without a null check, and each
     * loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio414913 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache preferences are read once per pass, so a change made while the pass
                // runs takes effect only on the next pass.
                final boolean keepOffline = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    // The current item is compared only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used as the comparison target.
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemFrom = item.url;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isKnown(itemFrom)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFrom);
                                // Reconciling the kept-offline flag: a flagged item loses the flag
                                // when keeping offline is off or its file is missing, and an
                                // unflagged item that finished downloading gains the flag only
                                // when keeping offline is on and the file exists, otherwise it
                                // drops back to NONE. For example, keepOffline false with a
                                // flagged item gives setCached(false) and marks the pass as
                                // updated.
                                if (cacheItem.cached) {
                                    // the user asked to keep the item; clear the flag if the file is gone
                                    if (!(keepOffline && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(itemFrom, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(itemFrom, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                            itemFrom, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items still QUEUED are sent to
                                // downloadFile again, except live streams and items that are not
                                // cacheable; an item recorded as PLAYING or STREAMING that the
                                // service is not playing now is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // resume downloading queued files
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // reset an item left marked as playing or streaming
                                    activity.audioCacheService.setItemState(itemFrom,
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // synchronize the state of the cached file with the service
                            if (isPlaylistPlaying && isCurrentItem) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(itemFrom, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the kept-offline flags are reconciled, by
                    // the same rules as above; play states are left alone because there is no
                    // player to compare them with.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemFrom = item.url;
                            if (activity.audioCacheService.isKnown(itemFrom)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFrom);
                                if (cacheItem.cached) {
                                    if (keepOffline && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(itemFrom, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(itemFrom, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                itemFrom, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any record changed; the list is rebound only
            // when the task was not cancelled and something changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Connects to AudioCacheService through a ServiceBinder. On connection it calls setCurrentFile
     * with the shared cache file name before calling loadAndMerge with this screen's own cache
     * file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio414913_cache.dat");
            isAutoplayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache callback is tied to the bound service, so it is dropped along with the
            // binding.
            cacheCallback = null;
            isAutoplayEnabled();
        }
    };

    /**
     * Null or empty paths count as absent; otherwise the cache service turns the stored path into
     * a full file path, which is checked on disk. Without a bound cache service the answer is
     * always false.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    private static boolean isAudioPlayerActive() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isAutoplayEnabled() {
        return false;
    }

    /**
     * A device that reports PHONE_TYPE_NONE has no phone radio, so no ringtone entry is offered;
     * when no TelephonyManager is available the method answers true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * If the options menu has not been created yet there is no refresh item to animate, so the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        final boolean noItem = refreshItem == null;
        if (noItem) {
            startProgressWhenReady = true;
        } else {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears the deferred flag so a later menu creation does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Visibility the next blink tick will apply; each tick shows or hides the current-time label
     * and flips this flag, so the label alternates on every tick.
     */
    private boolean timeBlinkVisible = false;
    // makes the current time blink while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forces the label visible after stopping the timer so a blink cycle cannot leave the time
     * hidden; if the label was never looked up, nothing is stopped.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list scroll position and
     * player state go to getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL. valueOf throws if the stored text is
     * not a PlaylistOrder name, and the fallback through the playlist, then the service, then
     * SEQUENTIAL only runs when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder order = prefs != null
                ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                                                 Playlist.PlaylistOrder.SEQUENTIAL.name()))
                : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, defaulting to OFF; a stored text that is
     * not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                              Playlist.RepeatMode.OFF.name()))
                : null;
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
     * Both indicators are redrawn from the stored preferences rather than from the playlist, so
     * preferences are the source of truth for the modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION, as in an empty list),
     * plus the playlist's player state and current index. commit writes synchronously, so the
     * values are on disk before the activity stops; refreshPlaylistAdapter scrolls back to the
     * stored row.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX_PREF_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // from AudioListAdapter TrackClickListener interface
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // from AudioListAdapter ContextMenuBuilder interface
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_CATEGORY, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_CATEGORY, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_CATEGORY, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_SOUND_MENU_CATEGORY, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_CATEGORY, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private MenuItem refreshItem;
    private boolean shareActionShown = true;

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and ONE_TRACK gets the repeat-one icon; OFF
     * is tinted with inactiveColor and the other two with normalColor by the final setColorFilter
     * call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final int color;
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
            default:
            case OFF:
                indicatorRepeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = normalColor;
                break;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the new mode everywhere it is held: the service, this screen's playlist, the
     * indicator and the preference that getRepeatMode reads. A null or empty message, as the
     * options-menu path passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The activity's playlist is shuffled whenever SHUFFLE is chosen. The service's playlist gets
     * the new order too, but is shuffled only when its tracks differ from this screen's or this
     * screen has no playlist; with the same tracks, only its order field changes. The choice is
     * stored for getShuffleMode.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder newOrder, String toastMessage) {
        if (playlist != null) {
            playlist.order = newOrder;
            if (newOrder == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listOfItems = null;
        if (audioService != null) {
            listOfItems = audioService.getPlaylist();
        }
        if (listOfItems != null) {
            listOfItems.order = newOrder;
            if (newOrder == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null ? !listOfItems.hasSameTracks(playlist) : true) {
                    listOfItems.shuffle();
                }
            }
        }
        updateShuffleIndicator(newOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint. Any other order takes the SEQUENTIAL branch.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            final int color;
            switch (order) {
                default:
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows, so exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                show = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one whose metadata fetch failed; null is
     * never treated as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Finds the seek bar lazily because onStop sets the field to null.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // copies the service's playlist position and state into the given playlist and hands it
    // to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(serviceCurrentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playback broadcasts registered in onStart; all of them are ignored unless the
     * service is playing this screen's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED"
                    .equals(action)) {
                final String state = intent.getStringExtra(
                        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.STATE");
                intent.getIntExtra(
                        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE", 0);
                // The sender must include a valid PlaybackState name in the STATE extra, since
                // valueOf throws on a missing or unknown one.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                // Preparing already shows the pause button and a zeroed position so the controls
                // react before audio starts.
                case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared on stop unless it already reads no_track, so the
                        // idle text set by updatePlaybackUi is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing: {
                        isAudioPlayerActive();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;
                case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                    }
                    break;
                default:
                    break;
                }
                // Rows are rebound after every state change so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isDebugEnabled();
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                isNowPlayingTextEnabled();
                final String nowPlaying = intent.getStringExtra(
                        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.NOW_PLAYING_TEXT");
                String textToDisplay;
                // An empty now-playing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title already shows something other than no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    textToDisplay = getString(R.string.no_track);
                } else {
                    textToDisplay = nowPlaying;
                    if (audioService != null && audioService.getState()
                                == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        textToDisplay = "";
                    }
                }
                setTrackTitle(textToDisplay);
            } else if (!"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoplayEnabled();
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the new playlist and spread it
     * to the list, indicators and service, NOT_LOADED falls back to expanding from resources, and
     * ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Because of operator precedence this reads as: no service, or a service holding
                // some other playlist, means false. It is computed before the playlist field is
                // replaced, so it compares against the old playlist; a service with no playlist
                // counts as playing this one.
                boolean isServicePlayingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlayingThisPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio414913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes its repeat and shuffle modes from preferences rather
                    // than from the saved file, and is saved again right away with those modes
                    // applied.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (isServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAudioPlayerActive();
                    updatePlaybackUi();
                    isDebugEnabled();
                    // Same paused-blink restore as on service connection, since a reload can
                    // happen while the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isAutoplayEnabled();
                }
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // the playlist couldn't be loaded; expand it
                expandPlaylist();
            } else if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isServicePlayingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlayingThisPlaylist = false;
                }
                // use the newly expanded playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getShuffleMode();
                Playlist expandedPlaylist = Audio414913_PlaylistManager.getCurrentPlaylist();
                // An expanded list replaces the current one in the same way as a loaded list but
                // is not saved here, because the expand request asked the manager to save after
                // expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoplayEnabled();
                }
                // The spinner is stopped even when no expanded playlist was handed over, so a
                // failed hand-off cannot leave it running.
                stopRefreshAnimation();
            } else if (!"com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
    }

    /**
     * The item id carries the row position set by buildContextMenu, and -1 marks an entry without
     * a position, which goes to the superclass. Any case that reaches break falls to the final
     * return true, so the event is consumed even when nothing happened.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // The three sound entries pass codes 1, 2 and 3; without the write-settings grant the flow
        // goes through the system settings screen first, and both paths end in setAsSound.
        case RINGTONE_MENU_CATEGORY:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            break;
        case NOTIFICATION_SOUND_MENU_CATEGORY:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            break;
        case ALARM_SOUND_MENU_CATEGORY:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            break;
        // pendingItem is set before showDialog because onPrepareDialog for the progress dialog
        // starts the fetch from that field.
        case TRACK_INFO_MENU_CATEGORY:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        // Shares a "listening to" text built from the track's tags, falling back to the app name;
        // a missing playlist or item shows a toast instead and the menu event is still consumed.
        case SHARE_MENU_CATEGORY: {
            Intent shareIntent = null;
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String title = buildTrackLabel(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to,
                                    AppNameProvider.getName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
            }
        }
        break;
        // Queues a download whose completion fires a PendingIntent to AudioService's PLAY action
        // with the track index, playlist id, manager action prefix, title, and a nested
        // PendingIntent that reloads this playlist file, so the service can play the track even if
        // this screen is gone. Each PendingIntent gets its own code from RequestCodes.next so the
        // two are kept as separate pending intents by the system.
        case CACHE_MENU_CATEGORY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // download the file and play it when the download completes
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent onCompleteIntent = new Intent(
                            "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.PLAY",
                            null, this, AudioService.class);
                    onCompleteIntent.putExtra(
                            "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
                            itemId);
                    onCompleteIntent.putExtra(
                            "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                            0);
                    if (currentPlaylist != null) {
                        onCompleteIntent.putExtra(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    onCompleteIntent.putExtra(
                            "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio414913_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        onCompleteIntent.putExtra(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TITLE",
                                title);
                    }
                    Intent getPlaylistIntent = Audio414913_PlaylistManager
                            .createLoadIntent(this, "Audio414913_playlist.json");
                    onCompleteIntent.putExtra(
                            "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    getPlaylistIntent, 0));
                    PendingIntent onCompletePendingIntent = PendingIntent.getService(this,
                            requestCode, onCompleteIntent, 0);
                    // With a bound cache service the download is requested directly; otherwise the
                    // cache service is started with a DOWNLOAD intent carrying the same completion
                    // intent and autoplay set to true.
                    if (onCompletePendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true,
                                    onCompletePendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra(
                                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY_INTENT",
                                    onCompletePendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }
            break;
        // Plain download with no autoplay; live streams and items that are not cacheable are not
        // offered.
        case DOWNLOAD_MENU_CATEGORY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.url);
                    } else {
                        // the cache service isn't bound; start it with the download request
                        Intent downloadIntent = new Intent(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
                                audioItem.url);
                        downloadIntent.putExtra(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling needs a bound cache service; without one the case breaks and the event is
        // still consumed.
        case CANCEL_DOWNLOAD_MENU_CATEGORY:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;
        case REMOVE_FROM_CACHE_MENU_CATEGORY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.url);
                        return true;
                    } else {
                        // the cache service isn't bound; start it with the delete request
                        Intent removeIntent = new Intent(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra(
                                "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.FROM_URI",
                                audioItem.url);
                        startService(removeIntent);
                        return true;
                    }
                }
            }
            break;
        // Groups 14 and 15 both play the row at the given position.
        case PLAY_CATEGORY:
        case 15:
            playTrackAt(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pausing acts only on the row the service is currently playing from this playlist; any
        // other row falls through to the final return true.
        case PAUSE_CATEGORY:
            if (audioService != null && playlist != null) {
                final boolean isAlreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isAlreadySet && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
        case STOP_CATEGORY:
            if (audioService != null && playlist != null) {
                final boolean isAlreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isAlreadySet && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;
        // On the playing row the service seeks to 0 and the stored cache progress is reset; on
        // another row only the stored progress is reset, which needs a bound cache service. The
        // list is rebound so the rows show the reset progress.
        case SEEK_TO_START_CATEGORY:
            if (audioService != null && playlist != null) {
                final boolean isAlreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldUpdate = false;
                if (isAlreadySet && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                    }
                    shouldUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                    shouldUpdate = true;
                }
                if (shouldUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    private int autoPlayTrackIndex = -1;

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // The playlist is handed to the service before the play intent so TRACK_INDEX refers
            // to this screen's list; with no playlist the index defaults to 0.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case R.id.prev: {
                // if the service is playing this playlist, switch to the previous track
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    // otherwise select the track before the current one
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.next: {
                // if the service is playing this playlist, switch to the next track
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    // otherwise select the track after the current one
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                }
            break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming
            // the new state.
            case R.id.indicator_shuffle: {
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            }
            break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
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
            }
            break;
        }
    }

    /**
     * Ids for the managed dialogs: showDialog with one of them calls onCreateDialog once and
     * onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; changing one breaks restoring state saved
     * under the old name.
     */
    private static final String LAST_BAD_HTML_STATE_KEY = "LastBad7Html";
    private static final String TRACK_IS_BEING_FETCHED_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_STATE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String EXPANDING_STATE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_STATE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String AUTO_PLAY_TRACK_INTENT_KEY = "AutoPlayTrack";

    /**
     * Sets the index on the playlist first, then plays only when the adapter has an item there and
     * the service is bound; otherwise only the selection moves. The play intent both starts the
     * service and, if the connection is not up yet, is reused to bind it; trackTitleView is
     * dropped so the next title update looks the view up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, appends the URL for link items,
     * and uses the URL alone when there is no title; the result always goes through the
     * listening_to format. For example, title "Song", album "A", artist "B" and no year give "Song
     * (A, B)".
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String fullTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    fullTitle = fullTitle + " (";
                    if (hasAlbum) {
                        fullTitle = fullTitle + album;
                        if (hasArtist) {
                            fullTitle = fullTitle + ", " + artist;
                        }
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        fullTitle = fullTitle + artist;
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle = fullTitle + year;
                    }
                    fullTitle = fullTitle + ")";
                }
                String titleToShow = fullTitle;
                if (item.isLink()) {
                    if (titleToShow.length() > 0) {
                        titleToShow += " ";
                    }
                    titleToShow += item.url;
                }
                result = titleToShow;
            } else {
                // use the file name when there is no title
                String filenameToShow = "";
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    filenameToShow = item.url;
                }
                result = filenameToShow;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * With real stream metadata the title becomes the item title, a blank line and the stream's
     * song title (or the item title alone when the stream gives none), and the metadata section
     * lists online status, current/unique listeners, peak, max and bitrate on separate lines.
     * Artist, album and year are always emptied, so only title, metadata and description show for
     * streams.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcastText;
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream fetch's callbacks; the pending fields are cleared immediately, and
     * the dialog work is posted to mainHandler so it runs on the UI thread. The progress dialog is
     * removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    // The three steps showTrackInfo() takes inline, for the track-info listeners
    // Audio414913_TrackInfoCallback and Audio414913_TrackResetRunnable.
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoViews() {
        // onPrepareDialog(2) fills the dialog's views from the fields when it shows.
    }

    /**
     * Request code 50 is the return from the Manage Write Settings screen. The grant is checked
     * directly with canWriteSettings rather than through resultCode; if granted,
     * setSoundWithPermission runs next, which may still ask for the storage permission, and
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // returning from the Manage Write Settings screen
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen: toolbar title, inflated control panel, button listeners and list, then
     * restores saved state, reads the autoplay extra, and starts loading or building the playlist.
     * Colours are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio414913_activity_title);

        // inflate the music control panel
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady looks up to colour the panel.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler, since this and several later methods use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean trackInfoNeeded;
        if (savedInstanceState != null) {
            trackInfoNeeded = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            showingTrackInfo = trackInfoNeeded;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE_KEY);
            // A parcelled pending item means a track-info fetch was running when the activity was
            // destroyed, so track info is treated as needed, which forces a fresh playlist load
            // (max age 0).
            pendingItem = savedInstanceState.getParcelable(TRACK_IS_BEING_FETCHED_KEY);
            if (pendingItem != null) {
                trackInfoNeeded = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXPANDING_STATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_STATE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE_KEY);
        } else {
            trackInfoNeeded = false;
        }

        Intent receivingIntent = getIntent();
        if (receivingIntent != null) {
            // -1 means the launching intent asked for no track; any other value is played once,
            // either on connection or after the playlist loads.
            autoPlayTrackIndex = receivingIntent.getIntExtra(AUTO_PLAY_TRACK_INTENT_KEY, -1);
            receivingIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // If the manager is already loading, for example after a rotation mid-load, no new request
        // is sent and the pending broadcast delivers the result. Otherwise an expandable playlist
        // is loaded from the saved file, and a fixed one is built straight from resources.
        if (!Audio414913_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio414913_track_types,
                    R.array.Audio414913_track_files);
            // try to load the playlist from cache
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old saved playlist is accepted on a normal start; 0 is passed when the
                // track-info dialog is showing or pending.
                long maxAgeMillis = !showingTrackInfo && !trackInfoNeeded ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // non-expandable playlist: simply build it
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio414913/playlist_849782_671315_414913";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio414913_track_files,
                        R.array.Audio414913_track_titles, R.array.Audio414913_track_descriptions,
                        R.array.Audio414913_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a load, expandability is worked out again so the refresh
            // item and onStop's save behave; after re-creation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio414913_track_types,
                        R.array.Audio414913_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio414913_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
     * row. With a playlist and a bound service, a pending autoplay index plays when the service is
     * stopped, or paused on another playlist, and is cleared either way. For example, a service
     * paused on this same playlist does not restart, because isPaused && !isServicePlaylist is
     * false.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio414913));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PLAYLIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with a retained instance; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * After the app returns to this screen, an expandable playlist is refreshed: EXPANDED status
     * triggers a fresh expand, SAVED a load that accepts a file up to a day old, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio414913_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground, so
        // returning to it restores the list position.
        savePlaylistIndex();
        retainingInstance = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" feature name.
        return materialChecker.isSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414913_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any metadata fetch and stops the blink timer so neither touches views after the
     * activity dies; service bindings and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds AudioService with a START intent unless bound or a bind is pending, binds
     * AudioCacheService, and registers three local receivers; each null check stops a second
     * registration when onStart runs again before onStop. updatePlaybackUi runs last so the
     * controls reflect whatever state the service already holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.extra.PLAYER_TYPE",
                    0);
            bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter(
                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414913.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless a save is already running,
     * cancels the cache sync, unbinds both services, and unregisters all three receivers. Cached
     * title and seek-bar views are dropped and the spinner stopped, because the views may be
     * rebuilt before the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio414913_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item goes into the bundle only when a fetch is running; its presence is what
        // onCreate uses to detect an interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable(TRACK_IS_BEING_FETCHED_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_STATE_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise the earlier value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE_KEY, trackInfoDescription);
        outState.putBoolean(EXPANDING_STATE_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_STATE_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills or starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog(final int which) {
        switch (which) {
        case TRACK_INFO_PROGRESS_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and clears the pending item
            // so no info dialog pops up later.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            return progressDialog;
        }

        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The OK button and cancel both clear the showing flag so a later
                            // rotation does not restore a dismissed dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            return alertDialog;
        }

        return super.onCreateDialog(which);
    }

    /**
     * For the info dialog, the title falls back to track_has_no_title, and each of the artist,
     * album, year, metadata and description sections shows its heading, rule and text only when
     * the text is non-empty. For the progress dialog, this is where the fetch for pendingItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);

        switch (whichDialog) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView = trackInfoView.findViewById(
                            R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(
                            R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(
                            R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(
                            R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets layout measure the new text first;
                                // scrolling before layout would clamp to zero height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams get a stream-metadata fetch unless the same URL failed last time, in
            // which case only the item's own info is shown. Other items read their tags from an
            // asset file or a remote URL, and both report through the same listener.
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.url)) {
                            pendingItem = audioItem;
                            Downloader streamTask = new Downloader(
                                    new Downloader.Listener() {
                                        @Override
                                        public final void onResult(final DownloadResult metadata) {
                                            showTrackInfo(audioItem, metadata);
                                        }

                                        @Override
                                        public final void onError(String url, int error) {
                                            lastBadHtml = audioItem.url;
                                            showTrackInfo(audioItem, DownloadResult.empty());
                                        }
                                    });
                            pendingTask = streamTask;
                            streamTask.execute(new String[] { audioItem.url });
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        // file request
                        pendingItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo metadata) {
                                // Tags that could not be read come as null.
                                if (metadata == null) {
                                    onFailure(audioItem);
                                    return;
                                }
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            // The title and description always come from the
                                            // playlist item; album, artist and year come from the
                                            // tags and fall back to the item's fields when a tag
                                            // is empty.
                                            String trackTitle = "";
                                            String album = "";
                                            String artist = "";
                                            String year = "";
                                            String description = "";
                                            if (metadata != null) {
                                                album = metadata.album;
                                                artist = metadata.artist;
                                                year = metadata.year;
                                            }
                                            if (trackTitle == null || trackTitle.length() == 0) {
                                                trackTitle = audioItem.title;
                                            }
                                            if (album == null || album.length() == 0) {
                                                album = audioItem.album;
                                            }
                                            if (artist == null || artist.length() == 0) {
                                                artist = audioItem.artist;
                                            }
                                            if (year == null || year.length() == 0) {
                                                year = audioItem.year;
                                            }
                                            if (description == null || description.length() == 0) {
                                                description = audioItem.description;
                                            }
                                            trackInfoTitle = trackTitle;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            final void onFailure(final AudioItem item) {
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetFetchTask task = new AssetFetchTask(listener);
                            pendingTask = task;
                            try {
                                String audioItemFrom = audioItem.url;
                                // The asset path is the playlist folder plus "/" plus the item URL
                                // when the folder is non-empty, otherwise the URL alone; for
                                // example folder "music" and URL "a.mp3" give "music/a.mp3".
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + audioItemFrom : audioItemFrom;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    // show what the playlist item itself knows about the track
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            fillTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteLoadTask task = new RemoteLoadTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                final Playlist.PlaylistOrder currentMode = getShuffleMode();
                int submenuItemId =
                        currentMode == Playlist.PlaylistOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleModeSubmenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                final Playlist.RepeatMode currentMode = getRepeatMode();
                int submenuItemId;
                switch (currentMode) {
                    default:
                    case OFF:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = repeatModeSubmenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the bar, and the refresh item is kept only for expandable
     * playlists. Capturing refreshItem here is what lets a spinner deferred by
     * startRefreshAnimation start now; without needRefreshAction the field is cleared so the
     * spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static final String PLAYLIST_INDEX_PREF_KEY = "listIndex";

    /**
     * Shuffle items leave handled false, so they also reach the superclass after the mode is set;
     * repeat items are handled only when a playlist exists. An unhandled item returns whatever the
     * superclass reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Saves the scroll row before expanding so the list can return to it when the new
                // playlist is installed.
                savePlaylistIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistOrder newOrder;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    newOrder = Playlist.PlaylistOrder.SHUFFLE;
                } else {
                    newOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                }
                setPlaylistMode(newOrder, null);
            }
            break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode;
                    switch (item.getItemId()) {
                        default:
                        case R.id.repeat_mode_off:
                            newMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_all:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }
                    setRepeatMode(newMode, null);
                    handled = true;
                }
            }
            break;
            // Prefers the service's now-playing text, with the URL appended for link tracks, then
            // the current playlist item's label, and finally a "listening to" text with the app
            // name when both are empty.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppNameProvider.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }

        return true;
    }

    private boolean playFirstOnConnect;

    // context menu groups
    private static final int RINGTONE_MENU_CATEGORY = 1;
    private static final int NOTIFICATION_SOUND_MENU_CATEGORY = 2;
    private static final int ALARM_SOUND_MENU_CATEGORY = 3;
    private static final int SHARE_MENU_CATEGORY = 4;
    private static final int TRACK_INFO_MENU_CATEGORY = 6;
    private static final int CACHE_MENU_CATEGORY = 11;
    private static final int DOWNLOAD_MENU_CATEGORY = 12;
    private static final int CANCEL_DOWNLOAD_MENU_CATEGORY = 13;
    private static final int PLAY_CATEGORY = 14;
    private static final int PAUSE_CATEGORY = 16;
    private static final int STOP_CATEGORY = 17;
    private static final int SEEK_TO_START_CATEGORY = 18;
    private static final int REMOVE_FROM_CACHE_MENU_CATEGORY = 19;

    /**
     * Keys in the getPreferences file written by savePlaylistIndex.
     */
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    // updates the time slider and time position, then reschedules itself while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // While the service plays, this reposts itself every 1000 ms through the seek bar; a
            // position of -1 sets the bar to -1 and shows 0:00. Once playback stops the chain
            // ends, and a new one starts from updatePlaybackUi.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Re-finds the seek bar each call. When the service plays this playlist, it enables seeking,
     * sets max from the duration, updates title, position and total time, starts the progress
     * ticks if playing, and installs the seek listener; otherwise every control is reset to the
     * idle no_track state and the list is rebound.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so an error message put there by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only on this screen's playlist; the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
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
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
