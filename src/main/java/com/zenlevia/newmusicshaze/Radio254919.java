/*
 * Drives a radio-style playlist screen: it lists tracks in a RecyclerView, binds to AudioService
 * for playback, and keeps its controls in step with local broadcasts. Playlist data comes straight
 * from resource arrays or, when the list is expandable, from Radio254919_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts swap in a new Playlist, hand it to the service and refresh the
 * adapter. The playlist field is the hub: clicks, context-menu actions and receivers all read it,
 * and the service is handed it before a play intent is started. onStart binds the player and
 * registers the receivers, and onStop unbinds and unregisters them, so receivers run only between
 * those two calls. Track-info lookups run as background tasks behind progress dialog 3 and end in
 * info dialog 2, with their state carried across recreation in the saved Bundle.
 */
package com.zenlevia.newmusicshaze;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio254919 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Receives AudioService broadcasts while registered between onStart and onStop. Every action
     * is ignored unless the service's playlist is the same as this screen's, so playback started
     * from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or names no PlaybackState
                // constant, so the sender has to put a constant's exact name in this extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is starting: show its text from the service, switch to the pause
                    // button, end any paused blink and zero the seek bar and time text before the
                    // first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Turn on the pause button
                        updatePlayPauseVisibility(true);

                        stopBlinker();

                        // Reset the position indicators, if any
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // resetPositionDisplay also looks up the seek bar when none is cached,
                        // unlike the Preparing branch, which only zeroes a seek bar that is
                        // already cached.
                        resetPositionDisplay();

                        // Turn off the pause button
                        updatePlayPauseVisibility(false);

                        stopBlinker();

                        // Set the title to none unless that's already the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // setTrackTitle also stores the empty string in statusText, which
                            // onSaveInstanceState writes out and onCreate restores.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi re-reads the position from the service and, while it
                        // plays, posts positionUpdater so the time text advances once a second.
                        syncPlaybackUi();
                        // Turn on the pause button
                        updatePlayPauseVisibility(true);

                        stopBlinker();
                        break;
                    case Paused:
                        // Turn off the pause button
                        updatePlayPauseVisibility(false);

                        // The blinker toggles the time view's visibility on each tick, so a paused
                        // track shows a flashing time until another state calls stopBlinker.
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows. recyclerView is set in onCreate, which runs
                // before onStart registers this receiver, so it is not null here.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used both as seek bar progress and as the input to
                // TimeFormatter, so both expect the same unit; with no cached seek bar only the
                // text changes. onStop clears the seek bar, and only resetPositionDisplay looks it
                // up again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is Stopped is replaced by blank unless the title already shows
                // no_track, the same rule the Stopped state applies.
                if (text != null && text.length() != 0) {
                    // If we're stopped and the new text replaces something that's not n/a, use blank text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place; otherwise the error text
                // takes the title's spot and is also stored in statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Right now, this code doesn't handle anything.
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt
     * Radio254919_PlaylistManager.getCurrentPlaylist() as this screen's playlist, NOT_LOADED falls
     * back to an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Does the service have no playlist, or the same playlist?
                boolean hasCurrentData = false;
                // hasCurrentData is computed before playlist is replaced, so it compares the
                // service's list with the old one: true when the service had no list or was
                // already on this screen's list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hasCurrentData = true;
                }

                // Repeat is reset to OFF on every load, while shuffle comes from the saved
                // PLAYLIST_MODE preference, or from the old playlist or the service when none is
                // saved.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio254919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // matchPlaylist runs before refreshList so the adapter receives the list with
                    // the service's current index and player state already copied in; savePlaylist
                    // then hands that same object to the manager to write
                    // Radio254919_playlist.json.
                    matchPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (hasCurrentData) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Repeats what onServiceConnected does, so a list that arrives after binding
                    // still shows the service's position, buttons and paused blink.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // If paused, start the blinker
                            startBlinker();
                        }
                    }
                }
            }
            else if ("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so a fresh expansion starts; it shows the
                // spinner and ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylistService();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without savePlaylist, since the
                // EXPAND intent sets SAVE_AFTER_EXPANDING; the spinner is hidden even when no
                // playlist came back.
                boolean hasCurrentData = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hasCurrentData = true;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio254919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    matchPlaylist(playlist);
                    refreshList();

                    if (hasCurrentData) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the activity's statusText field; only the extra is read here.
                // valueOf throws if the extra names no PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the UI, by stopping the spinner that
                            // expandPlaylistService started.
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache record of each track in the playlist with the files on disk and with
     * the service's playback state, off the UI thread. It returns whether any record changed, so
     * onPostExecute can redraw the list. The activity field has to be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio254919 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no bound cache service no record is examined and false comes back, so
            // onPostExecute does nothing.
            if (playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCachingEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentPlaylist decides whether the service's current item belongs to this
                    // list; when it does not, AudioItem.empty() is compared instead, so no row
                    // counts as current.
                    boolean currentPlaylist
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update state to reflect cache status
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // A record flagged as cached loses the flag when caching is off or its
                            // file is missing. An unflagged DOWNLOADED record gains the flag if
                            // its file exists and drops to NONE if not. Example: caching disabled
                            // and state DOWNLOADED gives setItemStatus NONE and changed = true.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Clear the downloaded flag if the cache is off or the file is gone
                                    if (!(enabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // initialState is the state read at the start of this item's pass.
                                // A QUEUED item is downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream; a PLAYING or
                                // STREAMING record that is no longer the service's current item
                                // becomes STOPPED.
                                CacheItem.CacheState initialState = cacheItem.state;
                                // If auto-queue, and the item is queued, try to download it
                                if (autoQueueEnabled && initialState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((initialState == CacheItem.CacheState.PLAYING
                                        || initialState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrentItem)) {
                                    // Not the current track any more, so set it to stopped.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Set the state of the current item
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound there is no current item to compare, so only the cached
                    // flag and the DOWNLOADED state are reconciled against disk; the continue
                    // paths skip the changed flag because nothing was written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean carries the changed flag to onPostExecute, which runs on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Skips the redraw after cancellation, which onStop requests, or when no record
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Binding callback for AudioService, used by onStart and playTrackAt. Once the binder yields
     * the service, the controls are synced, the service gets this screen's playlist if it has
     * none, and any queued auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be this app's ServiceBinder; the cast throws ClassCastException for
            // any other binder type.
            ServiceBinder binder2 = (ServiceBinder) binder;
            audioService = (AudioService) binder2.serviceRef.get();
            audioBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // If paused, start the blinker
                    startBlinker();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An absent or empty service list takes this screen's playlist without
                    // auto-play. If the service already holds an equivalent list, that service
                    // object replaces the local one, so both share one index and state, and the
                    // adapter is pointed at it. A different non-empty list on the service is left
                    // alone.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Update list
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // The auto-play track and auto-play options are mutually exclusive
                    if (autoPlayTrack >= 0) {
                        // autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh
                        // launch; it is reset to -1 after one use so a later reconnect does not
                        // start it again.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops here; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: on connect it selects audio_cache.dat as the active
     * cache and then loads Radio254919_cache.dat; on disconnect the cache listener is cleared as
     * well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadCache("Radio254919_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate; each key
     * string must match on both sides for a value to survive recreation.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Holds startProgressWhenReady, the request to show the refresh spinner once the menu exists.
     */
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in this activity's private preferences, written by savePlaybackState; in this class
     * only listIndex is read back, by refreshList.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy; clicks and
     * broadcasts can arrive before binding finishes, so most callers check it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate; the three receiver fields below are non-null only between onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not set yet; onCreate replaces it with DisplayNames.getDefaultId, and the station
     * name it selects is the fallback share text.
     */
    int stationId = -1;

    /**
     * Contents of info dialog 2, filled by showTrackInfoDelayed and saved in the Bundle so
     * onPrepareDialog can refill the dialog after recreation.
     */
    String artistText;
    String albumText;
    String yearText;
    String titleText;
    String shoutcastText;
    String descriptionText;
    /**
     * The item whose info dialog 3 is loading. A restored non-null value makes onCreate treat a
     * lookup as in progress, and onPrepareDialog(3) removes the progress dialog when it is null.
     */
    AudioItem pendingItem;
    /**
     * Live-stream uri checked by isNewBadHtml: stream metadata is fetched only for a uri that
     * differs from this value.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running lookup behind dialog 3; cancelling that dialog or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoTask currentTask;
    /**
     * Cache reconciliation task; onStop cancels it and sets it to null.
     */
    private CacheSyncTask infoTask;
    /**
     * Set when bindService is called, so onStart does not bind a second time before
     * onServiceConnected sets audioBound; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;


    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission; -1 in both means nothing is pending. The group doubles as the request code
     * passed to requestPermissions.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only while the options menu keeps a refresh item; showRefreshAction uses
     * startProgressWhenReady instead when this is null.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * startProgressWhenReady: spinner requested before the menu existed. needRefreshAction: the
     * refresh item stays in the menu. playlistExpandable: the list comes through the manager
     * instead of straight from resources.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * True while info dialog 2 is open; it is saved so onCreate can tell a dialog was showing and
     * force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Views looked up lazily by their setters; onStop sets trackTitleView and seekBar to null so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * autoPlayTrack -1 means no track to auto-play; autoPlayPending requests the first track
     * instead, and the two are handled so only one of them applies.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private AudioCacheListener loader;

    /**
     * One Toast is reused so a new message replaces the previous one instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * toolbarColor is set from the swatch; the two selected colors are replaced by
     * applyToolbarColors, which onCreate calls before they are used.
     */
    private int toolbarColor;
    private int selectedColor = -536870913;
    private int selectedColorTint = -536870913;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean showRingtone = false;
    private boolean showNotificationSound = false;
    private boolean showAlarmSound = false;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * The last title passed to setTrackTitle; saved in the Bundle and compared with the no_track
     * string by the receivers.
     */
    private String statusText;
    private boolean titleVisible = false;

    /**
     * Each tick shows the time view when titleVisible is true and hides it otherwise, then flips
     * the flag, so successive ticks alternate between visible and hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created with the looper of the thread that builds the activity, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays; a position of -1 shows 0:00, and
     * the seek bar receives -1 too, which ProgressBar clamps to its minimum. The runnable re-posts
     * itself only while isPlaying is true, so pausing or stopping ends the loop after the next
     * tick.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Screen rotation recorded in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;


    /**
     * Builds the long-press menu for a row. Each entry uses its group number as the action code (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row position as its item id, and
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic menu title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when enabled and the device reports telephony.
            if (showRingtone && isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answers through the static helper with the "material" key, so all instances share its
        // result.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // On return, a granted permission with a pending request moves on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
                    requestStoragePermissionThen(pendingPermissionType, pendingPermissionAction);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Prev and next go to the
     * service only while it plays this playlist; otherwise they just move this playlist's cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before each Play, so the button starts
                    // this screen's list at its current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; the chosen mode is
                // written to PLAYLIST_MODE and announced in a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or a null mode counts as OFF.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Decodes the group number as the action and the item id as the playlist index; id -1 and
     * unknown groups go to the superclass. Groups 1 to 3 need WRITE_SETTINGS first on API 23 and
     * above, then storage permission, before setAsSound runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;

        int selection = item.getItemId();
        if (selection != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(1, selection);
                        } else {
                            requestWriteSettingsPermission(1, selection);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (showNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(2, selection);
                        } else {
                            requestWriteSettingsPermission(2, selection);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (showAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(3, selection);
                        } else {
                            requestWriteSettingsPermission(3, selection);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (showShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(selection);
                            if (audioItem != null) {
                                // buildNowPlayingText returns an empty string only when the item
                                // has neither a title nor a uri; the shared text then names the
                                // station instead.
                                String str = buildNowPlayingText(audioItem);
                                if (str.length() == 0) {
                                    str = getString(R.string.listening_to, DisplayNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(selection);
                        if (audioItem != null) {
                            audioItem.kind.isLiveStream();
                            // Stored for onPrepareDialog(3), which starts the lookup after
                            // showDialog(3) puts up the progress dialog.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Downloads a cacheable, non-live track and plays it afterwards: the cache
                    // receives a PendingIntent that starts AudioService with this index, the
                    // playlist id and manager prefix, plus a nested PendingIntent that reloads
                    // Radio254919_playlist.json. Each PendingIntent gets its own IdGenerator
                    // request code.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selection);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist finalPlaylist = playlist;
                            String finalTitle = audioItem.title;

                            // Intent to start playback of the cached file
                            Intent finalIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY", null,
                                    this, AudioService.class);
                            finalIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", selection);
                            finalIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);

                            if (finalPlaylist != null) {
                                finalIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID",
                                        finalPlaylist.id);
                            }
                            finalIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio254919_PlaylistManager.getActionPrefix());

                            if (finalTitle != null && !finalTitle.isEmpty()) {
                                finalIntent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", finalTitle);
                            }

                            // Intent that reloads the saved playlist
                            Intent loadIntent = Radio254919_PlaylistManager.createLoadIntent(this,
                                    "Radio254919_playlist.json");

                            finalIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, finalIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an explicit DOWNLOAD intent carries the uri, the
                                // autoplay flag and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    // Download only, no playback; again the bound service is used when available
                    // and a DOWNLOAD intent when not.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selection);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream()) {
                            // Cache, don't play
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs a bound cache service; without one the item is still
                    // reported as handled.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(selection);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 15:
                    playTrackAt(selection);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when this row is the service's current track in this
                    // same list; the auto-play flag is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 18: {
                    // Resets a track's saved progress. For the service's current track, playback
                    // is reset as well; for any other row only the cache progress is zeroed, which
                    // needs the cache service. The rows redraw when either happened.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(selection), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(selection), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case 19:
                    // Deletes the cached file, directly when the cache service is bound and
                    // through a DELETE intent when not.
                    if (playlist != null) {
                        audioItem = playlist.getItem(selection);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups 1 to 4 that fall out of the switch, because the option is hidden or no share
            // intent was built, still report the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, then picks the playlist source: an
     * expandable list starts a manager load, or shows the spinner if the manager is already
     * expanding, while a fixed list is built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254919_activity_title);

        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from radio_controls, which
            // the findViewById calls below and in applyToolbarColors rely on.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet, and this activity is the click listener
        // for all three.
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = DisplayNames.getDefaultId(this);
        }

        // Restore state
        boolean restartLoad;
        if (savedInstanceState != null) {
            // restartLoad becomes true when an info dialog was showing or a lookup was pending at
            // save time; it makes the load below ignore the saved file's age.
            restartLoad = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            showingTrackInfo = restartLoad;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_INFO_ITEM);
            if (pendingItem != null) {
                restartLoad = true;
            }
            titleText = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            albumText = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            artistText = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            yearText = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            shoutcastText = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            descriptionText = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Restores the title text and stores it again in statusText.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            restartLoad = false;
        }

        // Auto-play intent
        Intent i = getIntent();
        // Read only on a fresh launch, so recreation after rotation does not auto-play again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Only when the manager reports no load or expansion in progress does onCreate start a
        // load or build the fixed list itself.
        if (!Radio254919_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio254919_track_types, R.array.Radio254919_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero forces a reload
                startPlaylistLoad(!showingTrackInfo && !restartLoad ? 86400000L : 0L);
            } else {
                // Create the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio254919/radio_playlist_938684_650169_254919";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio254919_track_files,
                        R.array.Radio254919_track_titles,
                        R.array.Radio254919_track_descriptions,
                        R.array.Radio254919_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same id expandPlaylistService gives
                // its builder.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, a fresh launch recomputes expandability, and after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio254919_track_types, R.array.Radio254919_track_files);
            }

            // The playlist manager is already busy; show the progress on the refresh item.
            if (Radio254919_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default to the theme color until we receive a toolbar swatch message
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, whose inflated layout stays in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown during
     * a lookup. OK and cancel on dialog 2 both clear showingTrackInfo, so the next save records it
     * as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the task with interruption, clears the
                        // pending item and removes dialog 3, so the next showDialog(3) builds a
                        // fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is promoted to an always-visible action with its own icon, or removed from the
        // menu entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is true; a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so it cannot deliver into a destroyed activity's dialogs.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the list position and the player state before the list is rebuilt by the
                // expansion.
                savePlaybackState();

                expandPlaylistService();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Prefers the service's current track: the listening_to text unless the title is
                // the no_track placeholder, followed by the item's uri when it has one. Without a
                // current track, the playlist's current item is used, and the station name is the
                // last fallback.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DisplayNames.getName(this, stationId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        // Ids not handled here go to the superclass; false is returned only if it declines as
        // well.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen loses focus, so
        // refreshList can scroll back later.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Dialog 2 fills each section of the info view from the stored fields; dialog 3 starts the
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (titleText != null && titleText.length() > 0) {
                            text = titleText;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    // "onPrepareDialog()" is called every time this is shown, so each section is
                    // shown or hidden depending on whether it has text.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section shows its heading, rule and text only when its field is
                    // non-empty, so a field empty now but filled on an earlier show is hidden
                    // again.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artistText != null && artistText.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(artistText);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (albumText != null && albumText.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(albumText);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (yearText != null && yearText.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(yearText);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastText != null && shoutcastText.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(shoutcastText);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (descriptionText != null && descriptionText.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(descriptionText);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll it
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // Description is the last section, so returning here skips nothing.
                            return;
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                return;
            case 3:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;

                    // For a live stream, get the stream metadata; for anything else
                    // attempt to read the track info.
                    if (audioItem.kind.isLiveStream()) {
                        // A live stream gets metadata through ArtTask only when its uri differs
                        // from lastBadHtml; otherwise the info dialog opens at once with empty
                        // metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            ArtTask artTask = new ArtTask(new Radio254919MetadataCallback(this, audioItem));
                            currentTask = artTask;
                            artTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfoDelayed(audioItem, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = audioItem;

                    // The link is local and has to be opened as an asset
                    if (audioItem.isAsset()) {
                        // Asset-backed items are read from an AssetFileDescriptor, and any other
                        // item through MetadataTask on its uri; both report to the same success
                        // and failure callbacks.
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio254919TrackInfoCallback(this, audioItem), new Radio254919TrackInfoFailure(this));
                        currentTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String parent = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = parent != null && !"".equals(parent) ? parent + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped and
                            // Radio254919TrackInfoFallback is posted with the item instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio254919TrackInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    }
                    MetadataTask metadataTask = new MetadataTask(new Radio254919TrackInfoCallback(this, audioItem), new Radio254919TrackInfoFailure(this));
                    currentTask = metadataTask;
                    metadataTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // No pending item means the lookup was cancelled or already finished, so the
                // progress dialog is removed on a later turn of the loop instead of during its own
                // preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups used by requestStoragePermissionThen, and group
        // 3, alarm, maps to sound type 4. The pending request is cleared whatever the outcome,
        // including an empty result after cancellation.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list: an EXPANDED last status re-expands, a SAVED one loads
        // the file if it is under a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus lastState = Radio254919_PlaylistManager.readStatus(this);
            if (lastState == PlaylistStatus.EXPANDED) {
                expandPlaylistService();
            } else if (lastState == PlaylistStatus.SAVED) {
                long refreshMillis = 86400000L; // a day
                startPlaylistLoad(refreshMillis);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_INFO_ITEM, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise nothing is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoContains = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoContains != null) {
                trackInfoScrollY = trackInfoContains.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, titleText);
        outState.putString(STATE_TRACK_INFO_ALBUM, albumText);
        outState.putString(STATE_TRACK_INFO_ARTIST, artistText);
        outState.putString(STATE_TRACK_INFO_YEAR, yearText);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, shoutcastText);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, descriptionText);

        outState.putBoolean(STATE_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle; bindRequested prevents a second bind before the connection
        // callback arrives.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null; onStop sets the
        // fields to null, so every start registers fresh receivers.
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, stateFilter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is still saving or expanding, which
        // avoids racing its own write.
        if (playlistExpandable && !Radio254919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinds even when only a bind request is outstanding, matching the bindService call made
        // for it.
        if (audioBound || bindRequested) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next syncPlaybackUi re-read the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // Set the controls background to the toolbar color
        if (color != -1) {
            // A color of -1 keeps the theme background; any other value paints the controls bar,
            // and the swatch color tints the controls either way.
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Tint the widgets
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install, so only later versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void savePlaybackState() {
        // Store the list position and the playback state of the playlist
        if (layoutManager != null) {
            // The first fully visible row is stored, 0 when none is fully visible; commit writes
            // synchronously before the method returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Save the current player state and index for the current playlist
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if the device has a telephone radio.
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE rules the device
        // out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        // Null or empty messages are dropped without showing a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Reuse a single toast so messages replace each other
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int swatchColor) {
        // -1 selects the toolbar theme's foreground color, and any other value is used as is.
        // selectedColorTint is derived from it, but this method applies only selectedColor to the
        // play, pause and stop icons and the title and time texts.
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            selectedColor = swatchColor;
        }

        selectedColorTint = selectedColor;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            selectedColorTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), selectedColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null lastBadHtml makes any non-null uri count as new; a null uri never does.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at its
        // cache path exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Records the pending request. Without storage permission it either explains first, when the
     * system says a rationale should be shown, or asks directly, using the group as request code.
     * With permission already granted it sets the sound at once, mapping group 3 to sound type 4
     * as onRequestPermissionsResult does.
     */
    private void requestStoragePermissionThen(int type, int selection) {
        pendingPermissionType = type;
        pendingPermissionAction = selection;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio254919.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, buttonListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Radio254919.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(selection, 1);
                    break;
                case 2:
                    setAsSound(selection, 2);
                    break;
                case 3:
                    setAsSound(selection, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int selection) {
        pendingPermissionType = type;
        pendingPermissionAction = selection;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, buttonListener, cancelListener);
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; cancel
        // covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * type is a sound type, 1, 2 or 4, as getSoundTypeName accepts. Checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and for ringtones a
     * phone; only then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsSound(int selection, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selection)) {
                    audioItem = playlist.getItem(selection);
                }
                if (audioItem != null) {
                    if (audioItem.kind.isLiveStream()) {
                        // Live streams are not valid, so show a toast and bail.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without a phone.
                    if (!isPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    private void setCurrentTimeText(String time) {
        // The time view is looked up on first use and cached until the activity is gone.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetPositionDisplay() {
        // Unlike the other setters, this is where a missing seek bar is looked up again after
        // onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinker() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinker() {
        // Besides stopping the timer, the time view is made visible so it does not stay hidden if
        // a blink tick had hidden it.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist cursor first. Then, only if the adapter has an item at that index and the
     * service is bound, it hands the list to the service and starts PLAY with the index.
     * trackTitleView is set to null so syncPlaybackUi re-reads the title for the new track.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the bound flag is down, the same intent is used to bind again, and the UI sync
            // waits for onServiceConnected.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists yet, so the text survives into the
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        String name;
        // Sound types are 1, 2 and 4; any other value throws, so callers must map menu group 3 to
        // 4 before calling.
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String getEventPrefix() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Passes the manager, through the static setCurrentPlaylist, a playlist built with only path,
     * id and modes, plus the four resource array ids and the file to save to. The spinner shows
     * until PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylistService() {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio254919_PlaylistManager.class);

        // Create the playlist that is passed to the manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio254919/radio_playlist_938684_650169_254919";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio254919_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio254919_track_files);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio254919_track_titles);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio254919_track_descriptions);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio254919_track_types);

        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
                "Radio254919_playlist.json");
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps its list, then scrolls to the
     * saved position and handles any queued auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio254919));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any requested auto-play if the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, holding PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored string names no ShuffleMode.
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both the local and the service list, which may be the same object,
        // then persisted and announced.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode and the local list directly; the stored
        // REPEAT_MODE is not read back in this class, where each load sets OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Title "Song" with only an artist "Band" gives "Song (Band)". With album, artist and year,
     * all three appear in that order, separated by ", ". A remote uri is appended after a space.
     * Without a title, only the uri is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String nowPlayingText = "";

        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String album = audio.album;
                String artistText = audio.artist;
                String year = audio.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artistText;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artistText;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (audio.hasUrl()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audio.uri;
                } else {
                    nowPlayingText = title;
                }
            }
            else {
                String uri = audio.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audio.uri;
                }
            }
        }
        // Example: title "Song", no details, remote uri "u" gives listening_to applied to "Song
        // u"; an empty result stays empty so callers can pick their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.action.SAVE",
                null, this, Radio254919_PlaylistManager.class);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
                "Radio254919_playlist.json");
        // The list is placed in the manager's static slot before the service starts, because the
        // SAVE intent carries only the file name.
        Radio254919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the service's list does not match this screen's playlist but is the same list as p, p
     * takes the service's current index, found again by item or uri if that index no longer points
     * at the current item. Player state is copied whenever the service has a list, and p becomes
     * the service's list.
     */
    private void matchPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist s = audioService.getPlaylist();
            if (s != null) {
                Playlist.prepare();
                if (!s.matches((Object) playlist)) {
                    if (!s.isSameAs(p)) {
                        return;
                    }

                    int index = s.getCurrentIndex();

                    // If the index no longer maps to the service's current track, look the track up.
                    if (index == -1 || !AudioItem.areSame(s.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = p.indexOf(item);
                            if (index == -1) {
                                index = p.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }

                // Pull the player state from the service
                p.playbackState = audioService.getState();
            }

            // Apply the new playlist
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    private void startPlaylistLoad(long refreshLimit) {
        // Launch the playlist loader
        Intent loadIntent = new Intent("com.zenlevia.newmusicshaze.Radio254919.PlaylistManager.action.LOAD",
                null, this, Radio254919_PlaylistManager.class);
        // Loads Radio254919_playlist.json through the manager; its result arrives in
        // PlaylistManagerReceiver.
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
                "Radio254919_playlist.json");

        // Maximum age of the saved playlist, in milliseconds
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshLimit);
        startService(loadIntent);
    }

    /**
     * Called when a lookup finishes: it clears the task and pending item at once, then on the
     * handler removes the progress dialog, fills the info fields and shows dialog 2. Metadata that
     * is StreamMetadata.empty() by reference yields a title-only dialog; otherwise the song title
     * follows the item title after a blank line, and shoutcastText lists status, listeners, peak,
     * maximum and bitrate on separate lines.
     */
    void showTrackInfoDelayed(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            titleText = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            titleText = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        titleText = item.title;
                        shoutcastText = "";
                    }
                    artistText = "";
                    albumText = "";
                    yearText = "";
                    descriptionText = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Step of the track-info flow for the helpers: the lookup is over, so no task is pending. */
    static void clearTrackInfoTask(Radio254919 radio) { radio.currentTask = null; }

    /** Step of the track-info flow for the helpers: the info dialog opens scrolled to the top. */
    static void resetTrackInfoScroll(Radio254919 radio) { radio.trackInfoScrollY = 0; }

    /** Step of the track-info flow for the helpers: no item is waiting for its info any more. */
    static void clearPendingItem(Radio254919 radio) { radio.pendingItem = null; }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds an
        // equivalent list; the receivers and syncPlaybackUi act only in that case.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause is shown only when the caller reports playing and the service is on this list;
        // when both buttons exist exactly one of them is visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the refresh icon as its action view; the deferred
            // request is cleared because it is now shown.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; show the progress once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the icon, and any deferred spinner request is
            // cancelled too.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service is on this list. The title is read only when
        // trackTitleView is null, that is, after onStop or playTrackAt cleared it, and the
        // once-a-second position poll restarts while the service plays.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Sync the track title unless already set
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                // Keep the time display updated while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }
}
