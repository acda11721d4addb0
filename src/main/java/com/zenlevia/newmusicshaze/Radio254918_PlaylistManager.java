/*
 * Loads, expands and saves playlists on a background worker thread, and reports each outcome to
 * the rest of the app through local broadcasts. Requests arrive as intents with LOAD, EXPAND, SAVE
 * or CANCEL actions, and onHandleIntent handles them one at a time through loadPlaylist, a
 * playlist builder or savePlaylist. Every phase change goes through setStatus, which keeps the
 * status in a field and also in shared preferences, so the static isSaving, isLoading and
 * isExpanding queries can read it from any context. The playlist last loaded or expanded is held
 * in a static field, which EXPAND and SAVE read as their input. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks after its blocking
 * steps.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread, so fields touched by both are volatile.
 */
public class Radio254918_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save. loadPlaylist and savePlaylist replace it on each call,
     * and a CANCEL intent or onDestroy marks it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder for the current expansion, assigned only in the EXPAND branch; cancel() may be
     * called on it from the main thread while it builds.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; its name is copied into the ERROR and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist; broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand; checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    public Radio254918_PlaylistManager() {
        super("Radio254918_PlaylistManager");
        // This sets only the in-memory status; the status stored in preferences keeps its previous
        // value until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        final String PREFS_NAME = "com.zenlevia.newmusicshaze.Radio254918.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The prefs name and private mode must match setStatus, or the status written there is
        // never read here.
        SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // The UNKNOWN default here matters only if the key disappears between contains and
                // getString.
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isSaving(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        // EXPANDING counts as saving here and as loading in isLoading, so a running expansion
        // makes both queries true.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent aimed at this service, for use with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.action.LOAD",
                null, context, Radio254918_PlaylistManager.class);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check when loading
        long maxAge = 0L;
        // Without this extra, onHandleIntent would use its default age limit of one day,
        // 86,400,000 ms, and would report older files as STALE.
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

//<editor-fold desc="SERVICE OVERRIDES">
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so broadcasts need onCreate to have run first;
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so a save in progress is not marked
        // cancelled; an unfinished load is.
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch sets a starting status, then sets a final status and
     * sends one broadcast, except when an expansion is followed by a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            if ("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME");
                // The default of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, applies only when
                // the extra is absent; createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // When the filename is null, broadcastError leaves out the FILENAME extra.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist still returned a playlist.
                    if (cancelled
                        || ((storage != null) && storage.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    }
                    else {
                        // The playlist is null without a cancel, so the status is whatever
                        // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader itself reported failure.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            }
            else if ("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static current playlist is the input; when it is null, control skips to the
                // ERROR_EXPANDING broadcast below, with a null playlist id.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // The four resource ids default to 0; getStringArray throws
                    // Resources.NotFoundException for an id that is not a string array, so callers
                    // must supply all four.
                    final int titlesResId = intent.getIntExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int filesResId = intent.getIntExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id and name; the lines below copy its
                            // folder, source, repeat mode and shuffle mode.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] defaultTitles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] defaultTrackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.path = oldPlaylist.folder;
                                builder.source = oldPlaylist.source;
                                builder.repeatMode = oldPlaylist.repeatMode;
                                builder.shuffleMode = oldPlaylist.shuffleMode;
                                playlist = builder
                                        .addTracks(fileNames, defaultTitles, descriptions, defaultTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // A CANCEL arriving during build() cancels the builder, and this check reports
                    // it even when build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist, before broadcastExpanded swaps it
                        // in.
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcastExpanded makes the new playlist current before any save below.
                        broadcastExpanded(playlist, filename);
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so after a save the stored status no longer reads
                            // EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if ("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // cancel running task(s):
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, which ignores CANCEL, and returns the
        // restart mode set by IntentService.
        return super.onStartCommand(intent, flags, startId);
    }
//</editor-fold>

//<editor-fold desc="SAVE AND LOAD PLAYLIST FILE METHODS">
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null)
                || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    // The save blocks the worker thread, so the next queued intent waits until it
                    // returns.
                    storage.save(Radio254918_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedAction = new Intent();
                    playlistSavedAction.setAction("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedAction.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedAction.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedAction);
                } catch (IOException e) {
                    // Only IOException is caught here; any other exception from save propagates
                    // out of onHandleIntent.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null after a cancel, a loader failure, a stale timestamp, a missing file or an
     * IOException. Only the non-null path sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loaded = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                storage.load(Radio254918_PlaylistManager.this, filename);
                if (storage.isCancelled() || storage.isFailed()) {
                    return loaded;
                }
                // With a limit of 86,400,000 ms, a timestamp 90,000,000 ms before now gives an age
                // of 90,000,000, which is over the limit, so the file is STALE. A future timestamp
                // gives a negative age, which is also STALE. A limit of 0 skips both checks.
                long age = now - storage.timestamp;
                if ((maxAgeMillisecs > 0L) 
                    && ((age < 0L) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return loaded;
                }
                loaded = storage.getPlaylist(Radio254918_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
//</editor-fold>

//<editor-fold desc="BROADCAST METHODS">
    private void broadcastLoaded(Playlist loaded, String filename) {
        if (loaded != null) {
            Intent playlistLoadedAction = new Intent();
            playlistLoadedAction.setAction("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedAction.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the loaded playlist.
            currentPlaylist = loaded;
            playlistLoadedAction.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", filename);
            playlistLoadedAction.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            broadcastManager.sendBroadcast(playlistLoadedAction);
        }
    }

    private void broadcastExpanded(Playlist expanded, String filename) {
        if (expanded != null) {
            Intent playlistExpandedAction = new Intent();
            playlistExpandedAction.setAction("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistExpandedAction.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = expanded;
            playlistExpandedAction.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(playlistExpandedAction);
        }
    }

    /**
     * STATUS comes from the status field, so setStatus must run before each call; FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zenlevia.newmusicshaze.Radio254918.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String PREFS_NAME = "com.zenlevia.newmusicshaze.Radio254918.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
//</editor-fold>
}
