/*
 * Runs a radio playlist screen. It lists stations from a Playlist in a RecyclerView, binds to
 * AudioService for playback, and drives the play, pause and stop toolbar from that service's
 * state. The playlist comes either straight from resource arrays or from
 * Radio254917_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents and
 * answers through local broadcasts, which PlaylistManagerReceiver turns into a new playlist handed
 * to the service by syncServicePlaylist. onStart binds the service and registers three local
 * receivers; onStop saves, unbinds and unregisters them. Track context menus lead to a two-step
 * info dialog, to sound settings guarded by two permissions, to sharing, or to cache actions.
 */
package com.zenlevia.newmusicshaze;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as its own click listener for the toolbar buttons and is passed to PlaylistAdapter in
 * refreshAdapter. Row taps therefore reach onTrackClick, and row context menus reach
 * onCreateTrackContextMenu; the entries chosen there come back through onContextItemSelected.
 */
public class Radio254917 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean defaultEnabled = true;
    /**
     * Created in onCreate before any playlist is shown. playTrackAt, onClick and the receivers
     * read its adapter directly, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the list position saved under "listIndex" (refreshAdapter) and to read
     * the first fully visible row when saving it (savePlaybackState).
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station chosen yet; onCreate replaces it with DisplayNames.getDefaultId. Its
     * display name becomes the share text when no track text can be built.
     */
    int stationId = -1;
    /**
     * Request code of a sound-setting request that is waiting on a permission dialog: 1, 2 or 3
     * from the context-menu groups, or -1 when nothing is pending. It is set together with
     * pendingSoundType, and every cancel, deny and completion path clears both.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position chosen in the context menu; requestWriteSettingsPermission and
     * requestRingtonePermission store their second argument here. It stays until a permission
     * result lets setAsSound use it as the position, and is -1 when nothing is pending.
     */
    private int pendingSoundType = -1;
    // PlayerType playerType
    private PlayerType playerType = PlayerType.STREAM;
    // Toast toast
    private Toast toast = null;
    // boolean showingTrackInfo
    boolean showingTrackInfo;
    // String trackInfoTitle
    String trackInfoTitle;
    // String trackInfoAlbum
    String trackInfoAlbum;
    // String trackInfoArtist
    String trackInfoArtist;
    // String trackInfoYear
    String trackInfoYear;
    // String trackInfoDescription
    String trackInfoDescription;
    // String trackInfoShoutcast
    String trackInfoShoutcast;
    // int trackInfoScrollY
    int trackInfoScrollY;
    private boolean retainedInstance;
    /**
     * Inflated afresh each time onCreateDialog builds dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position; both skip that work while it is still null.
     */
    private View trackInfoView;
    // AudioItem pendingItem
    AudioItem pendingItem;
    // TrackInfoTask currentTask
    TrackInfoTask currentTask;
    // volatile String lastBadHtml
    volatile String lastBadHtml;
    // String statusText
    private String statusText;
    // boolean progressWhenReady
    private boolean progressWhenReady;
    // boolean needRefreshAction
    private boolean needRefreshAction;
    // boolean playlistExpandable
    private boolean playlistExpandable;
    // int autoPlayTrack
    private int autoPlayTrack = -1;
    // boolean autoPlayPending
    private boolean autoPlayPending;
    /**
     * The activity's copy of the station list, null until onCreate builds it from resources or a
     * manager broadcast delivers one. When the bound service already holds an equal playlist, this
     * field is pointed at the service's instance, so index and state changes are shared between
     * the two.
     */
    private Playlist playlist;
    private AudioCacheListener cacheObserver;
    /**
     * Only looked up when a Stopped state arrives. Until then progressRunnable and the position
     * broadcast take their branch that updates the time text alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Nulled by playTrackAt and onStop. updateNowPlayingUi refreshes the title text only when this
     * is null, so clearing it forces the next update to fetch the service's now-playing text and
     * look the view up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts as ARGB 0xdfffffff until applyToolbarColors replaces it with a caller-given or theme
     * colour. It tints the control icons and colours the title and time texts.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * When a toolbar theme resolves, this is derived from the text colour by
     * ThemeUtils.getTintColor; otherwise it equals the text colour.
     */
    private int toolbarBackgroundColor = 0xdfffffff;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the controls layout.
     */
    private int toolbarColor;
    /**
     * Taken from the binder in playServiceConnection. It is kept after a disconnect and only set
     * to null in onDestroy, which is why most uses also null-check it.
     */
    private AudioService audioService;
    /**
     * audioBound becomes true on connection, while audioBinding becomes true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is neither repeated by onStart nor left bound
     * past onStop.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Set by cacheServiceConnection. The context-menu cache actions call it directly when it is
     * present and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCache;
    // boolean ringtoneEnabled
    private boolean ringtoneEnabled = false;
    // boolean notificationEnabled
    private boolean notificationEnabled = false;
    // boolean alarmEnabled
    private boolean alarmEnabled = false;
    // boolean shareEnabled
    private boolean shareEnabled = true;
    // boolean shareMenuEnabled
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; true means the next tick shows the time text.
     */
    private boolean alternateFlag = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to change dialogs outside the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 if no default display was found.
     */
    private int rotation = -1;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop. CacheTask checks isCancelled between tracks and again
     * before redrawing the list.
     */
    private CacheTask cacheTask;
    /**
     * Obtained in onCreate. The three receivers below are registered with it in onStart, then
     * unregistered and nulled in onStop, so the next onStart registers fresh ones.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item, kept only while needRefreshAction holds. showRefreshItem and
     * hideRefreshItem swap its action view between the refresh_progress layout and none.
     */
    private MenuItem refreshItem;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper helper;

    static {
        helper = new AndromoActivity.ActivityHelper();
    }

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the checks below cover the case
            // where that yields null.
            Radio254917.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio254917.this.audioBound = true;
            // Refreshes title, time and buttons first; updateNowPlayingUi does nothing unless the
            // service is playing this activity's playlist.
            Radio254917.this.updateNowPlayingUi();
            // If the service is paused on this playlist, the elapsed time starts blinking right
            // away instead of waiting for the next Paused broadcast.
            if (Radio254917.this.audioService != null && Radio254917.this.isPlayingCurrentPlaylist() && Radio254917.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio254917.this.blinkHelper != null) {
                Radio254917.this.blinkHelper.start();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity and the adapter adopt the service's instance. If it
            // holds nothing (null or size 0), ours is handed over. A different non-empty playlist
            // in the service is left alone.
            if (Radio254917.this.playlist != null && Radio254917.this.audioService != null) {
                Playlist servicePlaylist = Radio254917.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio254917.this.playlist.isSameAs(servicePlaylist)) {
                        Radio254917.this.playlist = servicePlaylist;
                        Radio254917.this.audioService.playerType = 3;
                        Radio254917.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio254917.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio254917.this.audioService.setPlaylist(Radio254917.this.playlist);
                    Radio254917.this.audioService.playerType = 3;
                    Radio254917.this.audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over autoPlayPending. After it is
                // played both markers are cleared, and the return skips the second branch.
                if (Radio254917.this.autoPlayTrack >= 0) {
                    Radio254917.this.playTrackAt(Radio254917.this.autoPlayTrack);
                    Radio254917.this.autoPlayTrack = -1;
                    Radio254917.this.autoPlayPending = false;
                    return;
                }
                if (Radio254917.this.autoPlayPending) {
                    Radio254917.this.playTrackAt(0);
                    Radio254917.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service object.
            Radio254917.this.audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared active cache file and then loads this
            // screen's own cache file; cacheBound records that the service is usable.
            Radio254917.this.audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio254917.this.cacheBound = true;
            Radio254917.this.audioCache.setActiveCache("audio_cache.dat");
            Radio254917.this.audioCache.loadCache("Radio254917_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On loss of the cache service, both the bound flag and the cache observer are
            // dropped.
            Radio254917.this.cacheBound = false;
            Radio254917.this.cacheObserver = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE
        // keeps the view's space, so the toolbar layout does not shift. Playing, Preparing and
        // Stopped broadcasts stop the blink and force VISIBLE.
        @Override
        public final void run() {
            if (Radio254917.this.timeCurrentView != null) {
                if (Radio254917.this.alternateFlag) {
                    Radio254917.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio254917.this.timeCurrentView.setVisibility(4);
                }
                Radio254917.this.alternateFlag = !Radio254917.this.alternateFlag;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reads the position, shows it ("0:00" when
     * the position is -1) and reposts itself only if isPlaying is still true, so the loop ends by
     * itself once playback pauses or stops. updateNowPlayingUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio254917.this.audioService != null) {
                if (Radio254917.this.seekBar != null) {
                    int milliseconds = Radio254917.this.audioService.getPosition();
                    // -1 from getPosition means no position; the bar receives that same -1 and the
                    // text shows 0:00.
                    if (milliseconds != -1) {
                        Radio254917.this.seekBar.setProgress(milliseconds);
                        Radio254917.this.setCurrentTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        Radio254917.this.seekBar.setProgress(milliseconds);
                        Radio254917.this.setCurrentTimeText("0:00");
                    }
                    if (Radio254917.this.audioService.isPlaying()) {
                        Radio254917.this.seekBar.postDelayed(Radio254917.this.progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the repost goes through the
                    // time view instead of the bar.
                    int milliseconds = Radio254917.this.audioService.getPosition();
                    if (milliseconds != -1) {
                        Radio254917.this.setCurrentTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        Radio254917.this.setCurrentTimeText("0:00");
                    }
                    if (Radio254917.this.audioService.isPlaying()) {
                        Radio254917.this.timeCurrentView.postDelayed(Radio254917.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" leaving out the empty parts, appends the URI when the
     * item has one, and wraps the result in listening_to. Example: title "Song", no artist, album
     * "LP", year "1999" gives "Song (LP, 1999)"; an item with a URL adds a space and its URI. An
     * item without a title falls back to its bare URI. An empty text is returned as is, unwrapped.
     */
    private String buildTrackText(AudioItem track) {
        String trackText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "A", artist "B", no album and year "C" gives "A (B, C)"; with
                // only an artist it gives "A (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                    title = trackInfo;
                }
                trackText = title;
                if (track.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        return trackText.length() > 0 ? this.getString(R.string.listening_to, new Object[]{trackText}) : "";
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned. From
     * 23 on, Settings.System.canWrite reports whether the user allowed it on the system settings
     * screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite((Context) this);
        }
        return canWrite;
    }

    /**
     * A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE (0) makes this
     * false, and then ringtone entries are not offered and setAsSound refuses ringtones.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasService = false;
        }
        return hasService;
    }

    /**
     * Also clears progressWhenReady, so a later onCreateOptionsMenu does not put the progress view
     * back.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Plays one row. It sets the index on the activity's playlist and reads that row back through
     * the adapter. If both the row and the service exist, it hands the playlist to the service and
     * sends a play intent carrying TRACK_INDEX; startService keeps playback running apart from the
     * binding.
     */
    private void playTrackAt(int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem newTrack = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            newTrack = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (newTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Nulling trackTitleView makes the next updateNowPlayingUi reload the title from the
            // service. If the service is not bound yet, binding here lets playServiceConnection
            // refresh the UI once it connects.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBinding = true;
                this.bindService(playIntent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is allowed: the app also needs
     * WRITE_EXTERNAL_STORAGE. If that is missing, either a rationale dialog or the system request
     * is shown, and onRequestPermissionsResult finishes the job under the same request code. If it
     * is already granted, setAsSound runs at once.
     */
    private void requestRingtonePermission(int requestCode, int soundType) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = soundType;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. showConfirmDialog wires
                        // both buttons to this one listener, so the switch tells them apart. Only
                        // OK moves on to the system request; anything else forgets the pending
                        // pair.
                        switch (which) {
                            case -2: {
                                Radio254917.this.pendingRequestCode = -1;
                                Radio254917.this.pendingSoundType = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio254917.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio254917.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio254917.this.pendingRequestCode = -1;
                                Radio254917.this.pendingSoundType = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Backing out of the dialog also forgets the pending pair, so a stale track
                    // position is not used later.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio254917.this.pendingRequestCode = -1;
                        Radio254917.this.pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types 1, 2 and 4, the values getSoundTypeName accepts,
            // and soundType here is the track position. Example: the alarm entry on row 5 arrives
            // as (3, 5) and becomes setAsSound(5, 4).
            switch (requestCode) {
                case 1: {
                    this.setAsSound(soundType, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(soundType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(soundType, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * started, so the intent carries only the file name. The outcome comes back as a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.SAVE", null, this, Radio254917_PlaylistManager.class);
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254917_playlist.json");
        Radio254917_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxPlaylistAgeMillis.
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. onCreate passes 0 while a track-info dialog is showing or pending, and
     * 86400000 ms (24 x 60 x 60 x 1000, one day) otherwise.
     */
    private void startPlaylistLoad(long maxPlaylistAgeMillis) {
        Intent i = new Intent("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.LOAD", null, this, Radio254917_PlaylistManager.class);
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254917_playlist.json");
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        this.startService(i);
    }

    /**
     * Final step of the info flow begun by showDialog(3). The lookup is marked finished, then the
     * dialog swap is posted to the handler, so it runs on the main thread whichever thread the
     * callback came from.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final StreamMetadata metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog before building the text for
                    // dialog 2.
                    Radio254917.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // Compared by identity with StreamMetadata.empty(), which is what
                    // onPrepareDialog passes when it skips the metadata fetch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title, the heading becomes the item title, a blank line,
                        // then the song: "Station" followed by two separators and "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            Radio254917.this.trackInfoTitle = trackInfoItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            Radio254917.this.trackInfoTitle = trackInfoItem.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline (depending on whether status is non-zero), current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = Radio254917.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Radio254917.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep + Radio254917.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + Radio254917.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep + Radio254917.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Radio254917.this.trackInfoTitle = trackInfoItem.title;
                    }
                    Radio254917.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    Radio254917.this.trackInfoArtist = "";
                    Radio254917.this.trackInfoAlbum = "";
                    Radio254917.this.trackInfoYear = "";
                    Radio254917.this.trackInfoDescription = trackInfoItem.description;
                    Radio254917.this.trackInfoScrollY = 0;
                    // showingTrackInfo is saved across recreation and tells onPrepareDialog to
                    // fill the view; showDialog(2) triggers that prepare step.
                    Radio254917.this.showingTrackInfo = true;
                    Radio254917.this.showDialog(2);
                    Radio254917.this.isNewBadHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /** The tag helpers' step of showTrackInfo's flow: the finished lookup is no longer pending. */
    static void clearTrackInfoTask(Radio254917 radio) { radio.currentTask = null; }

    /** The tag helpers' step of showTrackInfo's flow: the looked-up item is no longer pending. */
    static void clearPendingItem(Radio254917 radio) { radio.pendingItem = null; }

    /** The tag helpers' step of showTrackInfo's flow: the info dialog opens scrolled to the top. */
    static void resetTrackInfoScroll(Radio254917 radio) { radio.trackInfoScrollY = 0; }

    // Brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new playlist exist. If the service has no
        // playlist, the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceLastPlayed = this.audioService.getPlaylist();
            if (serviceLastPlayed != null) {
                Playlist.prepare();
                // Callers assign this.playlist before calling, so both sides here refer to the new
                // list. If the service's playlist does not match it, the new list is taken over
                // only if it isSameAs the service's; otherwise the return leaves the service on
                // its other playlist.
                if (!serviceLastPlayed.matches((Object) this.playlist)) {
                    if (!serviceLastPlayed.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item at that index is still the one
                    // playing. Otherwise it finds the playing item in the new list, first by item
                    // and then by URI. Example: a service whose index is -1 while it plays an item
                    // found at row 3 of the new list ends with index 3.
                    int currentIndex = serviceLastPlayed.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceLastPlayed.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the new list before handing it over.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * for a file at the path the service returns for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCache != null && fileName != null && fileName.length() > 0 && new File(this.audioCache.getCachePath(fileName)).exists();
    }

    /**
     * Both buttons share okButtonListener, which must switch on the button id. The cancel listener
     * runs when the dialog is cancelled rather than answered.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okButtonListener).setNegativeButton(android.R.string.cancel, okButtonListener).setOnCancelListener(cancelOnCancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to skip a
     * second metadata fetch for the stream URI recorded there.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll row and handles a pending auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio254917));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is the activity's private store, separate from getPrefs;
            // savePlaybackState writes listIndex there.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. Playback already running, or paused on this same playlist, is left alone.
            // autoPlayTrack is consumed even when nothing plays.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatch)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatch)) {
                        this.playTrackAt(0);
                    }
                } else {
                    // With nothing requested, the method returns without touching autoPlayPending.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise a single Toast is created lazily and reused,
     * with its text replaced each time.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0) {
        } else {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE, the activity playlist's mode,
     * the service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode returnValue = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (returnValue == null) {
            if (this.playlist != null) {
                returnValue = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                returnValue = this.audioService.getShuffleMode();
            } else {
                returnValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return returnValue;
    }

    /**
     * Writes the first fully visible row, or 0 when none is (the finder returns -1). When a
     * playlist exists it also writes that playlist's playback state name and current index. commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist exist and isSameAs matches them; most UI updates
     * and the audio receiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) ? true : false;
    }

    /**
     * Accepts 1, 2 and 4, the types produced by the permission code paths; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case 1: {
                soundTypeName = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return soundTypeName;
    }

    /**
     * If the menu item exists, its action view becomes the refresh_progress layout now. Otherwise
     * progressWhenReady is set, and onCreateOptionsMenu applies it once the menu is built.
     */
    private void showRefreshItem() {
        boolean progress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            progress = false;
        }
        this.progressWhenReady = progress;
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track, it refreshes
     * the title only when trackTitleView is null, shows the position (0:00 for -1) and, while
     * playing, schedules progressRunnable one second later. In every case it then syncs the play
     * and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playback is active and the service is on this playlist; otherwise play
     * shows. GONE (8) removes the hidden button from the layout, so the two swap in place.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean showPause = isActive && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * -1 means no colour was given: the text colour is then read from the toolbar_theme attribute,
     * or left as before if that attribute resolves to 0. The result tints the play, pause and stop
     * icons with SRC_IN, which keeps their shape and replaces their colour, and it colours the
     * title and time texts.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor != -1) {
            this.toolbarTextColor = textColor;
        } else {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        this.toolbarBackgroundColor = this.toolbarTextColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarBackgroundColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones (type 1), the device has phone service. If
     * every check passes, it starts SetRingtoneService with the item, the playlist folder and the
     * type; each failure shows a long toast instead.
     */
    private void setAsSound(int position, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem selectedItem = null;
            if (this.playlist.isValidIndex(position)) {
                selectedItem = this.playlist.getItem(position);
            }
            if (selectedItem != null) {
                if (selectedItem.kind.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds (2 and 4) skip the phone check; only ringtones
                // need it.
                if (this.hasPhoneService() || type != 1) {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    i.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    i.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(i);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and keeps it; a layout without time_current makes this a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view lookup. The text therefore survives in saved state and
     * in the later no_track comparisons even when the view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service's playlist, which may be the same
     * object. It then saves the mode as PLAYLIST_MODE, so getPlaylistMode returns it for the next
     * built or loaded playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist audioServicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Applies the mode through the service and on the activity playlist and saves it as
     * REPEAT_MODE. onClick reads the current mode back from the activity playlist to pick the next
     * one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. A bare builder playlist (path,
     * modes, class-name id) goes into the manager's static slot. The EXPAND intent then names the
     * four resource arrays and the JSON file and asks for a save afterwards. The refresh progress
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls hideRefreshItem.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio254917_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio254917/radio_playlist_938684_650169_254917";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio254917_PlaylistManager.setLastPlaylist(builder.build());
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254917_track_files);
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254917_track_titles);
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254917_track_descriptions);
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254917_track_types);
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254917_playlist.json");
        i.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        this.showRefreshItem();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play needs a bound service. It hands over the playlist and resumes at the playlist's
            // current index, or at index 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service actions and are ignored while no service is
                // bound.
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent finish = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(finish);
                }
            } else if (id == R.id.prev) {
                // When this playlist is the one playing, previous and next go to the service.
                // Otherwise only the playlist's current index moves, and the list is redrawn to
                // show the new current row.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE and every other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or null
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrackAt(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the row index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; a null item only
     * loses the info entry and gets a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setAsSound.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio254917_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio254917.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the code requestWriteSettingsPermission uses for the system write-settings screen. If
     * writing is now allowed, the pending pair moves on to the storage-permission step; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingSoundType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row index set in onCreateTrackContextMenu, and the group id selects the
     * action; an id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) first need WRITE_SETTINGS and then
                // storage; each path carries the request code and the row index forward.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            this.requestRingtonePermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            this.requestRingtonePermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            this.requestRingtonePermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                // Share builds the row's text and falls back to the station name; a missing
                // playlist or item only shows a toast.
                case 4: {
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = this.buildTrackText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{DisplayNames.getName(this, this.stationId)});
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Info stores the row as pendingItem and shows progress dialog 3; that dialog's
                // onPrepareDialog starts the lookup, which ends in showTrackInfo.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.kind.isLiveStream();
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Pause (16) and stop (17) act only when this playlist is the service's and the
                // row is its current index; the event is consumed either way.
                case 16: {
                    boolean playingCurrent = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (playlistMatch) {
                            playingCurrent = this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (playingCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(playIntent);
                        }
                    }
                    return true;
                }
                case 17: {
                    boolean playingCurrent = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (playlistMatch) {
                            playingCurrent = this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (playingCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    return true;
                }
                // Resets the row's stored progress to 0 in the cache, and for the current row of
                // the playing list also resets playback. The list is redrawn only when one of
                // these happened.
                case 18: {
                    boolean playingCurrent = false;
                    boolean trackDeleted = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (playlistMatch) {
                            playingCurrent = this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (playingCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCache != null) {
                                this.audioCache.setProgress2(this.playlist.getItemUri(trackIndex), 0);
                            }
                            trackDeleted = true;
                        } else if (this.audioCache != null) {
                            this.audioCache.setProgress2(this.playlist.getItemUri(trackIndex), 0);
                            trackDeleted = true;
                        }
                        if (trackDeleted) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Download and play. It builds a PLAY intent for AudioService carrying the row,
                // player type, playlist id, manager prefix and title, plus a pending LOAD intent
                // for the saved playlist JSON. That PLAY intent is then wrapped as the download's
                // completion intent.
                case 11: {
                    AudioItem downloadItem = null;
                    if (this.playlist != null) {
                        downloadItem = this.playlist.getItem(trackIndex);
                    }
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.kind.isLiveStream()) {
                        PendingIntent autoPlayIntent = null;
                        // Separate IdGenerator request codes keep the two PendingIntents apart,
                        // because intents that differ only in extras would otherwise match an
                        // existing PendingIntent.
                        int pendingRequestCode = IdGenerator.next();
                        Playlist playlistInfo = this.playlist;
                        String autoPlayTitle = downloadItem.title;
                        Intent playIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                        if (playlistInfo != null) {
                            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", playlistInfo.id);
                        }
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX", Radio254917_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Radio254917_PlaylistManager.createLoadIntent(this, "Radio254917_playlist.json");
                        int i = IdGenerator.next();
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, i, loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);
                        // With a bound cache service the download starts directly. Otherwise a
                        // DOWNLOAD intent carrying the URI, AUTOPLAY and the completion intent is
                        // sent to AudioCacheService.
                        if (autoPlayIntent != null) {
                            AudioCacheService audioCache = this.audioCache;
                            if (audioCache != null) {
                                audioCache.download(downloadItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Download only (12), for cacheable items that are not live streams, either
                // through the bound service or through a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    AudioItem downloadItem = null;
                    if (this.playlist != null) {
                        downloadItem = this.playlist.getItem(trackIndex);
                    }
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.kind.isLiveStream()) {
                        AudioCacheService audioCache = this.audioCache;
                        if (audioCache != null) {
                            audioCache.downloadItem(downloadItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", downloadItem.uri);
                        cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                    break;
                }
                // Cancelling (13) needs a bound cache service; without one the item stays null and
                // the event falls through to return true.
                case 13: {
                    AudioItem downloadItem = null;
                    if (this.playlist != null && this.audioCache != null) {
                        downloadItem = this.playlist.getItem(trackIndex);
                    }
                    if (downloadItem != null) {
                        this.audioCache.cancelDownload(downloadItem.uri);
                        return true;
                    }
                    break;
                }
                // Delete (19) goes through the bound service, or through a DELETE intent when none
                // is bound.
                case 19: {
                    AudioItem downloadItem = null;
                    if (this.playlist != null) {
                        downloadItem = this.playlist.getItem(trackIndex);
                    }
                    if (downloadItem != null) {
                        AudioCacheService audioCache = this.audioCache;
                        if (audioCache != null) {
                            audioCache.deleteItem(downloadItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", downloadItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                    break;
                }
                // Groups 14 and 15 both just play the row.
                case 14:
                case 15: {
                    this.playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Reached by break from any known group whose action did not run, for example ringtone
            // with ringtoneEnabled false, so the event is still consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and the list, restores saved state, then chooses where the playlist
     * comes from; binding to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio254917_activity_title);
        // Inflates radio_controls into the music_controls stub. -1 (View.NO_ID) leaves the
        // inflated root's own id in place, and a null result hides the stub.
        ViewStub vsPlay = (ViewStub) this.findViewById(R.id.music_controls);
        if (vsPlay != null) {
            vsPlay.setLayoutResource(R.layout.radio_controls);
            vsPlay.setInflatedId(-1);
            View layout = vsPlay.inflate();
            if (layout == null) {
                vsPlay.setVisibility(8);
            }
        }
        // Play, pause and stop all route to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = DisplayNames.getDefaultId(this);
        }
        boolean trackInfoExists = false;
        // Restores the track-info dialog state, the last bad stream URI, the status text and the
        // refresh flags; a restored pendingItem marks a lookup that was under way.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoExists = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not play
        // the track again.
        Intent startingIntent = this.getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON (the
        // result arrives by broadcast) and the refresh action is enabled. Otherwise the playlist
        // is built synchronously from the four resource arrays and shown at once.
        if (!Radio254917_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254917_track_types, R.array.Radio254917_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxPlaylistAgeMillis = 0;
                // While a track-info dialog is shown or pending, 0 is passed instead of one day.
                if (!this.showingTrackInfo && !trackInfoExists) {
                    maxPlaylistAgeMillis = 86400000L;
                }
                this.startPlaylistLoad(maxPlaylistAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio254917/radio_playlist_938684_650169_254917";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio254917_track_files, R.array.Radio254917_track_titles, R.array.Radio254917_track_descriptions, R.array.Radio254917_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // If the manager is already busy, the flags are recomputed only on a fresh start, and
            // the refresh progress is shown while it is expanding; the pending broadcast delivers
            // the playlist.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254917_track_types, R.array.Radio254917_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio254917_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the colour from the theme until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and dialog 3 is the indeterminate wait while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // brought back after recreation.
                        Radio254917.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio254917.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running lookup and forgets its item; with
                        // no task running, the dialog simply closes.
                        if (Radio254917.this.currentTask != null) {
                            Radio254917.this.currentTask.cancel(true);
                            Radio254917.this.currentTask = null;
                            Radio254917.this.pendingItem = null;
                            Radio254917.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS; with sharing off the item is removed.
        if (this.shareMenuEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(2);
                if (actionItem != null) {
                    actionItem.setShowAsAction(2);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; a progress state requested
        // before the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup still running, then drops the pending item and the service reference.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Repeat items need a playlist; without one the result is false and the base class
            // gets the item.
            case R.id.repeat_mode_off: {
                Playlist activePlaylist = this.playlist;
                boolean selected = false;
                if (activePlaylist != null) {
                    Playlist.RepeatMode skip = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(skip, null);
                    selected = true;
                }
                result = selected;
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist activePlaylist = this.playlist;
                boolean selected = false;
                if (activePlaylist != null) {
                    Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(all, null);
                    selected = true;
                }
                result = selected;
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist activePlaylist = this.playlist;
                boolean selected = false;
                if (activePlaylist != null) {
                    Playlist.RepeatMode single = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(single, null);
                    selected = true;
                }
                result = selected;
                break;
            }
            // Saves the scroll and playback state first, then asks the manager to rebuild the
            // playlist.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Shuffle items return false after applying the mode, so the base class also receives
            // them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffle, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(sequential, null);
                result = false;
                break;
            }
            // Share prefers the service's now-playing text (unless it is the no_track placeholder)
            // plus the current item's URL. Failing that it uses the playlist's current row, and
            // failing that the station name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{DisplayNames.getName(this, this.stationId)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default: {
                result = false;
            }
        }
        // Unhandled items go to the base class, and its answer is returned.
        if (!result) {
            if (!super.onOptionsItemSelected(item)) return false;
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps listIndex and the current track ready for refreshAdapter on
        // return.
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. Each of artist, album, year, stream and
        // description shows its heading, rule and text only when its text is non-empty, and hides
        // all three (GONE) otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = this.trackInfoTitle;
                    // An empty or missing title shows track_has_no_title.
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = this.getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artistText = this.trackInfoArtist;
                if (artistText != null && artistText.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(0);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(0);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(0);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(8);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(8);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(8);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String albumText = this.trackInfoAlbum;
                if (albumText != null && albumText.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(0);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(0);
                    }
                    if (albumView != null) {
                        albumView.setText(albumText);
                        albumView.setVisibility(0);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(8);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(8);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(8);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String yearText = this.trackInfoYear;
                if (yearText != null && yearText.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(0);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(0);
                    }
                    if (yearView != null) {
                        yearView.setText(yearText);
                        yearView.setVisibility(0);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(8);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(8);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(8);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastText = this.trackInfoShoutcast;
                if (shoutcastText != null && shoutcastText.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(0);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(0);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(shoutcastText);
                        shoutcastView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(8);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(8);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(8);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String descriptionText = this.trackInfoDescription;
                if (descriptionText != null && descriptionText.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(0);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(0);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(descriptionText);
                        descriptionView.setVisibility(0);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after this prepare call, once the text is in place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio254917.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(8);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(8);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem; each path ends in showTrackInfo, either
            // directly or through a callback.
            final AudioItem trackInfoItem = this.pendingItem;
            if (trackInfoItem != null) {
                // Live streams fetch stream metadata with ArtTask, unless their URI equals
                // lastBadHtml; in that case empty metadata is shown at once.
                if (trackInfoItem.kind.isLiveStream()) {
                    if (this.isNewBadHtml(trackInfoItem.uri)) {
                        this.pendingItem = trackInfoItem;
                        ArtTask metadataTask = new ArtTask(new Radio254917MetadataCallback(this, trackInfoItem));
                        this.currentTask = metadataTask;
                        String[] arrstring = {trackInfoItem.uri};
                        metadataTask.execute(arrstring);
                    } else {
                        this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = trackInfoItem;
                    // Bundled assets are opened from the playlist folder when one is set: folder
                    // "music" and URI "a.mp3" open "music/a.mp3".
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio254917TrackInfoCallback(this, trackInfoItem), new Radio254917TrackInfoFailure(this));
                        this.currentTask = assetTask;
                        try {
                            String filename = trackInfoItem.uri;
                            String foldername = this.playlist != null ? this.playlist.folder : null;
                            if (foldername != null && !"".equals(foldername)) {
                                filename = foldername + "/" + filename;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(filename);
                            AssetFileDescriptor[] arrayoff = {fd};
                            assetTask.execute(arrayoff);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio254917TrackInfoFallback(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Other items are read by MetadataTask from their URI.
                        MetadataTask metadataTask = new MetadataTask(new Radio254917TrackInfoCallback(this, trackInfoItem), new Radio254917TrackInfoFailure(this));
                        this.currentTask = metadataTask;
                        String[] arrstring = {trackInfoItem.uri};
                        metadataTask.execute(arrstring);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed in a posted runnable,
                // after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio254917.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage step. 0 in grantResults[0] means granted, and an empty array counts as
     * denied. Codes 1, 2 and 3 become types 1, 2 and 4, with pendingSoundType as the row, while
     * other codes go to the base class. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundType, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    /**
     * Returning to an expandable playlist re-runs the manager: an EXPANDED status expands again,
     * and a SAVED status reloads a playlist up to a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio254917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back; the key names must match there, including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        // The dialog's scroll position is captured only while it is showing and its view exists.
        if (this.showingTrackInfo) {
            outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
            if (this.trackInfoView != null) {
                View sv = this.trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    this.trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        } else {
            outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and BIND_AUTO_CREATE, which creates the service if needed;
        // playServiceConnection completes the setup.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent playIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
            this.bindService(playIntent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if not already
        // present; onStop unregisters and nulls them.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls; it does nothing unless the service reference is set and the
        // service is playing this playlist.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio254917_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even while a bind is still pending, then clears both flags so onStart binds
        // again.
        if (this.audioBound || this.audioBinding) {
            this.unbindService(this.playServiceConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so they are looked up again, and the refresh progress is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour. The foreground colour is passed on either way, and there
        // -1 again means take it from the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * First step of setting a sound: asks the user to allow WRITE_SETTINGS. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles; cancel or back
     * forgets the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = trackPosition;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Radio254917 radio;
                switch (which) {
                    case -2: {
                        radio = Radio254917.this;
                        radio.pendingRequestCode = -1;
                        radio = Radio254917.this;
                        radio.pendingSoundType = -1;
                        break;
                    }
                    case -1: {
                        Intent intentToResolve = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intentToResolve.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                        Radio254917.this.startActivityForResult(intentToResolve, 50);
                        break;
                    }
                    default: {
                        radio = Radio254917.this;
                        radio.pendingRequestCode = -1;
                        radio = Radio254917.this;
                        radio.pendingSoundType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio254917 radio = Radio254917.this;
                radio.pendingRequestCode = -1;
                radio = Radio254917.this;
                radio.pendingSoundType = -1;
            }
        });
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent message) {
            String message2 = message.getAction();
            if ("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals(message2)) {
                return;
            }
            "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals(message2);
        }
    }

    /**
     * Applies the manager's replies. A loaded or expanded playlist replaces the activity's, is
     * synced into the service and is shown. A failed load falls back to expanding, and an expand
     * error removes the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceMatch;
            if ("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceMatch is computed before this.playlist is replaced, so it compares the
                // service with the old playlist; a service with no playlist also matches.
                serviceMatch = (Radio254917.this.audioService != null && (Radio254917.this.audioService.getPlaylist() == null || Radio254917.this.audioService.getPlaylist().isSameAs(Radio254917.this.playlist)));
                // Loaded playlists always start with repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio254917.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio254917_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Radio254917.this.playlist = loadedPlaylist;
                    Radio254917.this.playlist.repeatMode = repeatMode;
                    Radio254917.this.playlist.shuffleMode = shuffleMode;
                    Radio254917.this.syncServicePlaylist(Radio254917.this.playlist);
                    Radio254917.this.refreshAdapter();
                    // After a load, the playlist is saved back.
                    Radio254917.this.savePlaylist();
                    if (serviceMatch) {
                        Radio254917.this.audioService.setPlaylist(Radio254917.this.playlist);
                        Radio254917.this.audioService.playerType = 3;
                    }
                    Radio254917.this.updateNowPlayingUi();
                    // Restarts the pause blink when the service is paused on the newly loaded
                    // playlist.
                    if (Radio254917.this.audioService != null && Radio254917.this.isPlayingCurrentPlaylist() && Radio254917.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio254917.this.blinkHelper != null) {
                        Radio254917.this.blinkHelper.start();
                    }
                }
            } else if ("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Radio254917.this.expandPlaylist();
            } else if ("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as a load, without the save, since the EXPAND request already
                // asked for one.
                serviceMatch = (Radio254917.this.audioService != null && (Radio254917.this.audioService.getPlaylist() == null || Radio254917.this.audioService.getPlaylist().isSameAs(Radio254917.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio254917.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio254917_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Radio254917.this.playlist = expandedPlaylist;
                    Radio254917.this.playlist.repeatMode = repeatMode;
                    Radio254917.this.playlist.shuffleMode = shuffleMode;
                    Radio254917.this.syncServicePlaylist(Radio254917.this.playlist);
                    Radio254917.this.refreshAdapter();
                    if (serviceMatch) {
                        Radio254917.this.audioService.setPlaylist(Radio254917.this.playlist);
                        Radio254917.this.audioService.playerType = 3;
                    }
                }
                // The refresh progress is cleared even when the manager had no playlist to hand
                // back.
                Radio254917.this.hideRefreshItem();
            } else if ("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, and only ERROR_EXPANDING changes the
                // UI.
                String playlistStatus = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio254917.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActive = Radio254917.this.isPlayingCurrentPlaylist();
            if (!isActive) {
                return;
            }

            if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing stops the blink and makes the time text visible again, since the
                    // blink may have left it hidden.
                    case Playing: {
                        Radio254917.this.updateNowPlayingUi();
                        Radio254917.this.updatePlayPauseButtons(true);
                        if (Radio254917.this.blinkHelper != null && Radio254917.this.timeCurrentView != null) {
                            Radio254917.this.blinkHelper.stop();
                            Radio254917.this.timeCurrentView.setVisibility(0);
                        }
                        break;
                    }

                    // Preparing shows the new title and the pause button and resets the position
                    // to zero.
                    case Preparing: {
                        if (Radio254917.this.audioService != null) {
                            Radio254917.this.setTrackTitle(Radio254917.this.audioService.getNowPlayingText());
                        }
                        Radio254917.this.updatePlayPauseButtons(true);
                        if (Radio254917.this.blinkHelper != null && Radio254917.this.timeCurrentView != null) {
                            Radio254917.this.blinkHelper.stop();
                            Radio254917.this.timeCurrentView.setVisibility(0);
                        }
                        if (Radio254917.this.seekBar != null) {
                            Radio254917.this.seekBar.setProgress(0);
                        }
                        Radio254917.this.setCurrentTimeText("0:00");
                        break;
                    }

                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        Radio254917.this.updatePlayPauseButtons(false);
                        if (Radio254917.this.blinkHelper != null) {
                            Radio254917.this.blinkHelper.start();
                        }
                        break;
                    }

                    // Stopped resets the bar and time, shows play and stops the blink. It also
                    // blanks the title unless the title shows the no_track placeholder.
                    case Stopped: {
                        if (Radio254917.this.seekBar == null) {
                            Radio254917.this.seekBar = (SeekBar) Radio254917.this.findViewById(R.id.seekbar);
                        }
                        if (Radio254917.this.seekBar != null) {
                            Radio254917.this.seekBar.setProgress(0);
                        }
                        Radio254917.this.setCurrentTimeText("0:00");
                        Radio254917.this.updatePlayPauseButtons(false);
                        if (Radio254917.this.blinkHelper != null && Radio254917.this.timeCurrentView != null) {
                            Radio254917.this.blinkHelper.stop();
                            Radio254917.this.timeCurrentView.setVisibility(0);
                        }
                        if (Radio254917.this.statusText != null) {
                            if (!Radio254917.this.statusText.equals(Radio254917.this.getString(R.string.no_track))) {
                                Radio254917.this.setTrackTitle("");
                            }
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the list, so the row indicators follow the service.
                RecyclerView.Adapter adapter = Radio254917.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar when one is known and always update the time text.
                if (Radio254917.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    Radio254917.this.seekBar.setProgress(seekPos);
                    Radio254917.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    Radio254917.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty one arriving while
                // stopped blanks the title, unless the title already shows that placeholder.
                String text = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio254917.this.getString(R.string.no_track);
                } else if (Radio254917.this.audioService != null && Radio254917.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio254917.this.statusText != null && !Radio254917.this.statusText.equals(Radio254917.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio254917.this.setTrackTitle(text);
            } else if ("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenlevia.newmusicshaze.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String errorMessage = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio254917.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and the player. It returns whether anything changed, so onPostExecute can redraw the list.
     */
    final class CacheTask extends AsyncTask {
        Radio254917 activity;

        @Override
        protected final Object doInBackground(Object[] anObject) {
            boolean dataChanged = false;
            // Requires both a playlist and the cache service; without the playback service, only
            // the cached-flag checks run.
            if (activity.playlist != null && activity.audioCache != null) {
                boolean enabled = CacheSettings.isCachingEnabled();
                boolean queued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    int tracksIndex = 0;
                    boolean iscurrent = false;
                    AudioItem audioInfo = null;
                    String fromUri = null;
                    // isCancelled is checked before each track, so a cancel ends the loop early.
                    while (tracksIndex < trackCount && !isCancelled()) {
                        audioInfo = activity.playlist.getItem(tracksIndex);
                        if (audioInfo != null) {
                            fromUri = audioInfo.uri;
                            iscurrent = audioInfo.isSameAs(currentTrack);
                            // A cached entry is un-flagged when caching is off or its file is
                            // gone. A DOWNLOADED entry is flagged as cached if its file exists,
                            // and otherwise reset to NONE.
                            if (activity.audioCache.hasItem(fromUri)) {
                                CacheItem item = activity.audioCache.getItem(fromUri);
                                if (item.cached) {
                                    if (!(enabled && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCache.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCache.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // QUEUED entries are downloaded when auto-download is on and the
                                // item is cacheable and not live. PLAYING or STREAMING entries
                                // that are not the current track of this playlist become STOPPED.
                                if (!queued || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !iscurrent)) {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                } else if (audioInfo.isCacheable() && !audioInfo.kind.isLiveStream()) {
                                    activity.audioCache.downloadItem(audioInfo.uri);
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (isCurrentPlaylist && iscurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                        tracksIndex++;
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    String uri = null;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem si = activity.playlist.getItem(i);
                        if (si != null) {
                            uri = si.uri;
                            if (activity.audioCache.hasItem(uri)) {
                                CacheItem item = activity.audioCache.getItem(uri);
                                if (item.cached) {
                                    if (!(enabled && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCache.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCache;
            }
            Boolean changedResult = new Boolean(dataChanged);
            return changedResult;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object anObject) {
            Boolean changed = (Boolean) anObject;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // view still exists.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
