/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, picking the job from the
 * intent action and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus twice: in a volatile field, and committed to private SharedPreferences so that
 * the static readStatus and is* helpers can report progress without a service instance. The static
 * currentPlaylist is shared across requests. A successful load or expand replaces it, while expand
 * and save read it, so they need an earlier load or setCurrentPlaylist. Cancel requests are acted
 * on in onStartCommand on the caller's thread, setting flags that the worker checks after loading
 * or expanding.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio254915_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX =
      "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  /**
   * The extra names use a different prefix from ACTION_PREFIX, so an extra key never equals an
   * action string.
   */
  private static final String EXTRA_PREFIX =
      "com.zenlevia.newmusicshaze.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /**
   * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
   * "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager".
   */
  private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PREF_STATUS = "STATUS";

  /**
   * These are volatile because onStartCommand and onDestroy write them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Static so the last loaded or expanded playlist outlives each service instance, which is
   * destroyed once its queue is empty.
   */
  private static Playlist currentPlaylist;

  public Radio254915_PlaylistManager() {
    super("Radio254915_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio254915_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
    // would get the one-day default of 86400000 ms instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any component; it
   * returns UNKNOWN when the key has never been written.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }

    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps the
   * playlist in a PlaylistLoader stored in the field, and onDestroy leaves that loader alone while
   * status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(broadcastIntent);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is set first, and the preference is then written with commit, which is synchronous.
   * A readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries whatever status is current, so callers set the failure status before
   * calling this. Filename and id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns null when the load is cancelled or failed (status left unchanged), stale, missing or
   * unreadable. Only a fresh load sets FRESH and returns the playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }

    try {
      long startTime = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.isFailed()) {
        return playlist;
      }
      // Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms before startTime,
      // age exceeds the limit and the result is STALE. A timestamp later than startTime gives a
      // negative age, which is also STALE.
      long age = startTime - loader.timestamp;
      if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException ex) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is not interrupted. A pending or running load is marked cancelled, and the
   * expander is cancelled.
   */
  @Override
  public void onDestroy() {
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Any of the three cancel flags overrides whatever status loadPlaylist set, reporting
      // CANCELLED_LOADING instead.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is assigned before the broadcast, so a receiver calling
          // getCurrentPlaylist sees the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell STALE from NOT_FOUND or ERROR_LOADING. A loader
        // that reports failure without an exception leaves it at LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Builds a new playlist that keeps currentPlaylist's id, name, folder, source and modes,
      // with tracks taken from four string-array resources named by the extras.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist unexpandedPlaylist = currentPlaylist;
      if (unexpandedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = unexpandedPlaylist.id;
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty check here because "".equals(null) is false. savePlaylist
      // then rejects it with ERROR_SAVING.
      boolean saveAfterExpanding =
          ((!"".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

      Playlist expandedPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, unexpandedPlaylist.id);
        return;
      } else {
        if (unexpandedPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            expander =
                new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                    unexpandedPlaylist.name);
            if (expander != null) {
              // The extras are expected to hold string-array resource IDs.
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.path = unexpandedPlaylist.folder;
              expander.source = unexpandedPlaylist.source;
              expander.shuffleMode = unexpandedPlaylist.shuffleMode;
              expander.repeatMode = unexpandedPlaylist.repeatMode;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
      }
      // Cancellation can arrive from onStartCommand or onDestroy while addTracks or build runs, so
      // it is checked again after building.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // Order matters: AudioService is notified, then currentPlaylist is replaced and EXPANDED
        // is broadcast. Only after that does the optional save run, so its SAVED or error
        // broadcast arrives last.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
