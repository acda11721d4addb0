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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the click and adapter listener interfaces so that the control buttons, row taps and
 * row context menus all report back to this one activity.
 */
public class Radio254910 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable delegates to it with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The playlist on screen; null until it is built from resources or delivered by the playlist
     * manager. It can be replaced by the service's own instance in onServiceConnected, or by a
     * newly loaded list in PlaylistManagerReceiver, and the adapter must then be given the new
     * object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set only when the options menu keeps the refresh action (needRefreshAction), otherwise null;
     * requestStartProgress and hideRefreshAction check it before swapping its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing so it survives in
     * saved instance state; compared against the no_track string to decide whether a title should
     * be cleared.
     */
    private String statusText;

    private boolean alarmAllowed = false;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; cleared after
     * that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; read only on
     * a fresh start and consumed once, either in onServiceConnected or in refreshPlaylistView,
     * whichever runs with both service and playlist present.
     */
    private int autoPlayTrack = -1;
    /**
     * Flips on every blinker tick, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private boolean needRefreshAction;
    private boolean notificationAllowed = false;
    /**
     * Remember which action (1 ringtone, 2 notification sound, 3 alarm sound) and which track are
     * waiting on a permission dialog or the system settings screen; -1 means nothing is pending,
     * and every outcome resets both to -1.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager;
     * such playlists are loaded from JSON in onCreate, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Set only when the connection callback has delivered the service; cleared on disconnect and
     * in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while a bind is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceStarted = false;
    private int textColor = -536870913;
    private int textTintColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    private AudioCacheService audioCacheService;
    private AudioCacheListener pendingInfoLoader;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;

    private int lastRotation = -1;

    // Track Info Dialog UI
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved with instance state and reapplied
     * after the dialog's layout pass.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; saved as a parcelable so a fetch interrupted
     * by recreation restarts when the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared in isNewHtml; while a live stream's uri equals it, onPrepareDialog shows empty
     * metadata instead of starting a new fetch.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Station id used for the fallback share text; -1 until onCreate fills it from
     * DisplayNames.getDefaultId.
     */
    int shareStationId = -1;

    /**
     * Updates the android ui from the background thread
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService after binding, syncs the UI to it and reconciles which playlist
     * object the activity, adapter and service share, then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // every later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Restores the blinking time display when the service is already paused on this
            // playlist, since no Paused broadcast will arrive for a state that existed before
            // binding.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty playlist that is the same as ours, so
                // ours is replaced by the service's object; it holds a different non-empty
                // playlist, which is left playing untouched; or it holds none or an empty one, so
                // ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the activity and adapter looking at
                    // the same current index and playback state that the service updates.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Must pass the new object to the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this playlist without
                    // autoplay; playback starts only through playTrack or the play button.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index takes priority; the return keeps the autoPlayPending
                // branch below from also starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // Can only use autoplay index once
                    autoPlayPending = false;
                    return;
                }

                // Reached only when no explicit index was given; plays the first track once and
                // clears the request.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the shared "audio_cache.dat" as the
     * active cache and then loads this screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadCache("Radio254910_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending info loader is dropped on disconnect because its cache service is gone.
            pendingInfoLoader = null;
        }
    };

    /**
     * Each tick toggles the time view; stopBlinking forces the view back to visible so playback
     * never leaves it hidden.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing, updating the seek bar and the
     * time text, and stops rescheduling itself as soon as the service reports it is not playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has no position yet, so the time text
                    // shows "0:00" instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting through the view ties the loop to the view's handler;
                    // refreshPlaybackUi starts the loop again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by any artist, album and year in
     * parentheses, then the uri when the item has a url; with no title the uri alone is used. For
     * example title "Song", album "B" and year "1999" with no artist give "Song (B, 1999)", and
     * only a year gives "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Artist comes first when present; album and year follow, each after ", ".
                    // With no artist the text starts at the album, or at the year when the album
                    // is also missing.
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty here, so a single space always separates it from the uri,
                // e.g. "Song (A) " followed by the uri.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: the uri is used alone; with neither title nor uri the result stays
                // empty and the caller falls back to the station name.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string. An empty text is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The same click listener receives both the OK and the Cancel button and tells them apart by
     * the which value; the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Write-settings access needs a runtime grant only from API 23 (M) on; on older versions it is
     * always treated as granted.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the application has permission to write to the settings
            if (!Settings.System.canWrite(this)) {
                allowed = false;
            } else {
                allowed = true;
            }
        } else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Remembers the pending action and track, then asks the user to open the system write-settings
     * screen. OK launches that screen with request code 50, and onActivityResult continues with
     * the storage step; every other outcome clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package uri points the settings screen at this app's own entry.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User cancelled
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Dialog was cancelled
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Second permission stage: with external storage write access already granted the track is set
     * at once, otherwise a request is made with the action type as request code so
     * onRequestPermissionsResult can map the answer back to 1, 2 or 3. The pending values stay set
     * until that answer arrives.
     */
    private void requestStorageThenSave(int type, int trackIndex) {
        // Check for storage permissions and then save
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Granted: types 1, 2 and 3 map to ringtone, notification and alarm sound; any other type
        // does nothing. Pending state is cleared because no callback will follow.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (type == 1) {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } else if (type == 2) {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } else if (type == 3) {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the platform says an explanation is due, a confirmation dialog comes first and
            // only its OK button triggers the actual permission request.
            if (shouldExplain) {
                // Explain why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType equals the type stored above, so the
                                // request code again identifies the action.
                                ActivityCompat.requestPermissions(Radio254910.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User cancelled
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dialog was cancelled
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Permission is not granted, ask for it
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds (86400000 is 24 hours). The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; not loaded makes the receiver fall back to expandPlaylist.
     */
    private void startLoadService(long maxAgeMillis) {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.action.LOAD", null, this, Radio254910_PlaylistManager.class);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254910_playlist.json");
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion path of a metadata task: clears the task references and, on the main thread,
     * swaps progress dialog 3 for track info dialog 2 after filling its fields and resetting the
     * scroll position to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            // Posting keeps the dialog changes on the UI thread, whichever thread the task
            // listener calls from.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata; artist, album and year
     * are always blanked, so onPrepareDialog hides those sections for items shown this way.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;

        // The empty value is compared by reference with what StreamMetadata.empty() returns, so
        // only real fetched metadata adds the extra text.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators and
            // the song title, e.g. "Station", a blank line, then "Song"; without one it is just
            // the item title.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline (online when status is non-zero), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Blanked so that values from a previously shown track do not linger in the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to this playlist and to whatever playlist the service currently
     * holds, persists the mode's name under PLAYLIST_MODE and shows the message when one is given.
     * commit writes synchronously, so getPlaylistOrder reads the new value immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's playlist may belong to another screen; it still receives the mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the order preference
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service, local playlist, then the
     * REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shows pause only when the service is playing and holds this playlist, otherwise play, so
     * with both views present exactly one of the two is visible. Views are looked up lazily
     * because onStop drops some widget references.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks the
     * file at the path the cache service maps the name to.
     */
    private boolean isCachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last one recorded in lastBadHtml; a null uri counts
     * as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the currently playing track selected
    private void applyLoadedPlaylist(Playlist loadedList) {
        // With no service or no loaded list nothing happens; if the service has no playlist yet,
        // the loaded list is handed over unchanged.
        if (this.audioService != null && loadedList != null) {
            Playlist oldList = this.audioService.getPlaylist();

            // Playlist.prepare() runs before any of the comparisons below.
            if (oldList != null) {
                Playlist.prepare();

                if (!oldList.matches((Object) this.playlist)) {
                    // The service is playing a different playlist: returning keeps that playlist
                    // in place and the loaded list is not handed over.
                    if (!oldList.isSameAs(loadedList)) {
                        return;
                    }

                    // Keeps the old index while it still points at the item the service is
                    // playing; otherwise the item is searched in the loaded list, first by item
                    // and then by uri.
                    int currentIndex = oldList.getCurrentIndex();

                    // Covers the case where the old list has no current index (-1) or its current
                    // entry no longer matches the service's current item.
                    if (currentIndex == -1 || !AudioItem.areSame(oldList.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = loadedList.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) is invalid, so the loaded list keeps its own current
                    // index.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state so the new list describes what is actually
                // playing before the service receives it.
                loadedList.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the control icons and the title and time text. A color of -1 means take the
     * foreground color of the toolbar theme attribute; if that attribute resolves to 0, the
     * previous textColor is kept.
     */
    private void applyToolbarTheme(int color) {
        // onCreate passes -1; onToolbarSwatchReady passes its secondary color, which may also be
        // -1.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // The tint starts as the text color and is adjusted by the theme when one resolves; only
        // textColor is applied to the views below.
        this.textTintColor = this.textColor;

        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.textTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        // Set the audio control icons color
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color.
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and then hands the track to SetRingtoneService. The checks run in order: external
     * storage mounted, a playlist present, a valid index with an item, not a live stream, and
     * telephony available for the ringtone type. Each failure shows a long toast and returns.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;

                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.kind.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone; notification and alarm sounds skip this check.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is sent with the item so the service can locate the audio file
                    // relative to the playlist.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track in the local playlist first, then only proceeds when the adapter has an
     * item at that index and the service exists. The playlist is handed to the service and a play
     * intent carrying the index is sent; if no connection exists yet, the same intent is used to
     * bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        // Without a service nothing plays; the local current index has still been changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi look it up again and set the new
            // now-playing title, since it only sets the title when the view reference is null.
            this.trackTitleView = null;

            // Binding with the play intent lets onServiceConnected refresh the UI once the service
            // arrives.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is saved with instance state even
     * if the view is not available.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and callers pass only the three types below.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a fresh playlist definition with path, automatic source, the stored shuffle order,
     * repeat off and the class name as id, and publishes it as the manager's current playlist. An
     * EXPAND request follows with the resource array ids and the JSON file name, asking the
     * manager to save after expanding. A progress view replaces the refresh action until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254910_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio254910/radio_playlist_938684_650169_254910";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Must be set before startService, because the manager works on this published playlist.
        Radio254910_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254910_track_files);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254910_track_titles);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254910_track_descriptions);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254910_track_types);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254910_playlist.json");
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        requestStartProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * its playlist later, then restores the scroll position saved under "listIndex". With both
     * playlist and service present it runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter receives this activity for all three listener roles and the row layout for
        // this screen.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio254910));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Same activity-private preferences and key that savePlaylistState writes; 0 when
            // nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist, so autoplay never
                // interrupts active playback or a paused track of this same playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The index is consumed even when the service was busy and nothing was played.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Preference file shared with other audio screens for PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle order: the stored PLAYLIST_MODE name first, then the local playlist's
     * mode, then the service's, and SEQUENTIAL when none exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf maps the stored name back to the enum constant written by setShuffleMode.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first completely visible row, plus the playlist's playback state name and current
     * index when a playlist exists, into the activity's private preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, so the list will be restored to the top.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds a playlist that isSameAs this one, not whether audio is
     * playing; callers add isPlaying or getState checks where they need them.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping, so a blink that ended on an invisible tick does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager is treated as having telephony; otherwise any phone type other
     * than 0 counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows a progress view in place of the refresh action; when the menu has not been created yet
     * the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void requestStartProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            // Start once the refresh action exists
            this.progressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon; the replay flag is cleared too so
     * an old request is not shown later.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Syncs the controls with the service, but only while it holds this playlist. With a current
     * track it sets the time text and starts the once-a-second progress loop when playing; without
     * one the time shows "0:00".
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is only pushed when the view reference is null, which playTrack and
                // onStop arrange so that the next refresh sets it.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The loop is started on the time view because the seek bar may not exist in these
                // controls.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; completion
     * arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.action.SAVE", null, this, Radio254910_PlaylistManager.class);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254910_playlist.json");
        Radio254910_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored; any other row index goes straight to playTrack.
     */
    @Override
    public final void onTrackClick(int i) {
        if (i < 0) {
            return;
        }

        this.playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: the group id encodes the action and the item id carries the
     * track index, which onContextItemSelected reads back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a missing item gets the generic
                // header instead.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in
            // setAsRingtoneOrSound.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio254910_activity_title);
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
        // Delegates to the shared helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen launched by requestWriteSettingsPermission. The
     * decision rests on canWriteSettings rather than the result code, and when access was granted
     * and an action is pending the flow continues with the storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set; a cancelled dialog has already reset them to -1.
                if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
                    requestStorageThenSave(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                // User cancelled
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands this playlist to the service and sends a play intent for the playlist's
            // current index, or 0 without a playlist; nothing happens before the service is bound.
            if (id == R.id.play) { // Play playlist
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index comes from the playlist, so a track picked earlier with
                    // prev or next while the service was elsewhere is the one that plays.
                    serviceIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it holds this playlist; otherwise
                // they just move the local current index and redraw the list, so the choice takes
                // effect on the next play.
                if (isPlayingThisPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, with a toast
                // for the new state.
                if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set when the menu was built; -1 means the item does not
        // belong to a track row.
        final int endIndex = item.getItemId();

        if (endIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6: { // Track info
                if (this.playlist != null) {
                    AudioItem item2use = this.playlist.getItem(endIndex);

                    if (item2use != null) {
                        item2use.kind.isLiveStream();
                        this.pendingTrackItem = item2use;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            // Groups 1 to 3 go through two permission stages: write-settings access first, through
            // the system screen when needed, then external storage, before the track is set.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSave(1, endIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, endIndex);
                    }
                }

                return true;
            }

            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSave(2, endIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, endIndex);
                    }
                }

                return true;
            }

            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSave(3, endIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, endIndex);
                    }
                }

                return true;
            }

            // Builds plain-text share content for the chosen row and opens the system send
            // chooser.
            case 4: {
                if (this.shareAllowed) {
                    Intent startIntent = null;

                    if (this.playlist != null) {
                        final AudioItem item2share = this.playlist.getItem(endIndex);

                        if (item2share != null) {
                            final String msgText = this.buildNowPlayingText(item2share);
                            // An item that yields no text falls back to "listening to" plus the
                            // station name.
                            final String shareText = msgText.length() == 0 ? this.getString(R.string.listening_to, DisplayNames.getName(this, this.shareStationId)) : msgText;
                            startIntent = new Intent(Intent.ACTION_SEND);

                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null) {
                        this.startActivity(startIntent);
                    }
                }

                return true;
            }

            // Download and play: builds a play intent for AudioService carrying the track index,
            // player type, playlist id, manager action prefix, title and a PendingIntent that
            // reloads the playlist JSON, then gives the cache service a PendingIntent for it to
            // fire. Live streams and non-cacheable items are skipped.
            case 11: { // Download and play
                if (this.playlist != null) {
                    AudioItem item2use = this.playlist.getItem(endIndex);

                    if (item2use != null && item2use.isCacheable() && !item2use.kind.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which would otherwise be matched and reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item2use.title;

                        Intent playIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", endIndex);
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX", Radio254910_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio254910_PlaylistManager.createLoadIntent(this, "Radio254910_playlist.json");
                        // Embedding the load intent lets the service restore the playlist if it
                        // starts without one.
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound the download goes through the binder;
                        // otherwise a DOWNLOAD intent starts the service with the same autoplay
                        // data.
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2use.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", item2use.uri);
                                cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;
            }

            // Download only: the same checks as above, without an autoplay intent.
            case 12: { // Download
                if (this.playlist != null) {
                    AudioItem item2use = this.playlist.getItem(endIndex);

                    if (item2use != null && item2use.isCacheable() && !item2use.kind.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(item2use.uri);
                            return true;
                        }

                        final Intent cacheIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", item2use.uri);
                        cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }

                return true;
            }

            // Cancelling requires a bound cache service; otherwise the request is dropped.
            case 13: { // Cancel download
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem item2use = this.playlist.getItem(endIndex);

                    if (item2use != null) {
                        this.audioCacheService.cancelDownload(item2use.uri);
                        return true;
                    }
                }

                return true;
            }

            // Both groups simply play the track at the index.
            case 14:
            case 15: {
                this.playTrack(endIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a row menu cannot pause a different track.
            case 16: { // Pause
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(endIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            case 17: { // Stop
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(endIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            // Reset: for the track currently held by the service, playback is reset and its saved
            // progress set to 0; for any other track only the cache progress is zeroed. The list
            // is redrawn when either path ran.
            case 18: { // Reset
                boolean forcePaused = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean force = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(endIndex);

                    if (force) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        // The cache progress is zeroed as well so the reset track does not resume
                        // from its old position.
                        this.audioService.resetPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(playlist.getItemUri(endIndex), 0);
                        }

                        forcePaused = true;
                    } else if (audioCacheService != null) {
                        this.audioCacheService.setProgress2(playlist.getItemUri(endIndex), 0);
                        forcePaused = true;
                    }

                    if (forcePaused) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            // Delete goes through the bound cache service when available, otherwise through a
            // DELETE intent.
            case 19: { // Delete
                if (this.playlist != null) {
                    AudioItem item2use = this.playlist.getItem(endIndex);
                    if (item2use != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item2use.uri);
                            return true;
                        }

                        final Intent cacheIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", item2use.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Setup order: inflate the radio controls into the stub, wire the buttons, attach the list,
     * restore track info state, read the autoplay index on a fresh start, then get a playlist. The
     * playlist is loaded from JSON when expandable, built from resources otherwise, or, while the
     * manager is already busy, left to arrive by broadcast after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254910_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A stub that inflates nothing is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list and its layout manager exist before refreshPlaylistView can run later in this
        // method.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only filled when still unset at -1.
        if (this.shareStationId == -1) {
            this.shareStationId = DisplayNames.getDefaultId(this);
        }

        boolean trackInfoPending;

        // Restores the track info dialog contents, the status text and the refresh-action flags
        // under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress counts as pending track info even when the dialog itself was not
            // showing.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay comes from the intent only on a fresh start, so recreation after rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // While the manager is not busy this screen starts loading or builds the playlist itself.
        if (!Radio254910_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254910_track_types, R.array.Radio254910_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 24 hours normally, but 0 when track info was showing or being
                // fetched.
                startLoadService(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio254910/radio_playlist_938684_650169_254910";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio254910_track_files, R.array.Radio254910_track_titles,
                        R.array.Radio254910_track_descriptions, R.array.Radio254910_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working: expandability is recomputed only on a fresh start,
            // because recreation restored it from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254910_track_types, R.array.Radio254910_track_files);
            }

            if (Radio254910_PlaylistManager.isExpanding(this)) {
                requestStartProgress();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog shown while
     * info is fetched; both are prepared in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) creates and prepares it anew.
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a task the dialog is just dismissed by the cancel and not
                        // removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Shows share as an always-visible action, or removes it, and keeps the refresh action only
     * for playlists that need it, replaying a progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set for expandable playlists in onCreate and saved across
        // recreation.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressWhenReady) {
                requestStartProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops references so that callbacks arriving later find
     * nothing to act on.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share text prefers the service's now-playing text (unless it is
     * the no_track placeholder) plus the item's uri, then the local playlist's current item, then
     * the station name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean setOptions = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                // The service's track is used even if it belongs to another playlist.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2share = this.audioService.getCurrentItem();

                    if (item2share != null && item2share.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += item2share.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText may return empty, which the fallback below handles.
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Ensures something is always shared, e.g. "listening to" plus the default
                // station's display name.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, DisplayNames.getName(this, this.shareStationId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                setOptions = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }

                setOptions = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    setOptions = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    setOptions = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    setOptions = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                setOptions = true;
                break;
            }

            // Saves the scroll position first, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                setOptions = true;

                break;
            }

            default:
                break;
        }

        return setOptions || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground, so
     * refreshPlaylistView can restore the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaylistState();

        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track info fields or, for dialog 3, starts the right metadata
     * task for the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown together when its text is non-empty
        // and hidden together otherwise.
        if (id == 2) {
            // Skipped while no track info is meant to be showing or the view has not been
            // inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // After setTrackInfo the artist, album and year are empty strings, so these three
                // sections stay hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Stream metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }

                    // Scroll to previous position once layout measurement has finished
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // Posting delays the scroll until after layout, when the scroll view knows its
                    // content height and the saved offset can be reached.
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, Radio254910.this.trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without a pending item the dialog is removed below.
            final AudioItem item2get = this.pendingTrackItem;

            if (item2get != null) {
                // Live streams use ArtTask for their uri, unless that uri matches lastBadHtml, in
                // which case the dialog is shown immediately with empty metadata.
                if (item2get.kind.isLiveStream()) {
                    // Every task reports through the listener, which calls showTrackInfo to swap
                    // the progress dialog for the info dialog.
                    if (isNewHtml(item2get.uri)) {
                        this.pendingTrackItem = item2get;
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoFinished(StreamMetadata metadata) {
                                showTrackInfo(item2get, metadata);
                            }
                        };

                        ArtTask task = new ArtTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item2get.uri});
                        return;
                    }

                    // Last download failed, re-use old info
                    showTrackInfo(item2get, StreamMetadata.empty());
                    return;
                }

                this.pendingTrackItem = item2get;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoFinished(StreamMetadata metadata) {
                        showTrackInfo(item2get, metadata);
                    }
                };

                // Bundled assets are read through a file descriptor opened from the playlist
                // folder, e.g. folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder
                // or an empty one the uri is used alone.
                if (item2get.isAsset()) { // If asset audio
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;

                    try {
                        String assetName = item2get.uri;
                        String assetRoot = playlist != null ? playlist.folder : null;
                        // An empty folder string is treated like no folder, so no leading "/" is
                        // added.
                        String assetPath = (assetRoot != null) && !"".equals(assetRoot) ? assetRoot + "/" + assetName : assetName;

                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // Opening failed: the fetch state is cleared and the progress dialog
                        // removed, leaving no info dialog.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }

                        return;
                    }
                }

                // Every other item gets its metadata through MetadataTask on its uri.
                MetadataTask task = new MetadataTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item2get.uri});
                return;
            }

            // Posting defers removal until the dialog framework has finished preparing the dialog.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the action types passed by requestStorageThenSave; on a grant the
     * track stored in pendingPermissionTrack is set as that kind of sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        final boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case 1: {
                // If permission wasn't granted, we can't continue
                if (granted) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (granted) {
                    this.setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (granted) {
                    this.setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared on every result, including codes handled by the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On returning to a stopped screen, an expandable playlist is refreshed: an EXPANDED status
     * triggers a new expansion and SAVED a load with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio254910_PlaylistManager.getStatus(this);

            // The return keeps the SAVED branch from also loading.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startLoadService(86400000L);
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

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and refresh-action flags under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item lets onCreate treat the fetch as pending and dialog 3 restart it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers the three local broadcast receivers once each, then
     * syncs the controls. If the service is not connected yet the sync does nothing, and
     * onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from the podcast preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!this.serviceBound && !this.serviceStarted) {
            // Flag set before binding so a second onStart while the bind is pending does not bind
            // again.
            this.serviceStarted = true;
            Intent serviceIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio player state updates
        if (this.audioReceiver == null) {
            // Audio broadcasts cover state, now-playing text, position, track changes and errors;
            // AudioServiceReceiver filters them to this playlist.
            IntentFilter audioFilter = new IntentFilter("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        // Register for ringtone set state updates
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for playlist manager updates
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Synch UI and audio status
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the service, unregisters all receivers and drops widget references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping while the manager is busy prevents a save from competing with its own write of
        // the same file.
        if (this.playlistExpandable && !Radio254910_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding whenever a bind was requested, even if not yet connected, balances the
        // bindService call from onStart or playTrack.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioReceiver != null) {
            // Unregister for audio player state updates
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            // Unregister for ringtone set state updates
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            // Unregister for playlist manager updates
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Drop widget references
        this.trackTitleView = null;
        // Dropping these references makes the next refresh look the views up again and set the
        // title afresh.
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * Receives the toolbar colors: the primary one colors the controls background, and the
     * secondary one becomes the text and icon color.
     */
    @Override
    protected void onToolbarSwatchReady(final int primary_color, final int secondary_color) {
        // -1 means no primary color, leaving the background as it was.
        if (primary_color != -1) {
            this.toolbarColor = primary_color;

            final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        // A secondary color of -1 makes applyToolbarTheme fall back to the toolbar theme.
        applyToolbarTheme(secondary_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded lists replace the local playlist,
     * reset repeat to off, reapply the stored shuffle order, pass through applyLoadedPlaylist and
     * redraw; a list that could not be loaded triggers an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded from JSON: besides adopting the list it is saved again, the service receives
            // it when it was on this playlist, and the controls and blink are synced.
            if ("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old local playlist.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedList = Radio254910_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    // Repeat always starts off for a freshly loaded list; shuffle comes from the
                    // stored preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the adopted list with its new modes back to the JSON file.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            // No saved list is available, so it is rebuilt from resources.
            if ("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio254910.this.expandPlaylist();
                return;
            }

            // Expansion finished: same adoption as for a load but without saving, since the expand
            // request asked the manager to save, and the refresh progress is hidden.
            if ("com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedList = Radio254910_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager published no list, so the progress view does not
                // stay up.
                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts get here; the STATUS extra names a PlaylistStatus, and only an
            // expansion error hides the refresh progress.
            if (!"com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenlevia.newmusicshaze.Radio254910.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf turns the status name back into the enum constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring them whenever the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore callback if not for this playlist (service may be playing another playlist in background)
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // State changes update title, buttons, time and blink, then redraw the list so the
            // rows show the new state.
            if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);
                // The STATE extra is the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped resets progress, shows play and clears the title, unless it is
                    // already the no_track placeholder.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes the controls, which also restarts the once-a-second
                    // progress loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    // Paused keeps the position shown and makes the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }

                    default:
                        break;
                }

                // Refresh title and time display
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows reflect the current track and state, so the whole list is redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(action)) {
                // Position defaults to 0 when the extra is missing, so the time reads the
                // formatted zero position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msgText = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder; while the service is stopped a
                // real title is blanked.
                if (msgText == null || msgText.length() == 0) {
                    msgText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear text during fade out if any
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msgText = "";
                    }
                }

                setTrackTitle(msgText);
            } else if (!"com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenlevia.newmusicshaze.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is provided.
                String errorMessage = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles this playlist's cache records with the files on disk and
     * with what the service is playing. owner must be set before execute, because every field
     * access goes through it. The result reports whether any record changed, and only then is the
     * list redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read from the background thread.
         */
        Radio254910 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            // Nothing happens without both a playlist and a bound cache service; the result is
            // then false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean useCaching = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // The current item is only meaningful when the service plays this playlist;
                    // otherwise an empty item is compared against, so no row is the current track.
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // isCancelled is checked before each item, so cancelling from onStop stops the
                    // pass between items.
                    AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String podcastUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Get updated cache record
                            if (owner.audioCacheService.hasItem(podcastUri)) {
                                CacheItem cachedItem = owner.audioCacheService.getItem(podcastUri);

                                // Cached entries stay flagged only while caching is enabled and
                                // their file still exists; otherwise the flag is cleared.
                                if (cachedItem.cached) {
                                    // Just update existence
                                    if (!(useCaching && owner.isCachedFileExists(cachedItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(podcastUri, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not yet flagged: flagged when the file exists
                                    // and caching is on, otherwise reset to NONE. Either way the
                                    // record changed.
                                    if (useCaching && owner.isCachedFileExists(cachedItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(podcastUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(podcastUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // Resume downloads which were in a queued state previously
                                CacheItem.CacheState status = cachedItem.state;

                                // status comes from the record fetched before the updates above.
                                // Queued downloads resume when auto-download is enabled, for
                                // cacheable items that are not live streams.
                                if (downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.kind.isLiveStream()) {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming for a track the
                                    // service is not playing is set to STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        owner.audioCacheService.setItemStatus(podcastUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Set current status if different
                            if (isPlaylistPlaying && isCurrentTrack) {
                                // The service's state decides the current track's record:
                                // STREAMING or PLAYING while playing, PAUSED while paused; a
                                // stopped service leaves it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(podcastUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(podcastUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(podcastUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file existence checks run; queue resumption and
                    // play states need the service.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String podcastUri = item.uri;

                            // Get updated cache record
                            if (owner.audioCacheService.hasItem(podcastUri)) {
                                CacheItem cachedItem = owner.audioCacheService.getItem(podcastUri);

                                if (cachedItem.cached) {
                                    // Just update existence
                                    if (!(useCaching && owner.isCachedFileExists(cachedItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(podcastUri, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCaching && owner.isCachedFileExists(cachedItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(podcastUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(podcastUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Only refresh UI if something has changed
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a pass that changed something and was not cancelled, with the list
            // still present.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
