/*
 * Keeps one active audio cache map (cacheMap, named by currentFile) and drives four helper
 * services over local broadcasts: a file downloader, a saver, a loader and an updater. Requests
 * arrive as onStartCommand actions or as calls on the bound instance, and each helper's reply is
 * checked against savingFile, loadingFile, currentFile or pendingUrls so that replies for other
 * work are ignored. Downloads queued here raise activeDownloads and run in the foreground; when
 * the count falls to zero the map is saved if it changed and the foreground notification is
 * removed. Unsaved changes are found by comparing lastLoadedTime, raised on every status change or
 * load, with lastSavedTime, set only from a confirmed save. A static name-to-map registry outlives
 * any single instance and holds each map under its cache file name.
 */
package com.zenlevia.newmusicshaze;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a cache folder and keeps track of them in an AudioCacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted there but trigger no
     * work.
     */
    public static final String ACTION_START = "com.zenlevia.newmusicshaze.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.zenlevia.newmusicshaze.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.zenlevia.newmusicshaze.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.zenlevia.newmusicshaze.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.zenlevia.newmusicshaze.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to subscribers through
     * localBroadcastManager.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.zenlevia.newmusicshaze.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.zenlevia.newmusicshaze.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.zenlevia.newmusicshaze.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.zenlevia.newmusicshaze.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.zenlevia.newmusicshaze.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.zenlevia.newmusicshaze.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.zenlevia.newmusicshaze.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.zenlevia.newmusicshaze.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.zenlevia.newmusicshaze.AudioCache.broadcast.SAVED";

    /**
     * Extra keys used both in requests sent to the helper services and when reading their replies;
     * EXTRA_FROM_URI carries an item's URL, which is also its key in the cache map.
     */
    public static final String EXTRA_STATUS = "com.zenlevia.newmusicshaze.extra.STATUS";
    public static final String EXTRA_FILE = "com.zenlevia.newmusicshaze.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.zenlevia.newmusicshaze.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zenlevia.newmusicshaze.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.zenlevia.newmusicshaze.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenlevia.newmusicshaze.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.zenlevia.newmusicshaze.extra.KEY";
    public static final String EXTRA_PATH = "com.zenlevia.newmusicshaze.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.zenlevia.newmusicshaze.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.zenlevia.newmusicshaze.extra.AUTOPLAY";
    public static final String EXTRA_TIMESTAMP = "com.zenlevia.newmusicshaze.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.zenlevia.newmusicshaze.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenlevia.newmusicshaze.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_MERGE_AND_DELETE = "com.zenlevia.newmusicshaze.extra.MERGE_AND_DELETE";
    public static final String EXTRA_PROGRESS_BYTES = "com.zenlevia.newmusicshaze.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.zenlevia.newmusicshaze.extra.TOTAL_BYTES";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.zenlevia.newmusicshaze.extra.ONLY_IF_CHANGED";

    /**
     * Channel id used by the download notification builder; the channel itself is only created on
     * API 26 and later in onCreate.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Optional outside listener that gets each status change after the broadcast has gone out; it
     * may be null, so it is checked before each call.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Receives status changes of the cache map, marks the map as changed and broadcasts the new status.
     */
    private AudioCacheListener.StatusListener internalStatusListener = new AudioCacheListener.StatusListener() {

        @Override
        public final void onStatusChanged(String _key, CacheItem.CacheState _status) {

            // Raising lastLoadedTime marks the map as changed, so hasUnsavedChanges stays true
            // until a save that started after this moment completes.
            lastLoadedTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as the enum constant's name string, with the item key under
            // EXTRA_FILE.
            broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
            broadcastIntent.putExtra(EXTRA_FILE, _key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(_key, _status);
            }
        }
    };

    /**
     * Error broadcast with an empty file extra and no message, used when a save, load or download
     * fails without a usable message.
     */
    final void broadcastError() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcast that names the item it concerns and carries a readable message, used for
     * failed file deletions.
     */
    final void broadcastErrorMessage(String _path, String _error) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, _error);
        broadcastIntent.putExtra(EXTRA_FILE, _path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for downloads finished through the downloader for the current map and also for those
     * finished through the updater, so subscribers see one event type for both routes.
     */
    final void broadcastDownloaded(String _from, String _path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, _from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, _path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the name under EXTRA_FILENAME, unlike the downloaded and deleted broadcasts which
     * use EXTRA_FROM_URI and EXTRA_TO_PATH; used when a save or load of a cache file is cancelled.
     */
    final void broadcastCancelled(String _path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, _path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells subscribers that the file stored for the item key _from was removed from disk at
     * _path.
     */
    final void broadcastDeleted(String _from, String _path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, _from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, _path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent once a loaded cache file has been switched to or merged into the current map.
     */
    final void broadcastLoaded(String _path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, _path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Activate a cache file, loading it in the background if it isn't held in memory yet.
     *
     * @param _path       Path to cache file
     * @param _useCurrent If set, merge the current cache map into the one held in memory.
     */
    private void switchCache(String _path, boolean _useCurrent) {

        // A map found in the static registry is reused; otherwise an empty map is created,
        // registered under _path and filled later when the loader reports back.
        AudioCacheMap cacheObject = getCacheMap(_path);

        if (cacheObject == null) {
            // create new cache object
            AudioCacheMap newMap = new AudioCacheMap(deleteListener);
            // Seeding the new map from the current one keeps items known before the switch, for
            // example those added while no cache file was named.
            if (_useCurrent && cacheMap != null) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(_path, cacheMap);
            // The load runs in the background; the map is usable at once and items arrive when the
            // LOADED reply is handled.
            startLoader(_path);
        } else {
            // onDestroy clears both listeners, so a map kept in the registry from an earlier
            // instance needs them attached again before use.
            cacheObject.deleteListener = deleteListener;
            cacheObject.statusListener = internalStatusListener;

            // The identity check keeps a map from being merged into itself when the current map is
            // already the registered one.
            if (_useCurrent && cacheMap != null && cacheObject != cacheMap) {
                cacheObject.mergeFrom(cacheMap);
            }

            cacheMap = cacheObject;
        }

        // Set last because loader replies are accepted only when their file name equals
        // currentFile, so the LOADED reply for this path will be applied.
        currentFile = _path;
    }

    /**
     * Check to see if the cache map has changes that haven't yet been
     * saved to disk.
     */
    private boolean hasUnsavedChanges() {

        // Example: a load at 1000 ms sets lastLoadedTime to 1000; a save then starts and snapshots
        // 1000; a status change at 1200 ms raises lastLoadedTime to 1200; when SAVED arrives
        // lastSavedTime becomes 1000, so 1200 > 1000 still reports unsaved changes.
        return lastLoadedTime > lastSavedTime;
    }

    /**
             * Lazily creates the builder for the download notification.
             */
            private NotificationCompat.Builder getNotificationBuilder() {

                // Built once and reused, so the content text and progress set for one build carry
                // into later builds until they are overwritten.
                if (notificationBuilder == null) {

                    // Ongoing and alerting only once, so repeated progress updates replace the
                    // same notification quietly rather than making new alerts.
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
                }

                return notificationBuilder;
            }

    /**
     * Creates the notification channel and registers the receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // start with the empty cache unless we previously created
        // a cache and it's still active.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A fresh map replaces null or the EMPTY instance before a listener is attached to it.
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Attaching the internal listener makes every status change both broadcast and mark the
        // map as unsaved.
        cacheMap.statusListener = internalStatusListener;

        /* Register the receiver to listen for the file downloading service */
        if (downloaderReceiver == null) {
            // These action strings must match exactly what the downloader broadcasts, or its
            // replies never arrive here.
            IntentFilter downloadedFilter = new IntentFilter("com.zenlevia.newmusicshaze.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.zenlevia.newmusicshaze.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.zenlevia.newmusicshaze.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.zenlevia.newmusicshaze.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.zenlevia.newmusicshaze.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        /* Register the receiver to listen for the cache saver service */
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // An empty savingFile means no save is running; startSaver compares each requested
                // path against it.
                savingFile = "";
            }
        }

        /* Register the receiver to listen for the cache loader service */
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // An empty loadingFile means no load is running; startLoader compares each
                // requested path against it.
                loadingFile = "";
            }
        }

        /* Register the receiver to listen for the cache updater service */
        if (updaterReceiver == null) {
            // The updater reports on downloads whose cache file differs from the current one and
            // which were handed over from the downloader receiver.
            IntentFilter updateFilter = new IntentFilter("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that no helper reply changes state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save any changes made while we are shutting down
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map retained in the registry from calling back into
            // this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Both times are wall-clock milliseconds; lastSavedTime is only ever copied from a snapshot of
     * lastLoadedTime, never taken from the clock.
     */
    private long lastSavedTime = 0;
    private long lastLoadedTime = 0;

    /**
     * Kick off a background save task if the cache map has changed.
     */
    private void saveIfChanged() {

        // Does nothing when no cache file is named, because startSaver ignores an empty path.
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in preferences that a cache file doesn't exist
     * so that it isn't read from disk again.
     */
    private static void markNotFound(Context _context, String _audioCache) {

        // The flag is stored under "notfound_" plus the file name in the private
        // "AudioCacheService" preferences, the same key loadCache reads to skip the file.
        if (_audioCache != null && _audioCache.length() > 0) {
            SharedPreferences sharedPref = _context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + _audioCache, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * hold a reference to each audio cache map for each audiocache file we have loaded
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Passing a null map removes the entry for _path; a null or empty path changes nothing.
     */
    public static void putCacheMap(String _path, AudioCacheMap _cacheMap) {

        if (_path != null && _path.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                if (audioCacheMaps == null) {
                    return;
                }
            }

            if (_cacheMap != null) {
                audioCacheMaps.put(_path, _cacheMap);
            } else {
                audioCacheMaps.remove(_path);
            }
        }
    }

    /**
     * Returns null for a null or empty path, before anything was registered, or when no map is
     * held for that name.
     */
    public static AudioCacheMap getCacheMap(String _path) {

        if (_path != null && _path.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(_path);
            }
        }
        return null;
    }

    /**
     * Turns each file deletion reported by a cache map into a DELETED broadcast, or into an error
     * broadcast with a message naming the path when the deletion failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String _key, String _path, boolean _deleted) {

            if (_deleted) {
                broadcastDeleted(_key, _path);
            } else {
                broadcastErrorMessage(_key, getString(R.string.unable_to_delete_file, _path));
            }
        }
    };

    /**
     * Starts as a fresh map so the bound methods work before any cache file is named;
     * package-private, so other classes in the package read it directly.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Name of the cache file whose save is running, or empty; savingLoadedTime holds
     * lastLoadedTime as it was when that save started.
     */
    private String savingFile;
    private long savingLoadedTime = 0;

    private void startSaver(String _path, AudioCacheMap _cacheMap) {

        if (_path != null && _path.length() > 0) {
            // One save per file at a time: a second request for the path already in savingFile is
            // dropped rather than queued, while a different path replaces savingFile.
            if (_cacheMap != null && !_path.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, and the map is registered under that name
                // just before the saver is started.
                AudioCacheService.putCacheMap(_path, _cacheMap);
                intent.putExtra(EXTRA_FILENAME, _path);
                savingFile = _path;
                // This snapshot, not the clock at completion, becomes lastSavedTime, so changes
                // made during the save still count as unsaved.
                savingLoadedTime = lastLoadedTime;
                // Started as a foreground service, which ContextCompat routes to startService on
                // versions before API 26.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Every reply is ignored unless its file name equals savingFile, so late replies for an
     * earlier, replaced save do nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {

                    // Marks everything up to the snapshot as saved; see hasUnsavedChanges for a
                    // worked example.
                    lastSavedTime = savingLoadedTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // there can be only one pending file.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // A load deferred behind the save is started once the save ends, whether
                        // it succeeded, was cancelled or failed.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // there can be only one pending file.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {

                    // The error broadcast carries no message and an empty file extra, while
                    // savingFile is cleared so a later save of the same file can start.
                    broadcastError();
                    savingFile = "";

                    // there can be only one pending file.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Local broadcast manager used to notify subscribers and to receive the helper services' broadcasts.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Count of downloads started through download that have not yet finished, been cancelled or
     * failed; the service stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action string; unknown actions fall through with no work.
        String action = intent.getAction();

        // START and SET_ITEM need no work here
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing file name falls back to currentFile, and stays empty when no
                // cache file is named.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED set and no unsaved changes the save is skipped; without the
                // flag the save always starts.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                startLoader(filename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // EXTRA_OVERWRITE becomes the _force argument, so a true value skips the
                    // already-cached check in download.
                    download(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * URLs whose downloads this instance queued or saw start, used to decide whether a reply
     * should lower activeDownloads; created lazily and set back to null once emptied.
     */
    private Set<String> pendingUrls;

    private void addPending(String _url) {

        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(_url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String _from) {

        return pendingUrls != null && _from != null && pendingUrls.contains(_from);
    }

    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles downloader replies for the current map, or for any URL the current map holds even
     * when the reply names another cache file; DOWNLOADED replies naming another file are also
     * passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCache = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: with currentFile "a.cache", a reply tagged "b.cache" gives false here, but
            // its URL is still handled below if cacheMap has an item for it.
            boolean currentMapDownload = audioCache != null && audioCache.equals(currentFile);

            if ("com.zenlevia.newmusicshaze.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                /* broadcast to subscribers, we have started downloading a file */
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentMapDownload || cacheMap.hasItem(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URL as pending makes the later DOWNLOADED, CANCELLED or
                        // ERROR reply lower activeDownloads even when it is tagged with another
                        // cache file.
                        addPending(from);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, from);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.zenlevia.newmusicshaze.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentMapDownload || cacheMap.hasItem(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the item marked.
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // The play request travels through the downloader with the download; a
                        // cancelled PendingIntent is ignored so the rest of the handling still
                        // runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore this
                                }
                            }
                        }

                        // Must be decided before the URL leaves pendingUrls, because isPending
                        // reads that set.
                        boolean decrementDownloads = currentMapDownload || isPending(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(from, path);

                        // only decrement active download count if action queued by current service
                        if (decrementDownloads) {
                            // Clamped at zero; on reaching zero the map is saved if it changed and
                            // stopForeground(true) also removes the download notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // task was queued by another service, send to updater service to handle
                    if (!currentMapDownload) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // All three values are required; a reply without a cache file name, URL or
                        // path is not forwarded.
                        if (audioCache != null && audioCache.length() > 0 && from != null && from.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.zenlevia.newmusicshaze.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so the explicit puts
                                // below win over any extras with the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCache);
                            updateIntent.putExtra(EXTRA_KEY, from);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentMapDownload || cacheMap.hasItem(from)) {
                        // Missing byte counts default to 0, which the notification shows as no
                        // progress.
                        long current = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        /* show the download progress in the notification */
                        String filename = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps only the last path segment, for example "/files/cache/song.mp3"
                        // gives "song.mp3"; backslashes are tried only when no forward slash
                        // exists, and a path with neither is shown whole.
                        if (path != null) {
                            filename = path;
                            int lastSlash = filename.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = filename.lastIndexOf('\\');
                            if (lastSlash >= 0) filename = filename.substring(lastSlash + 1);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Uses the same id as startForeground in download, so progress replaces
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentMapDownload || cacheMap.hasItem(from)) {
                        // The cancellation is recorded in the item's status; unlike errors, no
                        // broadcast goes to subscribers from here.
                        cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                        boolean decrementDownloads = currentMapDownload || isPending(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // only decrement active download count if action queued by current service
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentMapDownload || cacheMap.hasItem(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is forwarded without a file extra; otherwise the
                        // generic error with an empty file extra is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean decrementDownloads = currentMapDownload || isPending(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // only decrement active download count if action queued by current service
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Replies are keyed by EXTRA_KEY, the item URL; only keys still in pendingUrls lower
     * activeDownloads, since others were never counted by this instance.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // The play request copied into the updater intent from the downloader reply is
                    // fired here once the other cache file was updated.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore this
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; the pending branch also removes the key
                    // and lowers the count.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // if we queued the item for download
                        // we decrement the active download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancelled update of a pending key ends that download for counting
                    // purposes, even though no broadcast is sent.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // if we queued the item for download
                        // we decrement the active download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    // Update errors are not broadcast; a pending key only lowers the count, saving
                    // and leaving the foreground at zero.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * loadingFile names the cache file whose normal load is running, or is empty; pendingFile
     * names a load waiting for a save to finish, started by the saver receiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private String loadingFile;
    private String pendingFile = "";

    /**
     * A request for the file already loading is dropped; a different path replaces loadingFile, so
     * replies for the earlier load are then ignored.
     */
    final void startLoader(String _path) {

        if (_path != null && _path.length() > 0) {
            if (!_path.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, _path);
                loadingFile = _path;
                // Started with startService, not as a foreground service as the saver is.
                startService(intent);
                // The pending entry is cleared because the load it was waiting for has now begun.
                if (_path.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of loads told apart by EXTRA_MERGE_AND_DELETE: merge loads from loadCache,
     * which fold another file into the current map and delete it, and normal loads from
     * startLoader for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge loads are not tracked in loadingFile, so they can run next to a normal
                    // load.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;

                        // merge the loaded items into the current cache, then delete the file
                        // and take it out of memory
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded items are read from the registry under the loaded file
                            // name; when nothing is registered there nothing merges and no LOADED
                            // broadcast is sent.
                            AudioCacheMap useMap = AudioCacheService.getCacheMap(filename);
                            if (useMap != null) {
                                loaded = true;

                                useMap.deleteListener = deleteListener;
                                useMap.statusListener = internalStatusListener;

                                if (useMap != cacheMap && cacheMap != null) {
                                    // The current map's items go into the loaded map, which then
                                    // becomes the current map and is registered under currentFile
                                    // in place of the old one.
                                    useMap.mergeFrom(cacheMap);
                                }
                                cacheMap = useMap;
                                AudioCacheService.putCacheMap(currentFile, cacheMap);

                                // delete this file from disk
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(deleteComplete);
                                    task.execute(cacheFilePath);
                                }

                                // Recording the file as missing makes later loadCache calls skip
                                // it rather than try to load it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        // The loaded file's registry entry is dropped, since its
                                        // items now live under currentFile.
                                        audioCacheMaps.remove(filename);
                                    }
                                }
                            }
                        }

                        if (loaded) {
                            lastLoadedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still the current one;
                        // loads overtaken by a later switch are dropped here.
                        if (filename.equals(currentFile)) {
                            // switchCache finds the map registered for the file and merges the
                            // existing current map into it when the two differ.
                            switchCache(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastLoadedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFile lets startLoader load the same file again
                            // later.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge load is only recorded; for a normal load it is
                // reported as an error if it matches the running load.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge loads are silent; only the running normal load reports one
                // and clears loadingFile.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Completion callback for merged cache files deleted from disk; its result is not used.
     */
    private FileDeleteTask.DeleteCompleteListener deleteComplete = new FileDeleteTask.DeleteCompleteListener() {

        @Override
        public void onComplete(boolean result) {
            // do nothing.
        }
    };

    /**
     * Empty when no cache file is named; saves and loads with an empty name are ignored.
     */
    private String currentFile = "";

    /**
     * Sets the audio cache file to use
     */
    public final void setActiveCache(String _path) {

        // Four cases: no map switches without merging; the same file does nothing; no current file
        // switches and carries the unnamed map's items into the new file; otherwise the current
        // map is registered and saved, then the switch happens without merging.
        if (_path.length() > 0) {
            if (cacheMap == null) {
                switchCache(_path, false);
                return;
            }

            if (_path.equals(currentFile)) {
                // we are already loaded.
                return;
            }

            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(_path, true);
                return;
            }

            // The outgoing map is registered under its own name so it stays in memory if this file
            // is switched back to later.
            putCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
            switchCache(_path, false);
        }
    }

    /**
     * Loads a cache file in the background to be merged into the current cache map and then deleted,
     * unless the file is known not to exist or is the current one.
     */
    public final void loadCache(String _path) {

        // Runs only when the file is not marked missing and is not the current file, since merging
        // the current file into itself would delete it.
        if (_path.length() > 0) {

            boolean fileNotFound = false;
            if (_path.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    fileNotFound = sharedPref.getBoolean("notfound_" + _path, false);
                }
            }

            if (!fileNotFound && !_path.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, _path);
                // EXTRA_MERGE_AND_DELETE makes the loader receiver merge and delete this file
                // rather than switch to it.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Saves the current map under _path; the name is not checked against currentFile.
     */
    private void saveCache(String _path) {

        startSaver(_path, cacheMap);
    }

    /**
     * Returns the cache item for a URL, or an empty item if there is no cache map.
     */
    public final CacheItem getItem(String _path) {

        if (cacheMap != null) {
            return cacheMap.getItem(_path);
        }
        return CacheItem.empty();
    }

    /**
     * Checks whether the cache map has an item for a URL
     */
    public final boolean hasItem(String _path) {

        if (cacheMap != null) {
            return cacheMap.hasItem(_path);
        }
        return false;
    }

    /**
     * Sets the flag of a cache item.
     */
    public final void setItemFlag(String _path, boolean _flag) {

        if (cacheMap != null) {
            cacheMap.setFlag(_path, _flag);
        }
    }

    /**
     * Sets the status of a cache item.
     */
    public final void setItemStatus(String _path, CacheItem.CacheState _status) {

        if (cacheMap != null) {
            cacheMap.setStatus(_path, _status);
        }
    }

    /**
     * Sets the progress of a cache item.
     */
    public final void setProgress2(String _path, int _progress) {

        if (cacheMap != null) {
            cacheMap.setProgress(_path, _progress);
        }
    }

    /**
     * See if we have a URL already in the cache
     */
    public final boolean isCached(String _path) {

        if (cacheMap != null) {
            return cacheMap.isCached(_path);
        }
        return false;
    }

    /**
     * Returns the audio cache path for a given URL
     */
    public final String getItemPath(String _path) {

        if (cacheMap != null) {
            return cacheMap.getItemPath(_path);
        }
        return "";
    }

    /**
     * Returns the path in the cache folder of a cache item's stored file name
     */
    public final String getCachePath(String _fileName) {

        if (cacheMap != null) {
            // Joins the map's cache directory with the stored file name; empty when there is no
            // map.
            return new File(cacheMap.getCacheDir(), _fileName).getPath();
        }
        return "";
    }

    /**
     * Queue a download to occur in the background.
     *
     * @return true if completed or queued, else false
     */
    public final boolean download(String _path, boolean _force, boolean _autoPlay, PendingIntent _playIntent) {

        // A URL already pending returns true without starting a second download.
        if (isPending(_path)) {
            return true;
        }

        if (cacheMap != null && _path != null && _path.length() > 0) {

            // check to see if the file is already in the cache and handle that case (unless we are forcing an overwrite)
            if (!_force && cacheMap.isCached(_path)) {

                String fName = cacheMap.getItemPath(_path);
                File file = new File(fName);

                // if the file has since been removed from disk then attempt to download it.
                if (file.exists()) {

                    // Found on disk: the item becomes READY and ALREADY_IN_CACHE carries the
                    // existing path, with no download started.
                    cacheMap.setStatus(_path, CacheItem.CacheState.READY);
                    Intent completeIntent = new Intent();
                    completeIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra(EXTRA_FROM_URI, _path);
                    completeIntent.putExtra(EXTRA_TO_PATH, fName);
                    localBroadcastManager.sendBroadcast(completeIntent);

                    return true;
                }
            }

            // With caching turned off nothing is queued and the method returns false.
            if (CacheSettings.isCachingEnabled()) {

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count rises before startForeground so that a finishing reply for any earlier
                // download cannot drop the foreground state meant for this one.
                activeDownloads++;
                // Shares the notification id used for progress, so progress updates replace this
                // notification.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(_path, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getCacheDir());
                // The cache folder must exist before getDownloadPath is asked for the target path.
                dir.mkdirs();

                // set it after the folder is created.
                String path = cacheMap.getDownloadPath(_path);

                cacheMap.setPath(_path, path);

                Intent mIntent = new Intent(this, FileDownloader.class);
                mIntent.putExtra(EXTRA_FROM_URI, _path);
                mIntent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(_path));
                mIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                mIntent.putExtra(EXTRA_AUTOPLAY, _autoPlay);
                // Tagging the request with currentFile lets replies be matched to this map, or
                // forwarded to the updater if the active file has changed meanwhile.
                mIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                mIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (_playIntent != null)
                    mIntent.putExtra(EXTRA_AUTOPLAY_INTENT, _playIntent);
                // The downloader always receives OVERWRITE false; _force only skips the
                // already-cached check above.
                mIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // Responses of type text/html are listed as not acceptable, so the downloader can
                // reject a page returned instead of audio.
                mIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                startService(mIntent);
                // Added after the service is started; from here isPending makes repeated calls
                // return true.
                addPending(_path);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads a file to the audio cache folder without overwriting a cached copy.
     */
    public final boolean downloadItem(String _path) {

        // A non-forced download with no autoplay; a file already on disk is reported as already in
        // cache.
        return download(_path, false, false, null);
    }

    /**
     * Stops a download that was queued to occur in the background
     */
    public final void cancelDownload(String _path) {

        // Only QUEUED or DOWNLOADING items are cancelled; the outcome arrives later as a
        // downloader CANCELLED reply, which updates status and count.
        if (cacheMap != null && _path != null && _path.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(_path);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                Intent mIntent = new Intent("com.zenlevia.newmusicshaze.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                mIntent.putExtra(EXTRA_FROM_URI, _path);
                mIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                mIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                startService(mIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Clients get this instance through the binder and call the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    public final boolean deleteItem(String _path) {

        // Returns false when there is no map, the URL is empty, caching is off or the item is not
        // cached; a cached item returns true even when its path is empty.
        if (cacheMap != null && _path != null && _path.length() > 0 && CacheSettings.isCachingEnabled()) {

            if (cacheMap.isCached(_path)) {

                final String path = cacheMap.getItemPath(_path);
                if (path != null && path.length() > 0) {
                    // first, check to see if the file exists.
                    File file = new File(path);
                    if (file.exists()) {
                        // delete from disk.
                        final String url = _path;
                        // The deletion runs in the background; only on success is the item
                        // unflagged, set to READY and DELETED broadcast, otherwise an error names
                        // the path.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCompleteListener() {

                                    @Override
                                    public void onComplete(boolean result) {

                                        if (result) {
                                            cacheMap.setFlag(url, false);
                                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                            broadcastDeleted(url, path);
                                        } else {
                                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        task.execute(path);
                        return true;
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setFlag(_path, false);
                        cacheMap.setStatus(_path, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
