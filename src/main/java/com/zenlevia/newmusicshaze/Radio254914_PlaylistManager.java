/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and may
 * reject it as stale, EXPAND rebuilds the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Results are shared through the static
 * currentPlaylist, the status persisted in SharedPreferences (read back by the static is*
 * helpers), and local broadcasts that carry the filename, playlist id or status. A CANCEL intent
 * is handled on the main thread in onStartCommand and flags the loader and builder that the worker
 * is using. EXPAND expects a playlist already set by LOAD or setCurrentPlaylist.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/expanding/saving
 * {@link Playlist}s asynchronously.
 * <p/>
 * Once loaded, broadcasts a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED message.
 * <p/>
 * Once (re)saved, broadcasts a PLAYLIST_SAVED message.
 * <p/>
 * Once expanded, broadcasts a PLAYLIST_EXPANDED message.
 */
public class Radio254914_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it before their
     * broadcasts, SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio254914_PlaylistManager() {
        super("Radio254914_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio254914_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of zero skips the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static final String PREFIX = "com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.";
    public static String getPrefix() {
        return PREFIX;
    }

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The extras and the preference file use a different prefix than PREFIX, so senders and
     * receivers must use these constants rather than build the strings.
     */
    public static final String EXTRA_FILENAME = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day (24 × 60 × 60 × 1000 ms), used when a LOAD intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static final String EXTRA_FILES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS";

    static final String SHARED_PREFERENCES_NAME = "com.zenlevia.newmusicshaze.Radio254914.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, throws or the file is
     * too old; the reason is left in status for the caller.
     */
    private Playlist loadPlaylistFile(
            final String filename,
            final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        // Reads the volatile field once so the whole load works with one loader.
        Playlist.PlaylistLoader loader = this.loader;

        Playlist playlist = null;

        try {
            // Taken before loading, so time spent reading the file does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed load that did not throw leaves status at LOADING.
            if (loader.isCancelled()
                    || loader.isFailed()) {
                // nothing to load
            } else {
                final long age = now - loader.timestamp;
                // Example: with the default max age of 86400000 ms and a file stamped 25 hours
                // ago, age is 90000000 ms and the playlist is STALE; a timestamp in the future
                // gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0
                        && (age < 0
                        || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    // The audio service is told of the new playlist here, before onHandleIntent
                    // checks for cancellation.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; setStatus always stores an enum name, so
     * valueOf gets a valid constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component given a context.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving in isSavingOrExpanding, so callers see the
     * service as busy for the whole expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any loading or expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // The loader is stopped by writing its state directly, while the builder has its own
        // cancel method.
        if (status != PlaylistStatus.SAVING // don't tear down the loader mid-save
                && loader != null
                && (loader.isPending()
                || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (builder != null
                && (builder.isPending()
                || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves the current {@link Playlist} according to the
     * intent's action.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day; createLoadIntent passes zero so
                // its loads never go stale.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (TextUtils.isEmpty(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Cancellation wins even when a playlist was read, giving CANCELLED_LOADING
                    // instead of LOADED.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (builder != null
                            && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sending so receivers calling getCurrentPlaylist see
                                // the new playlist.
                                currentPlaylist = playlist;

                                bcast.putExtra(EXTRA_FILENAME, filename);
                                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bcast);
                            }

                        } else {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded, e.g. STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already in place; with none, it ends at once in
                // ERROR_EXPANDING.
                final Playlist loaded = currentPlaylist;

                if (loaded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String playlistId = loaded.id;

                    // Each of these four extras must name a string-array resource for
                    // getStringArray to read.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving here; a null filename still passes and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist built = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        final Resources resources = getResources();
                        if (resources == null)
                        {
                            // no resources to expand from
                        } else {
                            builder = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // Playback settings, folder and source are carried over from the
                                // loaded playlist, so only the track list changes.
                                builder.shuffleMode = loaded.shuffleMode;
                                builder.repeatMode = loaded.repeatMode;
                                builder.path = loaded.folder;
                                builder.source = loaded.source;
                                built = builder.addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled mid-build reports CANCELLED_EXPANDING, even if build
                    // still returned a playlist.
                    if (builder != null
                            && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (built != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(built);

                        if (built != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded tracks.
                            currentPlaylist = built;

                            bcast.putExtra(EXTRA_PLAYLIST_ID, built.id);

                            broadcastManager.sendBroadcast(bcast);
                        }

                        // Runs on the same worker thread, so the SAVED broadcast follows the
                        // EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(built, filename);

                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Writes the playlist and broadcasts SAVED, or sets ERROR_SAVING and broadcasts an error for a
     * null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy and CANCEL can reach it; onDestroy leaves it running
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // nothing to save with
            } else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(bcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // long load or expansion is still running on the worker.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued; onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the shared preference together, so the static helpers and the
     * broadcasts agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call right after this returns the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; null filename or id extras are left out
     * rather than sent as null.
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(bcast);
    }
}
