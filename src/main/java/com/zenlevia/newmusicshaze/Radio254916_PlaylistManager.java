/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so the static isLoading, isSaving and
 * isExpanding checks can be answered from any Context. The loaded or expanded playlist is held in
 * a static field that other code reads through getCurrentPlaylist and replaces through
 * setCurrentPlaylist, and AudioService is told before any broadcast goes out. A cancel request
 * arrives through onStartCommand on the main thread and marks the in-flight loader or builder
 * cancelled, which the worker checks once the work returns.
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

public class Radio254916_PlaylistManager extends IntentService {
    /**
     * Loader of the current load or save; onDestroy and onStartCommand read it on the main thread
     * while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current expand, cancelled from the main thread in the same way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status given to setStatus; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on a cancel request; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is kept across service instances; load and expand replace it and save reads
     * it.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_PREFIX = "com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS";

    /**
     * Preferences file that setStatus writes and getStatus reads, under the STATUS key.
     */
    private static final String PREFERENCES_FILE = "com.zenlevia.newmusicshaze.Radio254916.PlaylistManager";

    private static final String PLAYLIST_STATUS = "STATUS";

    public Radio254916_PlaylistManager() {
        super("Radio254916_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable saved playlist
     * is accepted.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio254916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException; only the last
     * three set a status here, so after a cancel or failed load the status stays LOADING. Example:
     * with maxAge 86400000 and a file saved two days earlier, age is 172800000, above maxAge, so
     * the status becomes STALE.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so the age is measured from when the request started.
                final long timestamp = System.currentTimeMillis();
                loader.load(Radio254916_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;
                final long age = timestamp - loader.timestamp;
                // A negative age means the saved timestamp is ahead of the clock, and it counts as
                // stale too; a maxAge of 0 or less skips both checks.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.getPlaylist(Radio254916_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * UNKNOWN if nothing has been stored yet; a stored string must match a PlaylistStatus constant
     * name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * success ends as SAVED with a SAVED broadcast naming the file, and an IOException ends as
     * ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist so onDestroy can see it, but onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_PLAYLIST_SAVED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent1);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Commits synchronously, so a getStatus call from another component right after sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers read EXTRA_STATUS to learn which step failed; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent1 = new Intent();
        intent1.setAction(BROADCAST_ERROR);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent1.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent1);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they need no service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled on teardown, except while the status is
        // SAVING, so a save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, taking queued intents one at a time in arrival order.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before validation so isLoading is true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent
            // always sets 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation outranks a result: even a playlist already loaded is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a cancelled or failed loader
                    // that left LOADING; the status extra tells these apart.
                    final Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    intent3.putExtra(EXTRA_STATUS, status.name());
                    intent3.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent3);
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist; with none, it ends at once as
            // ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            Playlist newPlaylist = null;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // All four ids must name string-array resources; 0 is not a valid resource id and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off; a null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the old id, name, source, shuffle and repeat
                        // modes and folder, with the resource tracks added.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.path = playlist.folder;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during addTracks or build reports CANCELLED_EXPANDING even
                // if a playlist came back.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with loading, AudioService is told first, then the playlist becomes
                        // current and is broadcast, and only then is it saved if asked.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whichever playlist is current when this intent comes up in the queue.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread before the intent is queued, so it reaches work already running
        // on the worker; the cancel intent is still queued and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which again cancels any loader or builder still running
            // or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
