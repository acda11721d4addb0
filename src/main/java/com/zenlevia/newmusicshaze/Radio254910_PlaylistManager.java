/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Status lives in a volatile field and is also
 * written to private shared preferences, so the static query methods can read it from any context
 * without a service instance. A load reads a file through PlaylistLoader and keeps it only if its
 * timestamp is within the allowed age, storing it in the static currentPlaylist. An expand
 * rebuilds that playlist from four string-array resources through PlaylistBuilder and can then
 * save the result. Cancel is handled in onStartCommand on the calling thread, because the serial
 * queue would only reach it after the work it is meant to stop; onDestroy cancels pending work in
 * the same way, except during a save.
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

public class Radio254910_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; under the key PREFERENCE_STATUS it holds the name of a
     * PlaylistStatus constant, which getStatus turns back into the enum.
     */
    private static final String PREFERENCES = "com.zenlevia.newmusicshaze.Radio254910.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Action and broadcast strings are built from getActionPrefix, a static method, so they are
     * ready no matter where they sit in the static initialisation order.
     */
    public static final String ACTION_LOAD = Radio254910_PlaylistManager.getActionPrefix()
            + "action.LOAD";
    public static final String ACTION_EXPAND = Radio254910_PlaylistManager.getActionPrefix()
            + "action.EXPAND";
    public static final String ACTION_SAVE = Radio254910_PlaylistManager.getActionPrefix()
            + "action.SAVE";
    public static final String ACTION_CANCEL = Radio254910_PlaylistManager.getActionPrefix()
            + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            Radio254910_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            Radio254910_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            Radio254910_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            Radio254910_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Radio254910_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own prefix, separate from the action prefix; senders and receivers must
     * use these exact constants.
     */
    public static final String EXTRA_STATUS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared by every instance of the service: a successful load or expand sets it, and expand and
     * save read it, so a save acts on whichever of the two ran last.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only a cancel intent sets this, and only to true, so for the rest of this instance's life it
     * makes later load and expand requests report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    public Radio254910_PlaylistManager() {
        super("Radio254910_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age, whereas a load intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio254910_PlaylistManager.ACTION_LOAD, null, context, Radio254910_PlaylistManager.class);
        intent.putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio254910_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only for a load that was neither cancelled nor failed and is fresh
     * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the
     * status unchanged after a cancel or failure. Age is measured from the moment before the load
     * starts. Example: maxAge 86400000 and a timestamp two days old gives age 172800000, which is
     * above the limit, so the result is STALE and null. A timestamp in the future gives a negative
     * age, which is rejected unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // a cancelled or failed load returns no playlist and leaves the status as it is
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliSecs = now - loader.timestamp;
                    if ((maxAgeMilliSecs <= 0)
                            || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN if none has been written. setStatus only
     * stores values from name(), so valueOf gets a valid constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Radio254910_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(Radio254910_PlaylistManager.PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(Radio254910_PlaylistManager.PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED, and a PLAYLIST_SAVED broadcast
     * carries the filename.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Writing this into the shared loader field lets onStartCommand cancel it, but onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a static getStatus call made right after this
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(Radio254910_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Radio254910_PlaylistManager.PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened (for example
     * ERROR_SAVING or CANCELLED_EXPANDING). The filename and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio254910_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so callers outside
     * the service can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Radio254910_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio254910_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio254910_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and it is set here in onCreate, before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // allow SAVING to complete if it's already in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled whatever the status is, since saving never uses it.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio254910_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio254910_PlaylistManager.EXTRA_FILENAME);
                // A missing max-age extra defaults to one day (86400000 ms).
                final long maxAgeMilliSecs = intent
                        .getLongExtra(Radio254910_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns. The cancel flag, a cancelled
                    // loader, or a cancelled builder left over from an earlier expand in this
                    // instance all report CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio254910_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works from a local copy of the static playlist, so a change to
                // currentPlaylist during the build does not affect it.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(Radio254910_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio254910_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(Radio254910_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio254910_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio254910_PlaylistManager.EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag still sets
                    // saveAfter; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(Radio254910_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrives before the build starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the id, name, source, folder and shuffle
                                // and repeat modes of the current one; only its tracks come from
                                // the four string arrays.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                    builder.source = playlist.source;
                                    builder.path = playlist.folder;
                                    builder.shuffleMode = playlist.shuffleMode;
                                    builder.repeatMode = playlist.repeatMode;
                                    expandedPlaylist =
                                            builder.addTracks(files, titles, descriptions, trackTypeArray)
                                                    .build();
                                }
                            }
                        }
                    }
                    // The builder may be cancelled from the main thread during the build, so this
                    // is checked again before the result is used.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is EXPANDED, then the AudioService notice, then
                            // currentPlaylist is replaced and the broadcast is sent, and then any
                            // save, which moves the status on to SAVING and SAVED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // broadcast result to whoever - if anyone - is listening
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(Radio254910_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio254910_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(Radio254910_PlaylistManager.EXTRA_FILENAME));
            } else if (Radio254910_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a loader or
        // builder that is busy on the worker thread.
        if ((intent != null)
                && Radio254910_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // set the cancel flag to stop any loading or expanding currently in progress
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stops the service after the flags are set, so no more queued work follows once
            // cancel is requested.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
