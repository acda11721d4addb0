/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Callers build request intents (createLoadIntent for loading) and start the service;
 * onHandleIntent dispatches on the action to loadPlaylist, the expansion branch or savePlaylist.
 * Progress is kept both in the status field and in SharedPreferences through setStatus, so static
 * helpers such as isLoadingOrExpanding can read it without a service instance. The static
 * currentPlaylist holds the last loaded or expanded playlist and is the input to both expand and
 * save, so a load or expand must come first. Cancel intents are caught in onStartCommand on the
 * main thread, which flips the volatile flags that the worker checks.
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

/**
 * Loads, saves and expands Playlists in the background.
 */
public class Radio254919_PlaylistManager extends IntentService {

    //Intent Actions for directing the PlaylistManager. These are prefixed with getActionPrefix().
    private static final String ACTION_SUFFIX_LOAD = "action.LOAD";
    private static final String ACTION_SUFFIX_SAVE = "action.SAVE";
    private static final String ACTION_SUFFIX_EXPAND = "action.EXPAND";
    private static final String ACTION_SUFFIX_CANCEL = "action.CANCEL";

    //BROADCAST Intent Actions for notifying receivers of successful or unsuccessful operations.
    //These are prefixed with getActionPrefix().
    private static final String BROADCAST_SUFFIX_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_SUFFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    //Parameters
    public static final String EXTRA_FILENAME = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME";
    /**
     * Read in onHandleIntent with a default of 86400000 ms when the extra is absent; a value of 0
     * or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS";
    //Resource ids of the string arrays used to expand the current playlist
    private static final String EXTRA_FILES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //The playlist most recently loaded or expanded
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so once set, every later load
     * or expand handled by this service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //Broadcaster to broadcast message Intents to local receivers
    private LocalBroadcastManager broadcaster;


    /**
     * IntentService needs a worker thread name passed to super.
     */
    public Radio254919_PlaylistManager() {
        super("Radio254919_PlaylistManager");
    }


    //Intent that loads the given playlist file; a max age of 0 skips the staleness check
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component and the prefixed action are what start this service and what
        // onHandleIntent matches on.
        Intent load = new Intent(getActionPrefix() + ACTION_SUFFIX_LOAD, null, context, Radio254919_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, stale, missing or
     * hit an I/O error; a non-null result is also handed to AudioService.onPlaylistLoaded before
     * it returns. The cancelled and failed cases set no status here, leaving onHandleIntent to
     * tell them apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before loading, so the age measures how old the file was when the request
                // began, not after a slow read.
                long mStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist; //Loading was cancelled or failed

                // Example: start 100000 and timestamp 40000 give an age of 60000; with a max age
                // of 50000 the result is STALE and null, without building a Playlist. A negative
                // age, from a timestamp later than the start, is treated as stale as well.
                long mFileAgeMilliseconds = mStartTime - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (mFileAgeMilliseconds < 0 || mFileAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException eFileNotFound) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of the not-loaded broadcast can tell the two apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException eIO) {
                eIO.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so any component can ask what the service is doing; returns
     * UNKNOWN when nothing has been stored yet. The preference file name and key must match the
     * ones written in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            statusToReturn = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusToReturn;
    }

    /**
     * Shared prefix for every request action and broadcast action; receivers must register for the
     * prefixed names.
     */
    public static String getActionPrefix() {
        return "com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; on success it sets SAVED,
     * broadcasts PLAYLIST_SAVED with the filename and returns, while every other path, including
     * an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field; onDestroy leaves it running because status is
            // SAVING at this point.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + BROADCAST_SUFFIX_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;

                } catch (IOException eIO) {
                    eIO.printStackTrace();
                    //The code after the try-catch sets ERROR_SAVING

                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus statusToSet) {
        // The field is updated first, then the name is persisted with commit(), which writes
        // synchronously, so the stored status is in place before any broadcast sent after this
        // call.
        status = statusToSet;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", statusToSet.name());
                editor.commit();
            }
        }
    }

    /**
     * Helper method to broadcast an error of some kind.
     */
    private void broadcastError(String filename, String playlistId) {
        // Error broadcasts always carry the current status name, so setStatus must be called
        // before this method; filename and playlist id are added only when non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_SUFFIX_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus of any instance
     * of the service, even after it has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    //Lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast path in onHandleIntent, savePlaylist and
        // broadcastError uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled, but not while status is SAVING,
        // so a write in progress is left to finish.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; //Interrupt loading, but not saving
        // A cancelled expander makes the expand branch see isCancelled() and report
        // CANCELLED_EXPANDING.
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //Cancel requests are handled in onStartCommand, which sets the cancelled flag
        if(intent != null) {
            String action = intent.getAction();

            // Each request action is compared with the prefix added; an action matching none of
            // the three branches, such as a queued cancel intent, does nothing.
            if((getActionPrefix() + ACTION_SUFFIX_LOAD).equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so this one-day default applies only to
                // intents that lack the extra.
                long MaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // default 1 day

                // A null or empty name is rejected before any loader is created, with
                // ERROR_LOADING in the error broadcast.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, MaxAgeMilliseconds);


                // Cancellation is checked before the null result, so a load cut short by
                // onStartCommand or onDestroy reports CANCELLED_LOADING instead of
                // PLAYLIST_NOT_LOADED.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The status left by loadPlaylist, such as STALE or NOT_FOUND, goes out in
                    // EXTRA_STATUS so receivers can tell why nothing was loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + BROADCAST_SUFFIX_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if((getActionPrefix() + ACTION_SUFFIX_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                Resources resources;
                // Snapshot of the static field, so a setCurrentPlaylist call during expansion does
                // not change which playlist is expanded.
                Playlist loadedPlaylist = currentPlaylist;
                String[] files, titles, descriptions, trackTypes;

                if(loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    String fileName;
                    boolean saveAfterExpanding;

                    // Each of the four string-array resource ids defaults to 0 when its extra is
                    // missing.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this request ran is caught here, before any
                    // resource arrays are read.
                    if(cancelled) {
                        //Cancelled before this request was handled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if(loadedPlaylist != null) {
                        resources = this.getResources();
                        if(resources != null) {
                            // The builder takes the loaded playlist's id and name, and the lines
                            // below copy its folder, shuffle mode, source and repeat mode, so the
                            // expanded playlist keeps that identity and those settings before
                            // tracks from the four arrays are added.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {

                                files = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.path = loadedPlaylist.folder;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.source = loadedPlaylist.source;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // Checked after build, so a cancel from onStartCommand or onDestroy during
                    // expansion reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED); //Set before broadcasting so receivers read the new status

                        // Receives the expanded playlist, the same one that becomes currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + BROADCAST_SUFFIX_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand works on it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs only after the expanded broadcast, so its SAVING, SAVED or
                        // ERROR_SAVING status follows EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no playlist has been loaded or set, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if((getActionPrefix() + ACTION_SUFFIX_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the cancel is sent, unlike onHandleIntent, which
        // would wait behind the request being cancelled.
        if(intent != null && (getActionPrefix() + ACTION_SUFFIX_CANCEL).equals(intent.getAction())){
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Asks the service to stop once the queue allows, which leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent matches no branch
        // for it.
        return super.onStartCommand (intent, flags, startId);
    }
}
