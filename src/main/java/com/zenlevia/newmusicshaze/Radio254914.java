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
 * The activity serves as its own click listener for the control buttons and as the adapter's
 * track-click and context-menu listener; refreshTrackList passes this to the PlaylistAdapter for
 * both roles.
 */
public class Radio254914 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextListener
{
    @Override
    protected void setContentView()
    {
        // The audio_main layout has to contain the music_controls ViewStub, the recycler list and
        // the contentAdLayout that onCreate looks up right after this call.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Key in this activity's private preferences for the first fully visible row;
     * savePlaybackState writes it and refreshTrackList reads it to scroll the list back to where
     * it was.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress dialog, and
     * onPrepareDialog starts the actual info fetch when it is shown.
     */
    private static final int  DIALOG_ID_TRACK_INFO = 2;
    private static final int  DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Menu group ids tell onContextItemSelected which action a context item stands for, while the
     * item id carries the row position; the ids 11 to 19 handled in that method's default branch
     * are not among these constants.
     */
    private static final int  RINGTONE_GROUP_ID      = 1;
    private static final int  NOTIFICATION_GROUP_ID  = 2;
    private static final int  ALARM_GROUP_ID         = 3;
    private static final int  SHARE_GROUP_ID         = 4;
    private static final int  TRACK_INFO_GROUP_ID    = 6;

    /**
     * Each value is stored in pendingPermissionAction and also used as the requestCode for
     * requestPermissions, so onRequestPermissionsResult can map the answer back to a
     * RingtoneManager type.
     */
    private static final int  RINGTONE_PERMISSION     = 1;
    private static final int  NOTIFICATION_PERMISSION = 2;
    private static final int  ALARM_PERMISSION        = 3;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it and AudioServiceReceiver can compare it with
     * R.string.no_track.
     */
    private String statusText;

    /**
     * Filled from the binder's serviceRef in onServiceConnected and set to null in onDestroy; code
     * that uses it checks for null first, because it is null until the first connection arrives.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * When this is null, the cache actions of the context menu fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * onStop cancels the task and clears this field, so a sync never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scrollview child.
     */
    private View  trackInfoView;
    /**
     * Scroll offset of the track info text; onPrepareDialog restores it with a posted scrollTo,
     * and showTrackInfo resets it to 0 for each newly fetched track.
     */
    int     trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and saved and restored through the
     * instance state bundle, so a recreated activity can redraw the dialog without fetching again.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as
     * "GettingTrackInfo" so onCreate knows a fetch was in progress, and it is cleared once the
     * info is shown or the fetch is cancelled.
     */
    AudioItem     pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentFromLastHtml compares a live stream uri with this value, and an equal uri skips
     * the metadata fetch and shows empty metadata; it is declared volatile so a write from any
     * thread is seen by later reads, and it is saved under "LastBad7Html".
     */
    volatile String  lastBadHtml;

    /**
     * True when the playlist goes through Radio254914_PlaylistManager (load, expand, save) instead
     * of being built in onCreate; onRestart and onStop act only when it is set, and it survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;

    /**
     * When set, index 0 is played once both the playlist and the service are ready;
     * onServiceConnected and refreshTrackList consume it after autoPlayIndex.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null before the menu exists or when the menu has no refresh
     * entry; showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * Set when showRefreshAction runs before refreshItem exists, so onCreateOptionsMenu can show
     * the spinner once the menu is built; it is saved across recreation for the same reason.
     */
    private boolean progressPendingWhenReady;

    /**
     * Keeps the refresh entry in the options menu; onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the entry when it is false.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onCreate uses the restored value to pick the max age for
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist; isPlayingPlaylist compares it with the service's playlist through
     * isSameAs to decide whether service events and controls concern this screen.
     */
    private Playlist playlist;

    private AudioCacheListener activeCache;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays at -1 until onCreate fills it from DisplayNames.getDefaultId; the share actions use
     * the name behind it when no track text is available.
     */
    int   iconResId = -1;

    /**
     * The value -1 means nothing is pending. The pair holds the chosen action and row across the
     * settings screen or permission dialog, and every result path resets both to -1.
     */
    private int                  pendingPermissionAction = -1;
    private int                  pendingItemIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is kept, so each showToast call changes the text of this object and shows it again
     * instead of making a new toast.
     */
    private Toast toast = null;

    /**
     * Color tint used for the playback controls and their texts.
     */
    private int toolbarTint = -536870913;

    /**
     * Tint adjusted by ThemeUtils.getTintColor when the toolbar theme attribute resolves;
     * otherwise applyToolbarColors leaves it equal to toolbarTint.
     */
    private int toolbarTintResolved = -536870913;

    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives; it
     * stops onStart from binding a second time and makes onStop unbind even when the connection
     * never arrived.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * While these are false, onCreateTrackContextMenu leaves out the ringtone, notification and
     * alarm entries and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;

    /**
     * shareEnabled controls the share entry of the row context menu; shareMenuVisible controls the
     * share item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility that the blink runnable applies on its next tick; the runnable flips it after
     * each tick.
     */
    private boolean    titleBlinkOn = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int  displayRotation = -1;

    /**
     * Read from the "AutoPlayTrack" extra on a fresh start only; -1 means no request, and
     * onServiceConnected or refreshTrackList uses it once and then resets it to -1.
     */
    private int                  autoPlayIndex     = -1;

    /**
     * Runs whenever the AudioService binding connects: it takes the service, redraws the controls,
     * reconciles the playlists and then does any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds because the service hands back a ServiceBinder; serviceRef.get() is
            // read right away and may give null, which the code after this checks for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            isTimeDisplayEnabled();
            // The controls are redrawn from the service state before the playlists are reconciled,
            // so a rebinding after rotation shows the current title and time at once.
            refreshPlaybackUi();

            // A paused service on this playlist gets the blinking time display again, since a new
            // activity instance starts with the time shown steadily.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // A non-empty playlist on the service that isSameAs this one replaces the local
            // object, keeping the service's current index and state; otherwise the local playlist
            // is handed to the service.
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        // After this, the activity and the service hold the same Playlist object,
                        // so index and mode changes made on one side are seen by the other.
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // autoPlayIndex wins over autoPlayPending, and the return stops a second start at
                // track 0. Example: an "AutoPlayTrack" extra of 2 plays row 2 and clears both
                // flags.
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService connection; on connect it sets the active cache and then
     * loads this screen's cache file, and on disconnect it drops the cache references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadCache("Radio254914_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            activeCache = null;
            isCacheEnabled();
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // With titleBlinkOn flipped after each tick, the time text alternates visible and
                // invisible; stopBlinking forces it back to visible.
                timeCurrentView.setVisibility(titleBlinkOn? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second; it posts itself again only while isPlaying() is
     * true, so the polling stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then reads
                    // "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    isTimeDisplayEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed switches for this screen: time and now-playing display on, caching and duration
     * display off. isCacheEnabled feeds setAutoPlay, so the service is told not to auto-play when
     * it receives this playlist.
     */
    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static boolean isDurationDisplayEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingDisplayEnabled()
    {
        return true;
    }

    /**
     * Repeat mode applied to playlists from the manager and used by the repeat toggle when the
     * playlist has no mode set.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Only stops the timer when the time view exists, and then shows the view, so a stop mid-blink
     * never leaves the time hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onStop clears seekBar, so it is looked up again here; a layout without a seekbar only resets
     * the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Finds the time view on first use; calls made before the controls are inflated, or with no
     * such view, change nothing.
     */
    private void setCurrentTimeText(String s)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Moves the local playlist to the row, hands the playlist to the service and starts its play
     * action with TRACK_INDEX. With no adapter, no item at the row or no service, only the local
     * index moves and no play request is sent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Radio254914.this, audioService.getClass());
            i.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", position);
            startService(i);

            // forces the title to be read again from the service
            trackTitleView = null;
            // Without a binding, the same play intent is bound with BIND_AUTO_CREATE and
            // onServiceConnected does the redraw; bindRequested keeps onStart from binding again
            // and lets onStop unbind.
            if (!audioServiceBound)
            {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * The pause button shows only when the service is playing and its playlist isSameAs this one;
     * in every other case the play button shows. Example: the service playing another screen's
     * list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is set before the view lookup, so the text is saved and restored even when the
     * title view is not there yet.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Redraws only when the service is playing this playlist. The title is fetched only when
     * trackTitleView is null, which is why playTrackAt and onStop clear that view, and the
     * one-second progress polling starts here when the service is playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // getPosition gives the elapsed position, shown through TimeFormatter, or -1,
                // shown as "0:00".
                int duration = audioService.getPosition();
                if (duration != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps the playlist into it, then
     * scrolls to the saved row and handles any pending auto-play.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254914));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // With no saved index this scrolls to row 0; the index comes from savePlaybackState's
            // last write.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; without them the flags stay set and
        // onServiceConnected handles them once the binding arrives.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs when the service reports isStopped(), or when it is paused on
                // another playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(autoPlayIndex);
                }

                // The index is used up even when play was skipped because this playlist was
                // paused, so it cannot fire later on its own.
                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Neither auto-play flag is set here, so the method returns early without clearing
                // anything.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Builds a row's menu with the row position as the item id and the action as the group id,
     * which is how onContextItemSelected decodes it. An invalid position or missing playlist
     * leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; a null item gets the
                    // generic header and no info entry.
                    menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, from hasPhoneService, since a ringtone
                // makes no sense on a device with no phone type.
                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Builds share text as the title followed by the non-empty parts of album, artist and year in
     * parentheses, then the uri when the item has a url, all wrapped in R.string.listening_to.
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item)
    {
        String whatPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one part is present, and parts are
                // joined with ", " with no leading separator. Example: only artist "B" gives "Song
                // (B)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;

                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += artist;
                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // hasUrl decides whether the uri is added; an item without a url contributes only
                // its tags.
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                whatPlaying = title;
            }
            else
            {
                // A missing or empty title falls back to the bare uri, and an item with neither
                // gives an empty string. Any other result is wrapped in R.string.listening_to.
                if (item.uri != null && item.uri.length() > 0)
                {
                    whatPlaying = item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can detect it and fall back to the app name.
        String description = (whatPlaying.length() > 0) ? getString(R.string.listening_to, whatPlaying) : "";
        return description;
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position goes
     * to playTrackAt, which checks the row itself.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent screens come from the activity_000_classes string array, so the resources define the
     * up navigation.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio254914_activity_title);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before refreshTrackList uses it, and saved state is read before the playlist
     * decision, which depends on showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254914_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With no inflated id, the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        // trackList is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (iconResId == -1)
        {
            iconResId = DisplayNames.getDefaultId(this);
        }

        // True when the dialog was showing or a fetch was running; either makes loadPlaylist get a
        // max age of 0 instead of 86400000 ms (24 hours).
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // This key must stay equal to the one written in onSaveInstanceState, or the value is
            // lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before the service connects, so rotation does not
            // blank the title line.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPendingWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the auto-play extra, so rotating the screen never starts the
        // track again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new request is made; its broadcast later
        // reaches PlaylistManagerReceiver. Otherwise an expandable playlist is requested from the
        // manager, and a fixed one is built here synchronously.
        if (!Radio254914_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio254914_track_types,
                    R.array.Radio254914_track_files
            );

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path, modes and id are used by expandPlaylist, so a playlist built here
                // and one built by the manager are set up alike.
                builder.path = "Radio254914/radio_playlist_938684_650169_254914";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio254914_track_files,
                        R.array.Radio254914_track_titles,
                        R.array.Radio254914_track_descriptions,
                        R.array.Radio254914_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        }
        else
        {
            // A restored instance keeps its saved expandable flag; a fresh one works it out from
            // the resource arrays.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio254914_track_types,
                        R.array.Radio254914_track_files
                );
            }

            // An expansion already in progress shows the spinner, or defers it until the menu
            // exists.
            if (Radio254914_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the radio menu, then keeps or removes the share and refresh items; a spinner
     * deferred by showRefreshAction is shown once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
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

        // Keeping refreshItem only when the entry stays in the menu lets showRefreshAction tell
        // whether it can swap in the spinner now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPendingWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; anything left with handled false, including both shuffle
     * items after their mode is set, goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position and playback state are saved before the playlist is rebuilt,
                // so refreshTrackList can scroll back once the expansion arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // Share text prefers the service's now-playing title, unless it is the no_track
            // placeholder, plus the current item's uri; otherwise describeTrack of the local
            // current item is used, and an empty result falls back to "listening to" plus the app
            // name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                String subject = text.length() == 0
                        ? getString(R.string.listening_to, DisplayNames.getName(this, iconResId))
                        : text;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(i);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes through startService with the service's stop action, matching how
                    // the other controls talk to the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows the progress view on the refresh item; with no item yet, the request is remembered in
     * progressPendingWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPendingWhenReady = false;
        }
        else
        {
            progressPendingWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner requested before the menu existed is not shown
     * after the work ended.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPendingWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Item ids are row positions, set that way in onCreateTrackContextMenu. An id of -1 carries no
        // position, so the item goes to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info items are handled by the else-if at the end of this method; every other group
        // goes through this switch.
        if (groupId != TRACK_INFO_GROUP_ID)
        {
            switch (groupId)
            {
                case RINGTONE_GROUP_ID:
                {
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; setRingtoneAfterPermission then
                        // checks storage permission, so both grants are in place before
                        // SetRingtoneService starts.
                        if (canWriteSettings())
                        {
                            setRingtoneAfterPermission(RINGTONE_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPERMISSION(RINGTONE_PERMISSION, itemId);
                        }

                        return true;
                    }

                    break;
                }

                case NOTIFICATION_GROUP_ID:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneAfterPermission(NOTIFICATION_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPERMISSION(NOTIFICATION_PERMISSION, itemId);
                        }

                        return true;
                    }

                    break;
                }

                case ALARM_GROUP_ID:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneAfterPermission(ALARM_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPERMISSION(ALARM_PERMISSION, itemId);
                        }

                        return true;
                    }
                    break;
                }

                case SHARE_GROUP_ID:
                {
                    if (shareEnabled)
                    {
                        Intent i = null;

                        // The row's item is shared as describeTrack text, falling back to the app
                        // name; a missing playlist or item shows a toast and lets the item go on
                        // to the base class.
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null)
                            {
                                String subject = describeTrack(currentItem);
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, DisplayNames.getName(this, iconResId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null)
                        {
                            startActivity(i);
                            return true;
                        }
                    }

                    break;
                }

                default:
                {
                    switch (groupId)
                    {
                        // download and play
                        case 11:
                        {
                            if (playlist != null)
                            {
                                AudioItem currentItem = playlist.getItem(itemId);
                                // Only cacheable items that are not live streams can be
                                // downloaded; others do nothing and the item still counts as
                                // handled.
                                if (currentItem != null && currentItem.isCacheable() && !currentItem.kind.isLiveStream())
                                {
                                    // A fresh request code from IdGenerator keeps this
                                    // PendingIntent from matching an earlier one for another
                                    // track, since PendingIntent.getService reuses an existing one
                                    // whose request code and intent match.
                                    int requestCode = IdGenerator.next();
                                    Playlist p  = playlist;
                                    String   title = currentItem.title;

                                    // The play intent carries the track index, player type,
                                    // playlist id and manager prefix, and a PendingIntent that can
                                    // reload the playlist file, so the service can start the track
                                    // after the download finishes.
                                    Intent downloadAndPlay = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY", null, this, AudioService.class);
                                    downloadAndPlay.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", itemId);
                                    downloadAndPlay.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                                    if (p != null)
                                    {
                                        downloadAndPlay.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", p.id);
                                    }

                                    downloadAndPlay.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX", Radio254914_PlaylistManager.getPrefix());

                                    if (title != null && !title.isEmpty())
                                    {
                                        downloadAndPlay.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", title);
                                    }

                                    Intent loadPlaylistIntent = Radio254914_PlaylistManager.createLoadIntent(this, "Radio254914_playlist.json");
                                    downloadAndPlay.putExtra(
                                            "com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0)
                                    );

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, downloadAndPlay, 0);
                                    if (pendingIntent != null)
                                    {
                                        // A bound cache service downloads directly; otherwise
                                        // AudioCacheService is started with a DOWNLOAD intent
                                        // carrying the same autoplay PendingIntent. Both paths
                                        // break out to the code after the switch.
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                                            break;
                                        }

                                        Intent playOnceDownloaded = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        playOnceDownloaded.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", currentItem.uri);
                                        playOnceDownloaded.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                                        playOnceDownloaded.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(playOnceDownloaded);
                                        break;
                                    }

                                    // getService gave no PendingIntent, so there is nothing to
                                    // play after the download and the user is told.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }

                            return true;
                        }

                        // download only
                        case 12:
                        {
                            if (playlist != null)
                            {
                                AudioItem currentItem = playlist.getItem(itemId);
                                if (currentItem != null && currentItem.isCacheable() && !currentItem.kind.isLiveStream())
                                {
                                    // The bound service queues the download directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY false is sent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadItem(currentItem.uri);
                                        return true;
                                    }

                                    Intent downloadOnly = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadOnly.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", currentItem.uri);
                                    downloadOnly.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                                    startService(downloadOnly);
                                    return true;
                                }
                            }

                            return true;
                        }

                        // cancel download
                        case 13:
                        {
                            // Cancelling needs the bound cache service; without it the item is
                            // still reported as handled.
                            if (playlist != null && audioCacheService != null)
                            {
                                AudioItem currentItem = playlist.getItem(itemId);
                                if (currentItem != null)
                                {
                                    audioCacheService.cancelDownload(currentItem.uri);
                                    return true;
                                }
                            }

                            return true;
                        }

                        // play
                        case 14:
                        // Both ids play the row, then break out to the shared code after the
                        // switch.
                        case 15:
                        {
                            playTrackAt(itemId);
                            break;
                        }

                        // pause
                        case 16:
                        {
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing; a request for any other row is
                            // taken as handled with no effect.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                            return true;
                        }

                        // stop
                        case 17:
                        {
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                            return true;
                        }

                        // Resets a track's saved progress. For the current track the service
                        // playback is reset too; for other rows only the cache progress is set to
                        // 0. The list is redrawn only when something changed.
                        case 18:
                        {
                            if (audioService != null && playlist != null)
                            {
                                boolean haveChanges = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPlayback();
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                                    }
                                    haveChanges = true;
                                }
                                else if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                                    haveChanges = true;
                                }

                                if (haveChanges)
                                {
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }

                        // delete cached file
                        case 19:
                        {
                            if (playlist != null)
                            {
                                AudioItem currentItem = playlist.getItem(itemId);
                                if (currentItem != null)
                                {
                                    // Deleting uses the bound cache service when there is one, and
                                    // otherwise sends a DELETE intent to AudioCacheService.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.deleteItem(currentItem.uri);
                                        return true;
                                    }

                                    Intent deleteOnly = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteOnly.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", currentItem.uri);
                                    startService(deleteOnly);
                                    return true;
                                }
                            }
                            return true;
                        }

                        default:
                            // Unknown group ids go to the base class, so other menus keep working.
                            return super.onContextItemSelected(item);
                    }

                    // Reached only by cases that break out of the inner switch, namely the
                    // download-and-play paths and the play cases.
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (playlist != null)
        {
            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch suited to the item.
            AudioItem trackInfoItem = playlist.getItem(itemId);
            if (trackInfoItem != null)
            {
                trackInfoItem.kind.isLiveStream();
                pendingTrackInfoItem = trackInfoItem;
                showDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference
     * before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo",  pendingTrackInfoItem);
        }

        outState.putString(  "LastBad7Html",             lastBadHtml);
        outState.putBoolean( "ShowingTrackInfo",         showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(  "TrackInfoTitle",           trackInfoTitle);
        outState.putString(  "TrackInfoAlbum",           trackInfoAlbum);
        outState.putString(  "TrackInfoArtist",          trackInfoArtist);
        outState.putString(  "TrackInfoYear",            trackInfoYear);
        outState.putString(  "TrackInfoShoutcast",       trackInfoShoutcast);
        outState.putString(  "TrackInfoDescription",     trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPendingWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",      playlistExpandable);
        outState.putString(  "StatusText",              statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, so a
     * later start can scroll back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A null or empty message is ignored; otherwise the one shared Toast is created if needed,
     * given the text and shown.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * With -1 the tint comes from the toolbar theme's foreground color; without that theme
     * attribute, toolbarTint keeps its earlier value. The tint is then applied to the play, pause
     * and stop icons and both text views.
     */
    private void applyToolbarColors(int toolbarTint)
    {
        if (toolbarTint == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                this.toolbarTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else
        {
            this.toolbarTint = toolbarTint;
        }

        this.toolbarTintResolved = this.toolbarTint;

        // If the theme attribute is not set, we don't adjust it in any way.
        int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            this.toolbarTintResolved = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.toolbarTint);
        }

        // Views are looked up fresh each time, so the tint reaches controls inflated after
        // onCreate as well.
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null)
        {
            ib.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null)
        {
            ib.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(this.toolbarTint);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(this.toolbarTint);
        }

        ib = (ImageView) findViewById(R.id.stop);
        if (ib != null)
        {
            ib.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls' background unchanged; the dark swatch color
     * becomes the tint, and a -1 there falls back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; play, pause and stop act
     * only with a service present.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The playlist is handed over before the play intent, so the service
                        // starts the current index of this list; with no playlist the index sent
                        // is 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(), null, Radio254914.this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        i.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent i = new Intent(audioService.getPauseAction(), null, Radio254914.this, audioService.getClass());
                        startService(i);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent i = new Intent(audioService.getStopAction(), null, Radio254914.this, audioService.getClass());
                        startService(i);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // Prev and next go through the service when it is playing this playlist;
                    // otherwise only the local index moves and the list is redrawn.
                    if (isPlayingPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // SEQUENTIAL turns shuffle on, and any other mode turns it off, so repeated taps
                // alternate.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    int                  msgId;

                    switch(mode)
                    {
                        case SEQUENTIAL:
                        {
                            msgId = R.string.audio_shuffle_is_on;
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(msgId));
                            break;
                        }

                        default:
                            msgId = R.string.audio_shuffle_is_off;
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(msgId));
                            break;
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                    // playlist's mode, or getRepeatMode when the playlist has none.
                    Playlist.RepeatMode mode  = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatMode();
                    int                 msgId;

                    switch(mode)
                    {
                        case OFF:
                        {
                            msgId = R.string.repeating_current_song;
                            mode  = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(msgId));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            msgId = R.string.repeating_all_songs;
                            mode  = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(msgId));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            msgId = R.string.repeat_is_off;
                            mode  = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(msgId));
                            break;
                        }

                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, apart from the activity's own
     * preferences, which hold the list position.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName()
    {
        // Gives "radio_event": the lower-cased class label with "_event" added.
        String className = "Radio";
        String s = className.toLowerCase() + "_event";
        return s;
    }

    /**
     * Priority is the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException for a stored name that is no
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
        {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the mode on both the local and the service playlist, since they may be different
     * objects, then stores it; commit writes synchronously before any toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, stores it under REPEAT_MODE and shows
     * the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * saved as 0; the playlist's state and index are saved along with it when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
            {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The test all service-driven UI relies on: a service exists, a playlist exists, and the
     * service's playlist isSameAs the local one.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPERMISSION;
        // if access was granted, the pending action goes on to the storage check, and otherwise it
        // is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionAction != -1 && pendingItemIndex != -1)
                {
                    setRingtoneAfterPermission(pendingPermissionAction, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionAction = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back to a stopped screen, an expanded playlist is expanded again and a saved one
        // is loaded with a max age of 86400000 ms (24 hours).
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio254914_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to AudioService with the START action and player type 3, registers the three receivers
     * on the local broadcast manager, and redraws the controls; the null checks stop double
     * registration.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            Intent i = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, Radio254914.this, AudioService.class);
            i.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a
        // running expansion is not overwritten.
        if (playlistExpandable && !Radio254914_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, then clears
        // both flags so onStart binds again.
        if (audioServiceBound || bindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        // Clearing these views makes the next redraw look them up again and re-read the title from
        // the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Hands the manager an empty playlist set up like onCreate's, plus the resource array ids and
     * file name, and asks it to save after expanding; the result comes back as PLAYLIST_EXPANDED,
     * and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio254914_PlaylistManager.class
        );

        String path = "Radio254914/radio_playlist_938684_650169_254914";

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = path;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio254914_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio254914_track_files
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio254914_track_titles
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio254914_track_descriptions
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio254914_track_types
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
                "Radio254914_playlist.json"
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.action.LOAD",
                null,
                this,
                Radio254914_PlaylistManager.class
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
                "Radio254914_playlist.json"
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.action.SAVE",
                null,
                this,
                Radio254914_PlaylistManager.class
        );

        intent.putExtra(
                "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME",
                "Radio254914_playlist.json"
        );

        // The manager reads the playlist from setCurrentPlaylist, so it is set before the save
        // request is sent.
        Radio254914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the service use the given playlist, keeping the current track if the
     * service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // The index search is skipped when the service's list matches the playlist field;
                // it stops here when the service plays an unrelated list, leaving the service
                // untouched.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is kept when its item is the service's current
                    // item; otherwise the current item is searched for in the new list, first as
                    // an item and then by uri. Example: uri X at index 4 of the old list and 6 of
                    // the new gives 6.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service exists, the name is non-empty and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the action and row, then either asks for storage permission, with an explanation
     * dialog when Android suggests one, or maps the action to a RingtoneManager type and starts
     * the service. The permission request uses the action as its request code.
     */
    private void setRingtoneAfterPermission(int action, int itemIndex)
    {
        pendingPermissionAction = action;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored action as the request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(
                                        Radio254914.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction
                                );
                                break;
                            }

                            default:
                            {
                                pendingPermissionAction = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionAction = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed;
                // request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action
                );
            }
        }
        else
        {
            int   ringtoneType;
            switch(action)
            {
                case NOTIFICATION_PERMISSION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(itemIndex, ringtoneType);
                    break;

                case ALARM_PERMISSION:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(itemIndex, ringtoneType);
                    break;

                case RINGTONE_PERMISSION:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(itemIndex, ringtoneType);
                    break;

                default:
                    break;
            }

            // Cleared after a direct start, so a later settings result cannot run the same action
            // again.
            pendingPermissionAction = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks up the result. Declining or cancelling clears the
     * pending action.
     */
    private void requestWriteSettingsPERMISSION(final int whichPermission, int itemIndex)
    {
        pendingPermissionAction = whichPermission;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                        Radio254914.this.startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingPermissionAction = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionAction = -1;
                pendingItemIndex = -1;
            }

        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the permission is granted at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Each known request code starts the service only when the first result is granted; in every
     * case, including unknown codes, the pending action is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        pendingPermissionAction = -1;
        pendingItemIndex = -1;
    }

    /**
     * Needs mounted external storage, a valid row and an item that is not a live stream; a
     * ringtone also needs telephony, while notification and alarm sounds do not. Each failure
     * shows a toast naming the cause.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem currentItem = playlist.isValidIndex(itemIndex)? playlist.getItem(itemIndex) : null;
                if (currentItem != null)
                {
                    if (currentItem.kind.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneIntent = new Intent(Radio254914.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", currentItem);
                            setRingtoneIntent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int     labelResId;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResId);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only a reported
        // PHONE_TYPE_NONE excludes ringtones.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, so the content is
     * filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case Radio254914.DIALOG_ID_TRACK_INFO:
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                };

                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
            }

            case Radio254914.DIALOG_ID_GETTING_TRACK_INFO:
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling only acts while a fetch runs: the task is cancelled, the
                        // pending item dropped, and the dialog removed so the next request builds
                        // a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                };

                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text show only for a non-empty value, and an empty
        // title is replaced by the no-title string.
        if (id == DIALOG_ID_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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

                        // restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            // onPrepareDialog runs on every showDialog call, so this is where a track-info fetch
            // starts. Each path below ends by removing this progress dialog and, except for a
            // missing item and a failed tag lookup (a toast), showing DIALOG_ID_TRACK_INFO.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // For a live stream whose uri differs from lastBadHtml, stream metadata is fetched
                // by ArtTask; an equal uri shows the info at once with empty metadata.
                if (item.kind.isLiveStream())
                {
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        ArtTask metadataTask = new ArtTask(new TrackLoaderCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                // Assets are opened from the playlist folder joined with the uri. Example: folder
                // "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder uses the uri
                // alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio254914TrackInfoCallback(this, item), new UnableToGetInfoRunnable(this));
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened still shows the item's own info through
                        // Radio254914ShowTrackInfoRunnable, posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Radio254914ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Other items have their info read from the uri by MetadataTask, with
                // UnableToGetInfoRunnable as the failure path.
                MetadataTask urlTask = new MetadataTask(new Radio254914TrackInfoCallback(this, item), new UnableToGetInfoRunnable(this));
                trackInfoTask = urlTask;
                urlTask.execute(new String[] {item.uri});
                return;
            }

            // With no pending item, for example after a cancel, the progress dialog is only
            // removed, and the removal is posted rather than done during onPrepareDialog.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler so it runs on
     * the thread that created the handler, whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(Radio254914.DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // Each newly shown track opens at the top instead of at a previous track's
                    // scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Radio254914.DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' first step of the showTrackInfo flow: the finished fetch's task is let go.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    /**
     * The track-info helpers' step of the showTrackInfo flow that clears the pending item.
     */
    void clearPendingItem()
    {
        pendingTrackInfoItem = null;
    }

    /**
     * The track-info helpers' step of the showTrackInfo flow that opens the dialog scrolled to the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * With real metadata the title gets the stream's song title after a blank line, and the status
     * block lists online state, listeners, peak, maximum and bitrate; a status of 0 reads as
     * offline. Artist, album and year are blanked, so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;

            int  onlineResId = metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast =
                    getString(onlineResId) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast   = shoutcast;
        trackInfoArtist      = "";
        trackInfoAlbum       = "";
        trackInfoYear        = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons, so each listener passed in must tell OK from Cancel
     * by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Gives false for a null uri and for one equal to lastBadHtml, and true otherwise.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        String lastHtml = lastBadHtml;

        boolean isDifferent = html != null && !html.equals(lastHtml);
        return isDifferent;
    }

    /**
     * Turns the service's local broadcasts into UI updates; all of them are ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, since Enum.valueOf
                // throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isDurationDisplayEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can show which track plays and
                // how.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates use the SEEK_POSITION extra, defaulting to 0, for the seekbar
                // when it exists and for the time text.
                if (seekBar != null)
                {
                    int current = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int current = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(current));
                }

            }
            else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingDisplayEnabled();
                String title = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a text arriving while the service is
                // stopped is blanked unless the title currently shows no_track.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                title = "";
                            }
                        }
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            // if an error occurred while starting playback, report it to the user
            else if ("com.zenlevia.newmusicshaze.broadcast.ERROR".equals(action))
            {
                // Playback errors replace the title line, so the user sees the error message
                // there.
                String errorMessage = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
     * missing one triggers expansion, and an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced: the service gets the new list
                // only if it had none or was playing the old one.
                boolean             updateService    = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode       = getRepeatMode();
                Playlist.ShuffleMode shuffleMode     = getShuffleMode();
                Playlist             newPlaylist      = Radio254914_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The new playlist takes the screen's repeat and shuffle modes before it is
                    // synced to the service and shown.
                    playlist  = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // A loaded playlist is saved again; an expanded one is not, because expansion
                    // was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isDurationDisplayEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    // Restarts blinking when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean             updateService  = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode  = getShuffleMode();
                Playlist        newPlaylist = Radio254914_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist  = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // The spinner is hidden even when the manager gave no playlist, so it cannot stay
                // on.
                hideRefreshAction();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zenlevia.newmusicshaze.Radio254914.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    // STATUS must name a PlaylistStatus constant; only an expansion error changes
                    // the UI.
                    switch(PlaylistStatus.valueOf(s))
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

    /**
     * Brings the cache state of the playlist items in line with the cached files
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground reads it first.
         */
        Radio254914 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a bound cache service. With the audio service bound, cache
            // flags, download queue and playback states are reconciled; without it only the cache
            // flags are checked against the files. The loops stop early on cancel.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean playbackCacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentItem is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A cached flag stays only while caching is on and the file
                                    // exists; a DOWNLOADED item becomes cached when its file is
                                    // there, and is reset to NONE when it is not.
                                    if (!(playbackCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (playbackCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only with auto-download on and only
                                // when cacheable and not live; items marked PLAYING or STREAMING
                                // that are not the service's current track drop to STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.kind.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED, so its row shows the live state.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Here a cached item with its file present is skipped; all
                                    // other reconciled items count as a change.
                                    if (playbackCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (playbackCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether any cache state changed and the list needs a
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
