/*
 * Runs a radio playlist screen: it binds to an audio playback service, keeps its own Playlist in
 * step with the playlist the service is playing, and shows play, pause and stop controls, a time
 * label and a RecyclerView of tracks. The playlist is built straight from resource arrays, or,
 * when those arrays mark it as expandable, by a playlist manager service that loads, expands and
 * saves a JSON file and answers with local broadcasts. Those broadcasts, and the playback
 * service's own state, position, text and error broadcasts, reach the inner receivers that onStart
 * registers and onStop unregisters, together with the service binding. Setting a track as
 * ringtone, notification or alarm sound goes through a write-settings check and a storage
 * permission check; the sound kind and the track index wait in two pending fields across those
 * asynchronous steps. Track details use managed dialogs: dialog 3 is a progress dialog that starts
 * a metadata fetch, and dialog 2 shows the fetched fields.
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
 * Serves as the click listener for the control buttons and receives track clicks and context-menu
 * requests from PlaylistAdapter; menu group ids tie onCreateTrackContextMenu to
 * onContextItemSelected.
 */
public class Radio254915 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Holds the last text passed to setTrackTitle; it survives recreation under "StatusText" and
     * is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, so a
     * non-null value means the receiver is live.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the playback connection comes up and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * The item whose details dialog 3 is fetching; it is parcelled under "GettingTrackInfo" so a
     * recreated activity can restart the fetch, and a non-null value there also makes onCreate
     * pass a zero maximum age to the playlist load.
     */
    AudioItem pendingItem;
    /**
     * The fetch task running for dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate before any receiver is registered; onStart and onStop use it without a
     * null check, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Stays -1 until onCreate fills it from DisplayNames.getDefaultId; the share actions use it to
     * name the station when no track text is available.
     */
    int stationId = -1;
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about up-navigation.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist file and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once both the playlist and the service are available;
     * onCreate sets it false and it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm, the same codes as the
     * context-menu groups) while a permission step is outstanding; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track waiting for a permission step, paired with
     * pendingRequestCode and reset with it.
     */
    private int pendingRequestType = -1;
    /**
     * The refresh menu item, present only while the menu exists and refreshNeeded is true;
     * showRefreshAction swaps its action view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu was built, so onCreateOptionsMenu can apply
     * it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item stays in the menu; it is set for expandable playlists.
     */
    private boolean refreshNeeded;
    private int swatchColor;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor during onCreate and again when a toolbar swatch arrives.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * The three sound flags start false, so the ringtone, notification and alarm entries are
     * neither added to the context menu nor acted on unless a flag is set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls both adding the share entry to the track context menu and handling it in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * When false the toolbar share item is removed from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so posted work from showTrackInfo
     * and onPrepareDialog runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is reset to -1 once consumed so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service once bound, brings the service and this activity onto the same
     * playlist, and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is assumed to be a ServiceBinder; the service comes from its serviceRef,
            // and the null checks below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Does nothing unless the service is already playing this activity's playlist; it
            // fills the title, time and play/pause buttons on reconnection.
            refreshNowPlayingUi();

            if ((audioService != null) && isPlayingThisPlaylist())
            {
                // A reconnection during pause restarts the blinking time label, matching how the
                // Paused broadcast is handled.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist activePlaylist = audioService.getPlaylist();

                if ((activePlaylist == null) || (activePlaylist.size() == 0))
                {
                    // The service has no playlist yet; hand it this activity's playlist.

                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same code this activity puts in every PLAYER_TYPE
                    // extra; auto-play on the service is switched off each time the playlist is
                    // handed over.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(activePlaylist))
                {
                    // The service and this activity are referring to the same playlist.
                    // Update our reference in case they got out of sync.

                    playlist = activePlaylist;
                    // The service's instance becomes the shared one, so the current index and
                    // state the service changes are what this screen reads.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's playlist too, so the rows show that
                    // instance's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // An explicit auto-play track wins over the generic first-track request; both are
                // cleared afterwards. For example, a launch with AutoPlayTrack 2 plays track 2
                // here and leaves autoPlayTrack at -1 and autoPlayPending false.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach the old object until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is given its active cache file name first and then asked to
     * load this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadCache("Radio254915_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache listener is dropped together with the flag when the cache service goes
            // away.
            cacheCallback = null;
        }
    };
    /**
     * Reset to null when the cache service disconnects.
     */
    private AudioCacheListener cacheCallback;
    /**
     * Cached lookup of the title view; several methods set it to null on purpose so the next
     * refresh re-reads the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while dialog 2 is meant to be open; both its OK button and its cancel listener clear
     * it, and it survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    protected RecyclerView recycler;
    /**
     * Root view of dialog 2's layout, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog; saved across recreation and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status text built by showTrackInfo from the stream metadata; an empty string hides
     * the SHOUTcast section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with an item's uri by isNewBadHtml; volatile so a value written on another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Blinks the time label while playback is paused: the STATE_CHANGED handler starts it on
     * Paused and stops it on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick shows or hides the label from the flag and then flips it; starting
                // from false, the first tick hides the label and the second shows it.
                if (blinkVisible == true)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, then reposts itself a second
     * later only while the service reports playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the label falls back
                    // to "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // The bar gets the -1 value here; ProgressBar clamps a progress below its
                        // minimum.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        // The repost goes through whichever view the updater used, the seek bar or
                        // the time label.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time label is updated, using the same -1 rule.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what the playback service is doing now, then reports whether any record changed so
     * onPostExecute can redraw the list. The activity field must be set before execute, since
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio254915 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache record is written, including rewrites that store the
            // same status again.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // When caching is switched off every cached flag is cleared and every DOWNLOADED
                // record is reset to NONE, because this flag is part of both file checks below.
                final boolean takeBackgroundAction = CacheSettings.isCachingEnabled();
                // Only when automatic download is on are QUEUED items sent back to the cache
                // service.
                final boolean restartCancelledDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // currentPlaylist tells whether the service is playing this list; otherwise an
                    // empty item is compared, and each use of isActiveItem below is combined with
                    // currentPlaylist.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = ((currentPlaylist == true) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Verify each file exists

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        // Checked once per item, so cancel(true) from onStop ends the loop at the
                        // next item.
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        // Null entries are skipped rather than treated as errors.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isActiveItem = item.isSameAs(activeItem);

                        if (activity.audioCacheService.hasItem(uri) == true)
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // The two branches form a two-way check: a record flagged as cached
                            // but whose file is gone loses the flag; a DOWNLOADED record gains the
                            // flag if its file exists and is reset to NONE otherwise. For example,
                            // a DOWNLOADED record with caching off becomes NONE.
                            if (cacheItem.cached == true)
                            {
                                // The item is marked as available; make sure its file still exists

                                if ((takeBackgroundAction == false) || (activity.isCachedFile(cacheItem.fileName) == false))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Make sure this item really is downloaded

                                if ((takeBackgroundAction == true) && (activity.isCachedFile(cacheItem.fileName) == true))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The status comes from the record fetched at the start of this item's
                            // checks, so the status writes just above are not seen here.
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued download is restarted only for items that are cacheable and
                            // not live streams.
                            if ((restartCancelledDownloads == true) && (status == CacheItem.CacheState.QUEUED))
                            {
                                // Restart a queued download

                                if ((item.isCacheable() == true) && (item.kind.isLiveStream() == false))
                                {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                            {
                                // A record left as PLAYING or STREAMING is set to STOPPED unless
                                // it belongs to the item the service is playing from this list.
                                if ((currentPlaylist == false) || (isActiveItem == false))
                                {
                                    // This item was playing/streaming but isn't now; mark it as stopped.

                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its record alone.
                        if ((currentPlaylist == true) && (isActiveItem == true))
                        {
                            // This is the currently active item

                            if (activity.audioService.isPlaying() == true)
                            {
                                activity.audioCacheService.setItemStatus(uri,
                                    ((activity.audioService.isStreaming() == true) ?
                                     CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                changed = true;
                            }
                            else if (activity.audioService.isPaused() == true)
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; playback statuses are
                    // left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        final String uri = item.uri;

                        // Check this item against the cache

                        if (activity.audioCacheService.hasItem(uri) == false)
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached == true)
                        {
                            // The item is marked as available; make sure its file still exists

                            if ((takeBackgroundAction == false) || (activity.isCachedFile(cacheItem.fileName) == false))
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Make sure this item really is downloaded

                            if ((takeBackgroundAction == true) && (activity.isCachedFile(cacheItem.fileName) == true))
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The change flag is boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists.
            if ((isCancelled() == false) && (changed == true) && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes a cache file name; null or empty names count as not cached, and the full path comes
     * from the cache service.
     */
    private boolean isCachedFile(String uri)
    {
        return ((audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
            new File(audioCacheService.getCachePath(uri)).exists());
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string unless empty. For example, title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A URL item then gets " "
     * plus its uri appended.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";

        if (item != null)
        {
            desc = item.title;

            if ((desc != null) && (desc.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Brackets are added only when at least one of album, artist or year is non-empty.
                if ((hasAlbum == true) || (hasArtist == true) || (hasYear == true))
                {
                    desc += " (";

                    // Album leads when present and the others follow after commas; without an
                    // album the artist leads. For example, title "Song" with artist "B" and no
                    // album or year gives "Song (B)".
                    if (hasAlbum == true)
                    {
                        desc += album;

                        if (hasArtist == true)
                        {
                            desc += ", " + artist;
                        }

                        if (hasYear == true)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (hasArtist == true)
                    {
                        desc += artist;

                        if (hasYear == true)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        desc += year;
                    }

                    desc += ")";
                }

                // The uri is appended only to items the item itself reports as having a URL.
                if (item.hasUrl() == true)
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            }
            else
            {
                // With no title, the uri alone is used. If that is also missing, the text is
                // empty.
                desc = item.uri;

                if ((desc == null) || (desc.length() <= 0))
                {
                    desc = "";
                }
            }
        }

        // An empty description yields an empty string rather than a "listening to" sentence; both
        // callers then fall back to the station name.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound; type is the sound kind 1 to 3 and
     * index the playlist position. Both are stored first so a later permission answer can finish
     * the job; without storage write permission it asks for it, using type as the request code so
     * onRequestPermissionsResult can match it, and otherwise sets the sound at once.
     */
    private void setSoundForItem(int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission to write the file; let's see if we should show a rationale
            // for requesting permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
            {
                // Show an explanation to the user *asynchronously* -- don't block this thread
                // waiting for the user's response! After the user sees the explanation, try again
                // to request the permission

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored sound kind, which
                                    // onRequestPermissionsResult maps back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(Radio254915.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the explanation abandons the request.
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission

                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // The pending values are left set so the permission result can complete the request.
            return;
        }

        // Any type other than 1, 2 or 3 does nothing here apart from clearing the pending values.
        switch (type)
        {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist with the given
     * maximum age in milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long howOldToLoadMillisecs)
    {
        Intent startIntent = new Intent("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.action.LOAD",
            null, this, Radio254915_PlaylistManager.class);
        final String managerFileName = "Radio254915_playlist.json";
        startIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", managerFileName);
        startIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS",
            howOldToLoadMillisecs);
        startService(startIntent);
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for
     * anything else; its callers in this class pass only the three RingtoneManager constants.
     */
    private String getSoundTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Turns fetched stream metadata into the fields dialog 2 shows. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler so it runs on the activity's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the details dialog is shown.
                    removeDialog(3);

                    String status = "";

                    // The empty metadata object is recognised by reference, and that case shows
                    // only the item's title.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        final String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // The song title goes under the station title after a blank line; for
                            // example, title "Station" and song "Tune" give "Station", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + newline + newline +
                                metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        int flag = ((metadata.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        // The status text combines online state, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        status = getString(flag) + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog with id 2, which fills the sections from
                    // the fields just set.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' step of showTrackInfo's flow: clears the pending fetch task.
     */
    static void clearTrackInfoTask(Radio254915 radio) { radio.metadataTask = null; }

    /**
     * The track-info helpers' step of showTrackInfo's flow: clears the item being fetched.
     */
    static void clearPendingItem(Radio254915 radio) { radio.pendingItem = null; }

    /**
     * The track-info helpers' step of showTrackInfo's flow: the dialog opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Radio254915 radio) { radio.trackInfoScrollY = 0; }

    /**
     * Sets the play order on this activity's playlist and on the service's playlist, which can be
     * a different object, then stores the mode name under "PLAYLIST_MODE", where getPlayOrder
     * reads it first. The toast appears only when text is given: the options menu passes null and
     * the shuffle indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = ((audioService != null) ? audioService.getPlaylist() : null);
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlayOrder sees the new value straight away.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Sends the repeat mode to the service and this activity's playlist and stores its name under
     * "REPEAT_MODE"; as with shuffle, only non-empty text produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * One click handler serves both buttons, so handlers switch on the button id they receive.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler,
        DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);

        // Cancelling the dialog outside its buttons goes to the separate cancel handler, which
        // clears the pending request.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler);
        android.support.v7.app.AlertDialog messageDialog = builder.create();
        messageDialog.show();
    }

    /**
     * Keeps exactly one of the play and pause buttons visible. A playing state counts only when
     * the service is playing this playlist, so another screen's playback shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // If the current/final state is "playing," make sure this is the activity that's playing

        playing = ((playing == true) && (isPlayingThisPlaylist() == true));

        // Buttons are looked up lazily in case onCreate ran before the controls were inflated.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility((playing == true) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((playing == true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null every non-null
     * uri counts as new. Dialog 3 uses it to decide whether to start an art fetch for a live
     * stream.
     */
    private boolean isNewBadHtml(String html)
    {
        return ((html != null) && (html.equals(lastBadHtml) == false));
    }

    /**
     * Stores the pending sound request, then explains why write-settings access is needed.
     * Accepting opens the system screen for this package with request code 50, and
     * onActivityResult resumes through setSoundForItem once access is granted.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestType = index;

        // NOTE: This callback (DialogInterface.OnClickListener.onClick) runs asynchronously;
        // don't block this thread waiting for the user's response!

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id)
                {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                            // Request code 50 is the value onActivityResult checks to recognise
                            // the return from this screen.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Reuses a single Toast, so quick toggles replace the shown text instead of queuing several
     * toasts; empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() <= 0))
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies a toolbar color to the play, pause and stop icons and to the title and time text. A
     * value of -1 means none was given, and the toolbar theme's foreground color is used; if the
     * theme attribute cannot be resolved, toolbarColor keeps its previous value.
     */
    private void applyToolbarColor(int newColor)
    {
        if (newColor == -1)
        {
            // No color was given; take the color from the toolbar theme

            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                newColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = newColor;
            }
        }
        else
        {
            toolbarColor = newColor;
        }

        // Set the color of any text elements in the toolbar

        toolbarTextColor = toolbarColor;

        // The tint color is derived from the themed context and the chosen toolbar color.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                toolbarColor);
        }

        // These locals shadow the fields of the same name and are looked up afresh, so the tint
        // reaches the views even while the fields are null.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(toolbarColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteFlag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteFlag = Settings.System.canWrite(this);
        }
        else
        {
            canWriteFlag = true;
        }

        return canWriteFlag;
    }

    /**
     * Hands one playlist item to SetRingtoneService. It requires mounted external storage and a
     * valid index, rejects live streams, and allows a phone ringtone only on devices with
     * telephony, while notification and alarm sounds need no telephony. Each refusal is reported
     * with a long toast.
     */
    private void setRingtoneFromItem(int id, int ringtoneType)
    {
        // Get the file associated with this item

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // External storage is ready

            AudioItem item = null;

            if (playlist != null)
            {
                item = ((playlist.isValidIndex(id) == true) ? playlist.getItem(id) : null);

                if (item != null)
                {
                    if (item.kind.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type; it reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // We're on a device that doesn't have a telephony service, so we can't set ringtones

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Can't set the ringtone; the external storage isn't mounted

            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily, since onStop does not clear it but it may not exist yet when
     * the first update arrives.
     */
    private void setTimeText(String newText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(newText);
        }
    }

    /**
     * Starts playback of one track from this screen. It moves the playlist's current index, reads
     * the item through the adapter, gives the service this playlist and sends a play intent with
     * the track index. Binding is requested when not yet bound, and the now-playing UI refreshes
     * at once only when already connected.
     */
    private void playTrack(int positionInPlaylist)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(positionInPlaylist);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The adapter may hold the service's playlist object rather than this one, since
        // onServiceConnected can swap it in.
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(positionInPlaylist) : null);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", positionInPlaylist);

            startService(serviceIntent);

            // Clearing the cached view makes refreshNowPlayingUi copy the service's now-playing
            // text again.
            trackTitleView = null;

            if (serviceBound == false)
            {
                serviceBindRequested = true;
                // The bind uses the same play intent, and onServiceConnected finishes the UI
                // update.
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String newTitle)
    {
        // The text is recorded even when no title view exists, so it can still be saved and
        // restored.
        statusText = newTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * describing path, source, play order and id is handed over through the static setter before
     * the EXPAND intent is sent, the manager is asked to save after expanding, and the refresh
     * spinner is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio254915_PlaylistManager.class);

        // Create a playlist object to expand.

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio254915/radio_playlist_938684_650169_254915";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives a playlist built
        // from resources.
        builder.id = getClass().getName();
        Radio254915_PlaylistManager.setCurrentPlaylist(builder.build());

        // Create the Intent that we'll send to the service

        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio254915_track_files);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio254915_track_titles);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio254915_track_descriptions);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio254915_track_types);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
            "Radio254915_playlist.json");
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its
     * playlist, then scrolls to the row savePlaybackState stored. When a service is available it
     * performs any pending auto-play, but only if the service is stopped, or paused on another
     * list, so playback already under way is not interrupted.
     */
    private void refreshList()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio254915));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, with autoPlayTrack 3 and the service paused on this same list,
                // nothing is played, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (autoPlayPending == false)
                {
                    // Nothing is pending, so there is nothing to clear.
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Reached only when a service and playlist exist; without them the auto-play request
            // waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file shared under one name, holding the play order and repeat mode.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored play order wins; without one it comes from this playlist, then from the service,
     * then defaults to sequential. Enum.valueOf throws for a stored name that matches no mode.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode defaultMode = null;
        SharedPreferences prefs = getAudioPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
        {
            defaultMode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (defaultMode == null)
        {
            // No saved mode; take the mode from the playlist or the service.

            if (playlist != null)
            {
                defaultMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                defaultMode = audioService.getShuffleMode();
            }
            else
            {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return defaultMode;
    }

    /**
     * Records the first fully visible row, or row 0 when none is, plus the playlist's playback
     * state and current index, in this activity's private preferences. onPause calls it, and so
     * does the refresh action before re-expanding.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Get the first fully-visible item in the list

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }

        // Save this value -- also the current player state, and the track number -- so we can
        // restore the playback position when we restart the activity

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The service is playing this screen's list when its playlist is the same as this one by
     * Playlist.isSameAs, not necessarily the same object.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()) == true));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Replaces the refresh item with a progress layout, or records the request for
     * onCreateOptionsMenu if the menu does not exist yet.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Brings the title, time label and buttons into line with the service, but only while it plays
     * this playlist. The title is re-read only when the cached title view was reset, and the
     * progress updater is scheduled one second out while playing.
     */
    private void refreshNowPlayingUi()
    {
        if ((audioService != null) && (isPlayingThisPlaylist() == true))
        {
            if (audioService.hasCurrentTrack() == true)
            {
                if (trackTitleView == null)
                {
                    // The title view was reset; show the service's current title

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if ((audioService.isPlaying() == true) && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the playlist manager through its static setter and then asks
     * it to save under the fixed JSON file name; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylistFile()
    {
        // Hand the active playlist to the playlist manager before asking it to save

        Intent saveIntent = new Intent("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.action.SAVE",
            null, this, Radio254915_PlaylistManager.class);
        final String managerFileName = "Radio254915_playlist.json";
        saveIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", managerFileName);
        Radio254915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the service onto a freshly loaded or expanded playlist while keeping its place. The
     * receivers set the playlist field to newPlaylist just before calling, so the matches check
     * compares the service list with the new one. When the lists differ but are the same by
     * isSameAs, the service's current item is found in the new list and made current there; the
     * new list also takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (servicePlaylist.matches((Object) playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        // A service playlist that is not the same list is left untouched, and the
                        // service keeps it.
                        return;
                    }

                    int matchIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only if it still points at the service's
                    // current item; for example, an index of 4 whose item differs from the current
                    // one triggers a search of the new list, first by item and then by uri.
                    if ((matchIndex == -1) ||
                        (AudioItem.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem()) == false))
                    {
                        // Find the track in the new list that matches the audio service's current item

                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null)
                        {
                            matchIndex = newPlaylist.indexOf(currentServiceItem);
                            if (matchIndex == -1)
                            {
                                matchIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else
                        {
                            matchIndex = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the new list's current index
                    // alone.
                    if (newPlaylist.isValidIndex(matchIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }

                // Keep the playback state of the service

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service and the new list exist, unless the early return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The group id selects the action

        if ((playlist != null) && (playlist.isValidIndex(position) == true))
        {
            // The group ids used here (1 to 4 and 6) are the cases onContextItemSelected handles,
            // and the item id carries the row position.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only for a real item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, matching the check in
            // setRingtoneFromItem.
            if ((ringtoneAllowed == true) && (hasTelephony() == true))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed == true)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed == true)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed == true)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio254915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities for up-navigation are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The helper is given this activity and the "material" string to decide whether a parent
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases below leave success false, so those items are also passed to the
        // superclass after the mode is set.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        boolean success = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists; otherwise the
                // superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is replaced, so refreshList can
                // restore it afterwards.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes to the service as a start intent with its stop action; without a
                    // service the item is still treated as handled.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;

            case R.id.share:
            {
                String text = "";

                // The service's now-playing text is used first, unless it is the no_track
                // placeholder; this branch runs whenever the service has a current track,
                // whichever playlist it comes from.
                if ((audioService != null) && (audioService.hasCurrentTrack() == true))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        (title.equals(getString(R.string.no_track)) == false))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // The item's uri is appended after a space when the item reports a URL.
                    if ((audioItem != null) && (audioItem.hasUrl() == true))
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }

                if (text.length() == 0)
                {
                    // With no usable text the station's display name fills the sentence.
                    String name = DisplayNames.getName(this, stationId);
                    text = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
            }
            success = true;
            break;
        }

        if (success == false)
        {
            // Do the default processing

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon when visible, and removed
        // otherwise.
        if (shareMenuVisible == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded == true)
        {
            // The item is captured here so a spinner requested before the menu existed can be
            // applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending == true)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Dropping the reference keeps showRefreshAction from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload, passing the inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad container is looked up again each time a delayed ad load is triggered.
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start, so a change in the stored player type is picked up on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so this activity can talk to it.

        if ((serviceBound == false) && (serviceBindRequested == false))
        {
            // Marked before binding so a second onStart during a pending connection does not bind
            // again.
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this,
                AudioService.class);
            // With BIND_AUTO_CREATE the binding creates the service if needed; the intent's action
            // and player type travel with the bind intent.
            serviceIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a broadcast receiver for the audio service's events.

        if (audioServiceReceiver == null)
        {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // playback service.
            IntentFilter filter = new IntentFilter(
                "com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED");

            filter.addAction("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver for intents that set the ringtone

        if (setRingtoneReceiver == null)
        {
            // Registered for the two outcomes SetRingtoneService can report.
            IntentFilter ringtoneFilter =
                new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register a receiver for intents that load/save/expand the playlist

        if (playlistManagerReceiver == null)
        {
            // Registered for the five results the playlist manager can send: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                "com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Without a connection yet this does nothing; onServiceConnected repeats it.
        refreshNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist now so that we can restore it later, unless the PlaylistManager
        // is already saving or expanding it.

        if ((playlistExpandable == true) &&
            (Radio254915_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            // The save is skipped while the manager is already saving or expanding, so two writes
            // of the same file do not overlap.
            savePlaylistFile();
        }

        // Stop the cache background task

        if (cacheSyncTask != null)
        {
            // Cancels with interruption; the task's loop checks isCancelled per item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service

        if ((serviceBound == true) || (serviceBindRequested == true))
        {
            // Unbinds when connected or still connecting. Both flags are reset so onStart binds again.
            unbindService(playbackConnection);
            // Both flags are reset so the next onStart binds again; audioService itself stays set.
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping cached views makes the next refresh look them up and re-read the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner request does not outlive the stop.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, and onCreate uses its presence
        // to restart it.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key "LastBad7Html" must stay identical to the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored value is saved.
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1 to 3 are the sound kinds setSoundForItem used, and the track index comes
     * from pendingRequestType. A denied or cancelled request (empty results) does nothing, and the
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Pass any other permission requests to the superclass to be handled there

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 50 marks the return from the write-settings screen; setSoundForItem may then go on
        // to ask for storage permission.
        if (requestCode == 50)
        {
            if (canWriteSettings() == true)
            {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                {
                    setSoundForItem(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                // Without write access the pending request is dropped.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id selects the action

        int groupId = item.getGroupId();
        // The item id is the playlist position set when the menu was built; -1 means no position,
        // and the superclass handles it.
        int selectedId = item.getItemId();

        if (selectedId == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (groupId)
        {
            case 1:
                // Each sound action is checked against its flag again, then needs write-settings
                // access before storage permission.
                if (ringtoneAllowed == true)
                {
                    if (canWriteSettings() == true)
                    {
                        setSoundForItem(1, selectedId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, selectedId);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed == true)
                {
                    if (canWriteSettings() == true)
                    {
                        setSoundForItem(2, selectedId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, selectedId);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed == true)
                {
                    if (canWriteSettings() == true)
                    {
                        setSoundForItem(3, selectedId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, selectedId);
                    }
                }
                return true;

            case 4:
                if (shareAllowed == true)
                {
                    // A share intent is built only from a real item; the error toasts cover a
                    // missing playlist or item.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(selectedId);

                        if (audioItem != null)
                        {
                            String shareText = describeTrack(audioItem);
                            // An empty description falls back to the station name, as in the
                            // options-menu share.
                            if (shareText.length() == 0)
                            {
                                String name = DisplayNames.getName(this, stationId);
                                shareText = getString(R.string.listening_to, name);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;

            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedId);

                    if (audioItem != null)
                    {
                        audioItem.kind.isLiveStream();
                        // Setting the pending item before showDialog matters: onPrepareDialog for
                        // dialog 3 reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 14:
            case 15:
                // Plays the selected track, then breaks out to the shared code after the switch.
                playTrack(selectedId);
                break;

            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop act only when the service is playing this list and the
                    // selected row is its current index.
                    boolean isThisList = ((playlist.isSameAs(audioService.getPlaylist()) == true) &&
                        (playlist.isCurrentIndex(selectedId) == true));

                    if (isThisList == true)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isThisList = ((playlist.isSameAs(audioService.getPlaylist()) == true) &&
                        (playlist.isCurrentIndex(selectedId) == true));

                    if (isThisList == true)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                return true;

            // Resetting rewinds the service when the row is the current one and also zeroes the
            // cache service's stored progress for that uri; for other rows only the stored
            // progress is zeroed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isThisList = ((playlist.isSameAs(audioService.getPlaylist()) == true) &&
                        (playlist.isCurrentIndex(selectedId) == true));

                    boolean updateNeeded = false;

                    if (isThisList == true)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUri(selectedId), 0);
                        }

                        updateNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUri(selectedId), 0);
                        updateNeeded = true;
                    }

                    if (updateNeeded == true)
                    {
                        // The list is redrawn only when something was reset.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedId);

                    // Download-then-play is offered only for cacheable items that are not live
                    // streams.
                    if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.kind.isLiveStream() == false))
                    {
                        // A fresh request code per PendingIntent keeps Android from treating the
                        // two intents built here as the same PendingIntent and reusing one.
                        int requestCode = IdGenerator.next();

                        // This local copy shadows the field for the rest of the case.
                        Playlist playlist = this.playlist;
                        final String streamTitle = audioItem.title;

                        final String playlistManagerFileName = "Radio254915_playlist.json";
                        Intent playIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY",
                            null, this, AudioService.class);
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix and, when non-empty, the title.
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", selectedId);
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID",
                                playlist.id);
                        }

                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio254915_PlaylistManager.getActionPrefix());

                        if ((streamTitle != null) && (streamTitle.isEmpty() == false))
                        {
                            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", streamTitle);
                        }

                        // A load intent for the saved playlist file travels inside the play intent
                        // as its own PendingIntent.
                        Intent loadIntent = Radio254915_PlaylistManager.createLoadIntent(this, playlistManagerFileName);

                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));

                        PendingIntent playPendIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);

                        if (playPendIntent != null)
                        {
                            // Schedule a download; when the track is downloaded it will start playing

                            if (audioCacheService != null)
                            {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with the same auto-play data starts
                                // the service.
                                audioCacheService.download(audioItem.uri, false, true, playPendIntent);
                            }
                            else
                            {
                                Intent service = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                                service.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT",
                                    playPendIntent);
                                startService(service);
                            }
                        }
                        else
                        {
                            // If the PendingIntent cannot be created the user is told and nothing
                            // is downloaded.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // On success it breaks to the shared code after the switch, like the play
                        // cases.
                        break;
                    }
                }
                return true;

            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedId);

                    if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.kind.isLiveStream() == false))
                    {
                        // Plain download without auto-play, through the bound cache service when
                        // there is one and otherwise through a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel a download

                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(selectedId);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedId);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deleting goes through the bound cache service when available,
                            // otherwise through a DELETE intent.
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch: play and download-then-play.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service and starts it at the list's current index, or at
        // 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is not playing this list, previous and next only move this list's
            // current index and redraw the rows; nothing is played.
            if (isPlayingThisPlaylist() == false)
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            // Otherwise the service is asked to step to the previous track itself.
            if (audioService != null)
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist() == false)
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (audioService != null)
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads getPlayOrder, so a stored mode decides what "current" means even if
            // the playlist object says otherwise.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF, and each click steps through OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = (((playlist != null) && (playlist.repeatMode != null)) ?
                playlist.repeatMode : Playlist.RepeatMode.OFF);

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come first: onStart registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio254915_activity_title);

        // Inflate the music controls

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The stub is turned into the radio controls layout; an inflated id of -1 (View.NO_ID)
            // keeps the layout's own root id.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);

            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and given this activity as its click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only an unset station id is replaced, so a value set before onCreate is kept.
        if (stationId == -1)
        {
            stationId = DisplayNames.getDefaultId(this);
        }

        boolean loadTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restores the dialog and title state written by onSaveInstanceState under the same
            // keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was running; this forces a zero maximum age in
            // the playlist load below.
            loadTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so a recreated activity does not replay the
        // track.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding for this screen, no new request is made
        // and the result arrives by broadcast; the expandable and refresh flags are recomputed
        // only on a fresh start.
        if (Radio254915_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio254915_track_types, R.array.Radio254915_track_files);

            if (playlistExpandable == true)
            {
                refreshNeeded = true;

                // The maximum age is 0 while track info is shown or being fetched and 86400000
                // milliseconds (24 hours) otherwise.
                loadPlaylistIfStale((((showingTrackInfo == true) || (loadTrackInfo == true)) ? 0L : 86400000L));
            }
            else
            {
                // Build the playlist from the resource arrays

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the stored play order, repeat OFF and the class name as its id, and shown at
                // once.
                builder.path = "Radio254915/radio_playlist_938684_650169_254915";
                builder = builder.fromResources(this, R.array.Radio254915_track_files,
                                    R.array.Radio254915_track_titles, R.array.Radio254915_track_descriptions,
                                    R.array.Radio254915_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio254915_track_types,
                    R.array.Radio254915_track_files);

                refreshNeeded = playlistExpandable;
            }

            // A rebuilt activity shows the spinner again if an expansion is still running.
            if (Radio254915_PlaylistManager.isExpanding(this) == true)
            {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's color, until a swatch provides one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch
            // and forgets the pending item.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Add an OnCancelListener so the user can abort unneeded or unwanted downloads

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no fetch running, cancelling leaves the pending state and dialog
                        // handling to the framework.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The details layout is inflated once per dialog creation and kept, since
                // onPrepareDialog and onSaveInstanceState look up its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both closing paths clear the flag, so the dialog is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (artist, album, year, stream status, description) is shown
        // with its heading and line only when its text is non-empty, and hidden completely
        // otherwise.
        if (id == 2)
        {
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // SHOUTcast

                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutCastHeading != null)
                    {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastLine != null)
                    {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastText != null)
                    {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutCastHeading != null)
                    {
                        shoutCastHeading.setVisibility(View.GONE);
                    }

                    if (shoutCastLine != null)
                    {
                        shoutCastLine.setVisibility(View.GONE);
                    }

                    if (shoutCastText != null)
                    {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                // Description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable so the dialog has been
                        // laid out first; this happens only when a description is shown.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            final View finalRef = scroll;

                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    finalRef.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3)
        {
            // For dialog 3 the fetch is started here. Live streams get an art task unless their
            // uri equals lastBadHtml, in which case empty metadata is shown at once; assets are
            // read through an AssetFileDescriptor, and any other item by uri with a metadata task.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.kind.isLiveStream() == true)
                {
                    if (isNewBadHtml(item.uri) == true)
                    {
                        // The item stays pending so it survives recreation while the task runs.
                        pendingItem = item;

                        ArtTask artTask = new ArtTask(new TrackInfoLoadCallback(this, item));
                        metadataTask = artTask;
                        artTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    if (item.isAsset() == true)
                    {
                        // This is an asset (e.g. "assets/audio/foo.mp3")

                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoReadyCallback(this, item), new TrackInfoFailedRunnable(this));
                        metadataTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if ((folder != null) && ("".equals(folder) == false))
                            {
                                filename = folder + '/' + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // title-only details are posted in place of the progress dialog.
                            e.printStackTrace();

                            // If the asset cannot be opened, pending state is cleared and the
                            // title-only info shown in place of the progress dialog.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio254915ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // This is a file URL; it might be on the device, or it might be a remote file on
                        // the other end of a URL

                        MetadataTask fileTask = new MetadataTask(new TrackInfoReadyCallback(this, item), new TrackInfoFailedRunnable(this));
                        // Both non-live task types report through the same ready and failed
                        // callbacks.
                        metadataTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // Without an item the progress dialog is removed in a posted runnable, which
                    // runs after onPrepareDialog has returned.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the list position and playback state current whenever the screen
        // leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-checked on restart. An EXPANDED status triggers a new
        // expansion, SAVED a load with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable == true)
        {
            // The ad manager is reset before the playlist is checked.
            AdManager.reset();

            // Check the playlist status so we know if we need to refresh

            PlaylistStatus status = Radio254915_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so it cannot report to a destroyed activity; the
        // binding itself was already released in onStop.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being retained; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int lightMutedColor, int lightVibrantColor)
    {
        // If we need to assign swatch colors to UI elements, do it here

        if (lightMutedColor != -1)
        {
            swatchColor = lightMutedColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(lightVibrantColor);
    }

    /**
     * Applies playback-service broadcasts to this screen, ignoring all of them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateString = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a state name that matches no constant, and for a missing
                // state extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            // When preparing, the title is taken from the service, the pause
                            // button is shown, blinking stops and the time and seek bar go back to
                            // zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // refreshNowPlayingUi also schedules the progress updater while playing.
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Pause shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stop looks up the seek bar if needed and resets it and the time label to
                        // zero.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // If the track title is anything but "No track," remove it

                        if ((statusText != null) &&
                            (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, which resets both the bar and the
                    // label.
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String displayText = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, real text is replaced
                // by an empty title unless the current title already reads no_track; for example,
                // a stopped service sending "Song" clears the title.
                if ((displayText == null) || (displayText.length() == 0))
                {
                    // No text: show "no track"

                    displayText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    (statusText.equals(getString(R.string.no_track)) == false))
                {
                    displayText = "";
                }

                setTrackTitle(displayText);
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(action) == true)
            {
                // Nothing to do
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.ERROR".equals(action) == true)
            {
                // An error message with text replaces the title; one without text is ignored.
                String message = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone outcomes are received but change nothing on this screen.
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {

            }
            else if ("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals(action) == true)
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist is taken from the manager's
     * static slot, given repeat OFF and the stored play order, synced with the service and shown;
     * a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action) == true)
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist: the service is updated only if it had no list or was
                // playing this one.
                boolean updateServicePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();

                // Take over the playlist that the manager loaded.

                Playlist listFromManager = Radio254915_PlaylistManager.getCurrentPlaylist();

                if (listFromManager != null)
                {
                    playlist = listFromManager;
                    // Repeat is reset to OFF on every load, whatever REPEAT_MODE holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Sync runs after the field already points at the new list, which
                    // syncServicePlaylist relies on for its comparison.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The adopted list is written straight back to the JSON file.
                    savePlaylistFile();

                    if (updateServicePlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlayingUi();

                    // After a load while the service is paused on this list, blinking restarts
                    // just as after a reconnection.
                    if ((audioService != null) && (isPlayingThisPlaylist() == true))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action) == true)
            {
                // When no saved playlist can be used, the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action) == true)
            {
                // As with a load, this is computed against the old playlist before it is replaced;
                // an expansion does not save again here, since expandPlaylist asked the manager to
                // save after expanding.
                boolean updateServicePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();

                // Take over the playlist that the manager expanded.

                Playlist listFromManager = Radio254915_PlaylistManager.getCurrentPlaylist();

                if (listFromManager != null)
                {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateServicePlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist is hidden once the expansion result is
                // handled.
                hideRefreshAction();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action) == true)
            {
                // Nothing to do
            }
            else if ("com.zenlevia.newmusicshaze.Radio254915.PlaylistManager.broadcast.ERROR"
                .equals(action) == true)
            {
                String statusString = intent.getStringExtra(
                    "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything, by hiding the spinner, while save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
