/*
 * The position field state drives everything: setState() stores it, mirrors it into
 * playlist.playerState, broadcasts STATE_CHANGED and starts or stops the once-a-second position
 * ticker. onStartCommand() maps each action to play(), pause(), stop() or a track change. A PLAY
 * naming another playlist with a load PendingIntent is parked in the pending fields until a
 * manager thread calls handOver(), which posts playPending() to the main-thread handler. start()
 * creates a new MediaPlayer for each track and prepares it asynchronously; onPrepared() starts
 * playback, onCompletion() advances the playlist and onError() retries or gives up.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. The screens bind to it for its state and
 * start it with the actions getPlayAction() and its siblings return; it answers with local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 * The playlist object is shared with the screen that handed it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from start() until onPrepared(); only Playing and Paused imply a prepared
     * player, which is what hasTrack() tests.
     */
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /**
     * Prefix of every action, extra and broadcast name this service uses.
     */
    private static final String PREFIX = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";

    // A track that fails while playing is started again this many times before the error is shown.
    private static final int MAX_RETRIES = 3;

    /**
     * Milliseconds between POSITION_CHANGED broadcasts while Playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    // The running instance, for the playlist managers' hand-over calls.
    private static volatile AudioService runningService;

    /**
     * Raised by onError() on each restart; with MAX_RETRIES 3, errors one to three restart the
     * track (count 1, 2, 3) and the fourth sees 3 < 3 false and stops.
     */
    int retryCount = 0;

    // Set while a PLAY waits for its playlist to be loaded; the screens clear it when the user
    // takes over.
    private boolean autoPlay = false;

    /**
     * The playlist id and track index a parked PLAY is waiting for; only playPending() consumes
     * them.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * The screen holds the same object, so setCurrentIndex(), repeatMode and playerState changes
     * made here are seen there.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null whenever released; code that touches it first checks a state that implies it exists.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Kept from the last intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED.
     */
    private int playerType = 0;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * The ticker reposts itself only while Playing; setState() removes queued runs first, so at
     * most one chain of ticks is alive.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Runs on a playlist manager's worker thread: a PLAY waiting for this playlist goes on, on the
    // main thread.
    private static void handOver(final Playlist loaded) {
        // Reading the volatile field once into a local keeps the null check and the use on the
        // same instance even if onDestroy() clears the field meanwhile.
        final AudioService service = runningService;
        if ((service != null) && (loaded != null)) {
            // Posting moves the work to the main looper, the thread that onStartCommand() and the
            // player callbacks use, so the pending fields are never touched from two threads.
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    private void playPending(Playlist loaded) {
        // Ignored unless a PLAY is still waiting and the ids match; a screen that called
        // setAutoPlay(false), or a load of some other playlist, leaves playback alone.
        if (autoPlay && (pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            autoPlay = false;
            setPlaylist(loaded);
            // play() validates pendingIndex itself, so an index past the loaded playlist's end
            // does nothing.
            play(pendingIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, after the handler exists, because handOver() uses service.handler.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        // The ticker is removed before the player is released; a queued tick running while state
        // is still Playing would call getCurrentPosition() on a null player.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; the service then only returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            // The current value is the default, so an intent without the extra keeps the previous
            // type.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);

            // Comparing from the constant side makes a null action match no branch.
            if (getPlayAction().equals(action)) {
                // A PLAY without TRACK_INDEX plays track 0.
                int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
                String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

                // After a download the screen may be gone: a playlist the service does not hold is
                // loaded by the screen's manager first, which hands it over to playPending().
                if ((playlistId != null) && (loadIntent != null)
                        && ((playlist == null) || !playlistId.equals(playlist.id))) {
                    // The pending fields are set before send() so that a handOver() arriving
                    // afterwards finds them.
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    autoPlay = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent clears the wait at once and reports the
                        // failure, so no later load starts playback unexpectedly.
                        pendingPlaylistId = null;
                        autoPlay = false;
                        broadcastError(e.toString());
                    }
                } else {
                    // Without a load intent or with the playlist already held, index 2, say, plays
                    // at once through play(2).
                    play(index);
                }
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // Without a playlist, PREVIOUS and NEXT are ignored.
                if (playlist != null) {
                    playlist.previous();
                    changeTrack();
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    changeTrack();
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so a
        // restart never arrives with a null intent to replay.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True once the track is prepared: position and duration are known.
    public boolean hasTrack() {
        // Preparing is excluded: the player exists but has no position or duration yet.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // Milliseconds, -1 when no track is prepared.
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The new position is broadcast at once instead of waiting up to a second for the next
            // tick.
            player.seekTo(position);
            Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported as defaults.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Plays track index of the playlist. The track already loaded (the screens set the index on
     * the shared playlist before asking) is resumed rather than started over.
     */
    private void play(int index) {
        // An invalid index, or no playlist, is dropped silently with no broadcast.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index is stored before any playback work, so the playlist marks the chosen track
        // even when nothing restarts.
        playlist.setCurrentIndex(index);
        // Same track and Paused resumes; same track and Playing changes nothing; Preparing fails
        // hasTrack() and so restarts the track.
        if (hasTrack() && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            start(item);
        }
    }

    // After previous or next: a stopped service only moves the index.
    private void changeTrack() {
        // A stopped service only announces the new index; playback starts with a later PLAY.
        if (state == PlaybackState.Stopped) {
            broadcastManager.sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
        } else {
            start(playlist.getCurrentItem());
        }
    }

    private void start(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        // A null item, such as a playlist with no current track, ends in Stopped.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        // An item with an empty or null title shows its URL instead.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;

        broadcastManager.sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        // Preparing is set only after the track broadcasts, so receivers see the new track before
        // the state change.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are named relative to the playlist's folder.
                String folder = (playlist != null) ? playlist.folder : null;
                // Folder "songs" and url "a.mp3" give "songs/a.mp3"; an empty or null folder uses
                // the url as it is.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;
                // The descriptor can be closed once setDataSource() returns, since MediaPlayer
                // keeps its own reference to the data.
                try (AssetFileDescriptor file = getAssets().openFd(path)) {
                    player.setDataSource(file);
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparation continues off the call; onPrepared() or onError() picks it up.
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open or data source ends in Stopped with a user-facing error, with no
            // retries.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play, nowPlayingText));
        }
    }

    private void pause() {
        // Pause is ignored in every state but Playing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf() ends the service, and its onDestroy() clears runningService.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached only for the current player, because each start() releases the previous one.
        mp.start();
        setState(PlaybackState.Playing);
    }

    // Follows the playlist's repeat mode and order: ONE_TRACK plays the track again, OFF stops
    // after the last one, ALL_TRACKS wraps around.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance() reports no further track, stop() also ends the service.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A failing track is restarted through start(), which releases the broken player and
        // creates a new one.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            start(currentItem);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play, nowPlayingText));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion()
        // and advance the playlist.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The shared playlist carries the state, so a screen holding it can read playback
            // state without binding.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // Receivers can tell which player type the state refers to.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);

        // Removing before reposting keeps at most one ticker chain; every state other than Playing
        // leaves the ticker stopped.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        }
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + name);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters list that category
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
