/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved file, expanding a
 * playlist with tracks from string-array resources, and saving it back to a file. Each stage is
 * persisted in shared preferences through updateStatus, and each outcome is announced by a local
 * broadcast. The static sharedPlaylist carries the playlist between jobs: LOAD and EXPAND replace
 * it when they succeed, and EXPAND and SAVE read it, so they fail unless a load or
 * setSharedPlaylist has filled it first. A CANCEL intent is caught in onStartCommand, where it
 * flags the active loader or expander and stops the service.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414910_PlaylistManager
    extends IntentService {
  
  /**
   * Written on the worker thread by updateStatus and read by onDestroy, so it is volatile;
   * broadcastError sends its current value, not a passed-in one.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared here, so from then on any LOAD or EXPAND handled
   * by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each load or save and kept afterwards, so CANCEL and onDestroy can mark the
   * current job as cancelled through its state field.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder for the current expansion; onHandleIntent checks its cancel flag after build, and
   * onHandleIntent also checks it when deciding whether a later load was cancelled.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Static, so it outlives a single service instance and can be reached through getSharedPlaylist
   * and setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio414910_PlaylistManager() {
    super("Audio414910_PlaylistManager");
  }

  /**
   * Sets max age to 0, which switches off the staleness check in loadPlaylist so a saved file is
   * accepted whatever its timestamp; a LOAD intent sent without this extra gets the one-day
   * default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.LOAD",
        null, context, Audio414910_PlaylistManager.class);
    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist read from the file, or null when the load failed, was cancelled, the file
   * was missing or it was stale, and records each outcome through updateStatus. Only the FRESH
   * path notifies AudioService. Example: with maxAgeMillis 86,400,000 and a saved timestamp
   * 90,000,000 ms before now, the age exceeds the limit and the result is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);        
        // A cancelled load returns without a new status; onHandleIntent then replaces LOADING with
        // CANCELLED_LOADING.
        if (loader.hasFailed()) {
          status = ERROR_LOADING;
          updateStatus(status);
        }
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // Age is measured from before load ran; a negative age means the saved time is in
        // the future and is treated as stale like an over-age file.
        long age = now - loader.timestamp;        
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          status = STALE;
          updateStatus(status);
          return null;
        }        
        playlist = loader.readPlaylist(this);
        status = FRESH;
        updateStatus(status);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        status = NOT_FOUND;
        updateStatus(status);
      }
      catch (IOException e) {
        e.printStackTrace();
        status = ERROR_LOADING;
        updateStatus(status);
      }      
    }
    return playlist;
  }

  /**
   * Reads the value that updateStatus persisted, so a caller can check progress without a service
   * instance. It returns UNKNOWN when nothing has been stored yet. A stored name that
   * PlaylistStatus doesn't define would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Shared start of every action and broadcast string in this class, such as action.LOAD and
   * broadcast.ERROR.
   */
  public static String getActionPrefix() {
    return "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast, and
   * nothing is written. Otherwise the playlist is wrapped in a new loader and saved, and the
   * result is either SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or ERROR_SAVING
   * on IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      status = ERROR_SAVING;
      updateStatus(status);
      broadcastError(filename, null);
      return;
    }
    status = SAVING;
    updateStatus(status);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      status = SAVED;
      updateStatus(status);
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    catch (IOException e) {
      e.printStackTrace();
      status = ERROR_SAVING;
      updateStatus(status);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Updates the field and then stores the enum name with commit, which writes synchronously, so
   * readStatus sees the new value once this returns.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(
        "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is the current field value, so callers set status before calling; the
   * filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);      
    }
    if (playlistId != null) {
      intent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);      
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  /**
   * This helper and the two below read the persisted status, not the field, so they answer
   * correctly from any context while a job runs.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == EXPANDING; 
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == LOADING || status == EXPANDING; 
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == SAVING || status == EXPANDING; 
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast in this class sends through it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Because of the SAVING check, a loader that is saving is not cancelled; a load or an
    // expansion that is still pending or running is marked cancelled.
    if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    if (intent == null || (action = intent.getAction()) == null) {
      return;
    }
    if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.LOAD".equals(action)) {
      status = LOADING;        
      updateStatus(status);

      String filename = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME");
      // defaults to one day
      long maxAgeMillis = intent.getLongExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // Fails before any file access, and the ERROR broadcast then carries no filename extra,
      // since the filename is null or empty.
      if (filename == null || "".equals(filename)) {
        status = ERROR_LOADING;
        updateStatus(status);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Any cancel signal overrides the load result, even a playlist that was already read, and
      // gives CANCELLED_LOADING.
      if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
        status = CANCELLED_LOADING;
        updateStatus(status);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before sending, so a receiver that calls
          // getSharedPlaylist gets the playlist named by the PLAYLIST_ID extra.
          sharedPlaylist = playlist;
          loadedIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached for NOT_FOUND, STALE or ERROR_LOADING; the STATUS extra tells receivers which one
      // happened.
      Intent loadErrorIntent = new Intent();
      loadErrorIntent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadErrorIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.STATUS", status.name());          
      loadErrorIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME", filename);          
      broadcastManager.sendBroadcast(loadErrorIntent);
      return;
    }
    // Appends tracks from four string-array resources, whose ids come from the extras, to the
    // shared playlist. A missing id extra becomes 0, which getStringArray cannot resolve, so it
    // throws Resources.NotFoundException.
    if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.EXPAND".equals(action)) {
      status = EXPANDING;
      updateStatus(status);
      Playlist original = sharedPlaylist;
      if (original == null) {
        status = ERROR_EXPANDING;
        updateStatus(status);
        broadcastError(null, null);
        return;
      }
      
      // Kept apart from original so the error broadcasts below can name the playlist that was
      // being expanded.
      String playlistId = original.id;
      int filesResId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty-string test, so a save is still tried and savePlaylist
      // reports ERROR_SAVING.
      boolean saveIt = !"".equals(filename)
          && intent.getBooleanExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      
      Playlist expanded = null;
      // Checked before any resource is read, so a CANCEL that arrived earlier skips the work
      // entirely.
      if (cancelled) {
        status = CANCELLED_EXPANDING;
        updateStatus(status);
        broadcastError(null, original.id);
        return;
      }
      else if (original == null) {
        expanded = null;
      }
      else {
        Resources resources = getResources();
        if (resources == null) {
          expanded = null;
        }
        else {
          // The builder reuses the original id and name, so the expanded playlist keeps the same
          // id.
          expander = new Playlist.PlaylistBuilder(original.id, original.name);
          if (expander == null) {
            expanded = null;
          }
          else {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The original's tracks are copied so the resource entries are added after them.
            expander.files = original.files;
            expander.titles = original.titles;
            expander.descriptions = original.descriptions;
            expander.types = original.types;
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      
      // A CANCEL during building wins over a built result, and the expanded playlist is discarded.
      if (expander != null && expander.isCancelled()) {
        status = CANCELLED_EXPANDING;
        updateStatus(status);
        broadcastError(null, playlistId);
        return;
      }
      // Success goes in this order: EXPANDED is persisted, AudioService is notified, the shared
      // playlist is replaced and announced, and then an optional save moves the status on to
      // SAVING and then SAVED or ERROR_SAVING.
      if (expanded != null) {
        status = EXPANDED;
        updateStatus(status);
        AudioService.onPlaylistExpanded(expanded);

        if (expanded != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          sharedPlaylist = expanded;
          expandedIntent.putExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveIt) {
          savePlaylist(expanded, filename);
        }
      }
      else {
        status = ERROR_EXPANDING;
        updateStatus(status);
        broadcastError(null, playlistId);
      }
      return;
    }
    // Saves whatever sharedPlaylist holds now; savePlaylist handles a null playlist or filename.
    if ("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.SAVE".equals(action)) {
      status = SAVING;
      updateStatus(status);
      Playlist playlist = sharedPlaylist;
      String filename = intent.getStringExtra("com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
        && "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.Audio414910.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;      
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();      
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
