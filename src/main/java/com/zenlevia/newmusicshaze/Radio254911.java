/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService that receives the same Playlist object through setPlaylist. The
 * playlist is built directly from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by Radio254911_PlaylistManager through service intents whose outcome comes back as local
 * broadcasts. onStart binds the audio service and registers three local receivers; onStop saves,
 * unbinds and unregisters them, and the receivers update the title, time, seek bar and rows. The
 * playlist, audioService and the cached views are shared by every handler, and the long-press menu
 * uses the group id to pick an action and the item id to carry the row index.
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
import android.text.format.DateUtils;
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
 * Activity that also serves as the click listener for the transport buttons and as the row-click
 * and row context-menu listener for PlaylistAdapter, so every user action is dispatched from
 * methods of this one class.
 */
public class Radio254911 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the five audio-service actions registered in onStart; the action strings declared
     * here must match those added to the IntentFilter there, or the broadcast never arrives or
     * falls through every branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_STATE_CHANGED = "com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED";
            final String ACTION_TRACK_CHANGED = "com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED";
            final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String ACTION_POSITION_CHANGED = "com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED";
            final String ACTION_ERROR = "com.zenlevia.newmusicshaze.broadcast.ERROR";

            String action = intent.getAction();

            if (isPlayingPlaylist() == false)
            {
                // Ignore all messages unless the service is playing this activity's playlist.
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing, so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // The seek bar is looked up here because onStop clears it. The time view is forced
                // visible after stopping the blinker, which may have left it hidden mid-blink.
                case Stopped:
                {
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);

                    if ((blinkTimer != null) && (timeView != null))
                    {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    // The title is cleared only when it shows something other than the no_track
                    // string; for example, "Listening to X" becomes "", while the no_track text
                    // stays as it is.
                    if (statusText != null)
                    {
                        String noTrackText = getString(R.string.no_track);
                        if (statusText.equals(noTrackText) == false)
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                // Preparing resets the position to 0:00 as the service starts a track, and already
                // shows the pause button so the user can interrupt the load.
                case Preparing:
                {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);

                    if ((blinkTimer != null) && (timeView != null))
                    {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                case Playing:
                {
                    // updateNowPlayingUi refreshes the time and, while the service reports
                    // playing, schedules progressUpdater to keep the time advancing each second.
                    updateNowPlayingUi();
                    updatePlayButtons(true);

                    if ((blinkTimer != null) && (timeView != null))
                    {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused:
                {
                    updatePlayButtons(false);
                    // The blinking time marks a pause; the other states stop it.
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                }
                default:
                {
                    break;
                }
                }
                // Each state change redraws every row so the per-row play indicators follow the
                // service; trackList is assigned in onCreate, which runs before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                // The same position value feeds both the seek bar and TimeFormatter, so the seek
                // bar range and the broadcast position must share units. Without a seek bar, only
                // the text is updated.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String text = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is Stopped is dropped (set to "") unless the title already reads
                // no_track, so stale track names do not reappear after a stop.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null))
                {
                    String noTrackText = getString(R.string.no_track);
                    if (statusText.equals(noTrackText) == false)
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
                // The error message replaces the track title only when the extra is present; a
                // missing message leaves the current title unchanged.
                String text = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with the audio service's playback state. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the rows only then. owner must be assigned before
     * execute, because every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio254911 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] ignored)
        {
            boolean modified = false;

            // Both the playlist and the cache service are required; with either missing, the pass
            // reports no change.
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                boolean keepCachedFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // When the service holds a different playlist, an empty AudioItem is compared
                    // against each row instead of the service's current item, and playlistIsLoaded
                    // also gates every "is playing" update below.
                    boolean playlistIsLoaded = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // The audio service is connected.
                    AudioItem audioItem = playlistIsLoaded ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // Checking isCancelled on every iteration lets onStop's cancel(true) end a
                    // long pass between items instead of after the whole list.
                    for (int i = 0; (i < count) && (isCancelled() == false); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean itemIsPlaying = item.isSameAs(audioItem);

                            // Entries flagged as cached lose the flag when caching is off or the
                            // file is gone. A DOWNLOADED entry either drops to NONE, when caching
                            // is off or its file is missing, or is flagged as cached. For example,
                            // with caching enabled and the file present, the entry keeps
                            // DOWNLOADED and gains cached = true.
                            if (owner.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if ((keepCachedFiles == false) || (cacheFileExists(owner.audioCacheService, cacheItem) == false))
                                    {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((keepCachedFiles == false) || (cacheFileExists(owner.audioCacheService, cacheItem) == false))
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    modified = true;
                                }
                                // Uses the state read from cacheItem for the queue and playback
                                // checks, so these decisions follow the value fetched at the top
                                // of this entry.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when auto-download is on, and only
                                // for cacheable, non-live items, since a live stream has no finite
                                // file to download.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && (item.kind.isLiveStream() == false))
                                    {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current item of this playlist is reset to STOPPED,
                                    // so only one row can show as active.
                                    if ((playlistIsLoaded == false) || (itemIsPlaying == false))
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            if (playlistIsLoaded && itemIsPlaying)
                            {
                                // Mirror the service's playback state for the current item.
                                if (owner.audioService.isPlaying())
                                {
                                    // A current item that is playing is marked STREAMING or
                                    // PLAYING according to isStreaming, and a paused one is marked
                                    // PAUSED; a stopped current item keeps the state set above.
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service; only check kept and downloaded files.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && (isCancelled() == false); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if ((keepCachedFiles == false) || (cacheFileExists(owner.audioCacheService, cacheItem) == false))
                                    {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((keepCachedFiles == false) || (cacheFileExists(owner.audioCacheService, cacheItem) == false))
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                // There is no cache service. Assume no data is cached.
            }

            // The Boolean is cast back in onPostExecute, which only redraws when it is true.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;

            // No redraw happens after a cancel, or when nothing changed, or when the list view is
            // gone.
            if ((isCancelled() == false) && modified && (owner.trackList != null))
            {
                // Update the UI if data has become out of date.
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh
     * spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_PLAYLIST_LOADED = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String ACTION_PLAYLIST_NOT_LOADED = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String ACTION_PLAYLIST_SAVED = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String ACTION_PLAYLIST_EXPANDED = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ACTION_ERROR = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.ERROR";

            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                boolean wasPlaying = false;

                // wasPlaying becomes true whenever the service has no playlist or holds one that
                // isSameAs the old list, and in that case the service is switched to the new list
                // below.
                if ((audioService != null) &&
                            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
                {
                    wasPlaying = true;
                }
                // Repeat is always reset to OFF for a loaded list, while shuffle comes from the
                // saved preference via getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over the list through a static field; a null result leaves the
                // current playlist and UI untouched.
                Playlist newList = Radio254911_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. applyServicePlaylist first carries the service's current
                    // index and state into the new list, refreshList then binds it to the adapter,
                    // and savePlaylist publishes and writes it back through the manager.
                    applyServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // If the service is paused on this playlist, the time starts blinking again,
                    // because the new list arrives without any state broadcast.
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // This mirrors the LOADED branch, without a save here, because expandPlaylist asks
                // the manager to save after expanding.
                boolean wasPlaying = false;

                if ((audioService != null) &&
                            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
                {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio254911_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);
                    refreshList();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no list, so a failed
                // expansion cannot leave it spinning.
                hideRefreshProgress();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action))
            {

            }
            else if (ACTION_ERROR.equals(action))
            {
                String status = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; a
                    // missing status skips the switch entirely.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue)
                    {
                    // Only an expansion failure changes the UI, by stopping the refresh spinner
                    // that expandPlaylist started; save and load errors are ignored here.
                    case ERROR_EXPANDING:
                    {
                        hideRefreshProgress();
                        break;
                    }
                    case ERROR_SAVING:
                    {
                        break;
                    }
                    case ERROR_LOADING:
                    {
                        break;
                    }
                    default:
                    {
                        break;
                    }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; neither branch
     * changes anything in the activity.
     */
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

    private static boolean enabled = true;

    /**
     * Shared by every instance and queried by isParentReachable with the "material" key.
     */
    private static ActivityHelper parentReachability = new ActivityHelper();

    /**
     * Builds share text for one item. A title gets album, artist and year in parentheses, joined
     * by ", " and skipping empty parts, then a space and the URI when hasUrl is true. For example,
     * title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". Without a title,
     * the URI alone is used.
     */
    private String describeTrack(AudioItem item)
    {
        String itemTitle = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                itemTitle = trackTitle;

                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle += " (";

                    if (hasAlbum)
                    {
                        itemTitle += album;

                        if (hasArtist)
                        {
                            itemTitle += ", ";
                            itemTitle += artist;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", ";
                            itemTitle += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += artist;

                        if (hasYear)
                        {
                            itemTitle += ", ";
                            itemTitle += year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                if (item.hasUrl())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                itemTitle = item.uri;
            }
        }
        // A non-empty track part is passed through the listening_to format; an empty one stays
        // empty.
        return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * Stores the tone type and row first, so the rationale dialog, the permission callback and the
     * write-settings return can resume. The tone type is also the permission request code, 1
     * ringtone, 2 notification and 3 alarm, which is the mapping onRequestPermissionsResult
     * decodes.
     */
    private void setToneWithPermission(int toneType, int trackIndex)
    {
        permissionType = toneType;
        permissionTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog routes both buttons to this listener, so which
                        // decides. Positive asks for the permission, and any other button clears
                        // the pending tone so a later result cannot act on it.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Radio254911.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            permissionType = -1;
                            permissionTrack = -1;
                            break;
                        }
                        default:
                        {
                            permissionType = -1;
                            permissionTrack = -1;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionType = -1;
                        permissionTrack = -1;
                    }

                };
                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly. The answer
                // arrives in onRequestPermissionsResult with toneType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        toneType);
            }
        }
        else
        {
            // With the permission already held, the tone is set at once and the pending pair is
            // cleared, since no callback will follow.
            switch (toneType)
            {
            case 3:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            default:
            {
                break;
            }
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the maximum age in
     * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED actions that answer
     * it.
     */
    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.action.LOAD", null,
                this, Radio254911_PlaylistManager.class);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254911_playlist.json");
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Marked volatile because it is read from the info callbacks as well as the UI thread. It is
     * saved and restored under the "LastBad7Html" key, and isNewBadHtml compares URLs against it.
     */
    volatile String lastBadHtml;
    /**
     * The task and pending item are cleared at once, on the calling thread, so a cancel of the
     * progress dialog no longer finds a task to cancel. The dialog work is posted to mainHandler
     * because callers can run off the UI thread.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String metaText = "";
                    // The comparison is by reference, so only the exact object returned by
                    // StreamMetadata.empty() counts as "no metadata".
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song, for example "Station\n\nSong" on a system
                        // whose separator is "\n".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline string and any other value the online
                        // string. Listener counts and bitrate then follow, one per line.
                        metaText = getString((metadata.status == 0) ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for these items, and infoScrollY is reset to 0 so the dialog opens
                    // at its top.
                    trackInfoShoutcast = metaText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog built by onCreateDialog and runs
                    // onPrepareDialog, which copies these trackInfo fields into the views.
                    showDialog(DIALOG_TRACKINFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The helpers' steps of showTrackInfo's flow: clearing the pending task, the pending item, and
    // starting the info dialog at its top.
    void clearTrackInfoTask() { infoTask = null; }

    void clearPendingItem() { pendingItem = null; }

    void resetTrackInfoScroll() { infoScrollY = 0; }

    /**
     * Both buttons share okListener, which must therefore switch on the button id. cancelListener
     * runs on back or on an outside touch, and the callers clear the pending tone there.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, a non-live
     * item, and a phone when setting a ringtone. The first failure shows a toast and returns, and
     * a passing item is handed to SetRingtoneService with its folder and type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) == false)
        {
            // Can't set ringtone if there's no writable external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getToneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // item stays null for an out-of-range index, which falls through to the could-not-get-item
        // toast below.
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }

        if (item != null)
        {
            if (item.kind.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getToneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if ((hasPhone() == false) && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Kept and reused so that quick successive messages replace the text of the toast already
     * showing instead of queueing new toasts.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear timeView, so it
     * persists for the activity's life.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the instance
     * state and compared with the no_track string by the receivers.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass those constants.
     */
    private String getToneTypeName(int toneType)
    {
        int nameId = 0;
        switch (toneType)
        {
        case RingtoneManager.TYPE_ALARM:
        {
            nameId = R.string.alarm_sound;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            nameId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_RINGTONE:
        {
            nameId = R.string.ringtone;
            break;
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist index is set even when the service is not available, so the row shows as
     * selected. Play needs a row item from the adapter and a service; the play intent carries the
     * index as TRACK_INDEX.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (listAdapter != null) ? (AudioItem)listAdapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView makes updateNowPlayingUi look the view up again and set the
            // title, since it writes the title only when the cached view is null.
            titleView = null;

            // If not yet bound, binding here lets onServiceConnected refresh the UI later;
            // otherwise the UI is refreshed now.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds the controls and list, restores the saved dialog and title state, then either asks
     * the manager for the expandable playlist or builds the fixed playlist from resources right
     * away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio254911_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout;
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // trackList is used without null checks in several handlers, so the layout must contain
        // R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // stationId names the station in share text when no track text is available.
        if (stationId == -1)
        {
            stationId = DisplayNames.getDefaultId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_INFO_ITEM);
            // A saved pending item means a track-info lookup was interrupted by the recreation.
            // The progress dialog restored by the framework restarts that lookup through
            // onPrepareDialog.
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, so a rotation does not start the track
        // again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        boolean loadingPlaylist = Radio254911_PlaylistManager.isLoading(this);
        if (loadingPlaylist == false)
        {
            // An expandable list is loaded from its saved file, with a day as the maximum age. If
            // an info dialog was showing or being fetched, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio254911_track_types, R.array.Radio254911_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylistFile(((showingTrackInfo == false) && (wasShowingTrackInfo == false)) ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once. Its id is the class name, which isSameAs comparisons with the service's
                // list rely on.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio254911/radio_playlist_938684_650169_254911";
                builder = builder.fromResources(this, R.array.Radio254911_track_files, R.array.Radio254911_track_titles,
                        R.array.Radio254911_track_descriptions, R.array.Radio254911_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is still loading, the list is left to the LOADED or EXPANDED
            // broadcast; only a fresh start recomputes whether the list is expandable.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio254911_track_types, R.array.Radio254911_track_files);
            }
            // Show refresh progress while the playlist is still being expanded.
            if (Radio254911_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the control color from the toolbar theme, before any
        // swatch is known.
        applyToolbarTheme(-1);
    }

    /**
     * Only the two dialog ids are built here. The info dialog's view is kept in infoView so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_TRACKINFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder = builder.setView(infoView);
            builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dlg, int which)
                                {
                                    // Both dismiss paths clear showingTrackInfo, which stops
                                    // onPrepareDialog from refilling the dialog and marks the
                                    // state as not showing for a save.
                                    showingTrackInfo = false;
                                }
                            });
            builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dlg)
                                {
                                    showingTrackInfo = false;
                                }
                            });

            dialog = builder.create();
            break;
        }
        case DIALOG_PROGRESS:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface aDialogInterface)
                                {
                                    // Cancelling the progress dialog stops the running info task
                                    // with interruption and forgets the item, so the result can no
                                    // longer open the info dialog.
                                    if (infoTask != null)
                                    {
                                        infoTask.cancel(true);
                                        infoTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                }
                            });
            dialog = progressDialog;
            break;
        }
        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar when visible and removed from the menu otherwise.
        if (shareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when the list needs refreshing. A spinner requested before
        // the menu existed, recorded in progressWhenReady, is applied now that the item is
        // available.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * refreshItem is null whenever the menu has no refresh entry. progressWhenReady records a
     * spinner request that arrived before the menu was built and is saved across recreation with
     * refreshNeeded.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled so its callback cannot open dialogs for a destroyed activity;
        // audioService is dropped after the binding ends in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and to save it as
     * Radio254911_playlist.json afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254911_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio254911/radio_playlist_938684_650169_254911";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Hand the empty playlist to the manager, which fills it from the resources below.
        Radio254911_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254911_track_files);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254911_track_titles);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254911_track_descriptions);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254911_track_types);
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254911_playlist.json");
        expandIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Synchronizes a newly installed list with the service, then hands the list to the service. If
     * the service's list matches neither the current list nor the new one, it returns early and
     * the service keeps its own list.
     */
    private void applyServicePlaylist(Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (servicePlaylist.matches(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newList) == false)
                    {
                        return;
                    }

                    // Update the current index of the new list: try the service's index first,
                    // then the item properties, then the file name.
                    int currentListTrack = servicePlaylist.getCurrentIndex();
                    if ((currentListTrack == -1) ||
                            (AudioItem.areSame(servicePlaylist.getItem(currentListTrack), audioService.getCurrentItem()) == false))
                    {
                        AudioItem locatedItem = audioService.getCurrentItem();
                        if (locatedItem != null)
                        {
                            currentListTrack = newList.indexOf(locatedItem);
                            if (currentListTrack == -1)
                            {
                                currentListTrack = newList.indexOfUri(locatedItem.uri);
                            }
                        }
                        else
                        {
                            currentListTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(currentListTrack))
                    {
                        newList.setCurrentIndex(currentListTrack);
                    }
                }
                // Make sure the states match, too.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards. It then scrolls to
     * the row saved by savePlaybackState and starts any pending autoplay once the service is
     * known.
     */
    private void refreshList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter audioList = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254911);
            trackList.setAdapter(audioList);
        }
        else
        {
            PlaylistAdapter audioList = (PlaylistAdapter)trackList.getAdapter();
            if (audioList != null)
            {
                audioList.setPlaylist(playlist);
            }
        }

        // Restore the list to the current position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final String LIST_INDEX = "listIndex";
            int savedListIndex = prefs.getInt(LIST_INDEX, 0);

            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(savedListIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // Autoplay only starts when the service is stopped, or paused on a different playlist.
            // The index is consumed either way, so a busy service means the request is dropped
            // rather than retried.
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean processed = false;
        switch (menuItem.getItemId())
        {
        // This option only shows the no_current_track message; it does not scroll the list.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        }
        case R.id.refresh:
        {
            // The list position and playback state are saved before expanding, so the rebuilt list
            // can scroll back to the same row.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
            break;
        }
        // The shuffle cases leave processed false, so after applying the mode the item is also
        // passed to the base class.
        case R.id.shuffle_mode_on:
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        }
        case R.id.share:
        {
            String text = "";
            // With no current track in the service, the text comes from the playlist's current row
            // through describeTrack. Otherwise it uses the service's now-playing text, unless that
            // is no_track, followed by the item URL. An empty result falls back to the station
            // name.
            if ((audioService == null) || (audioService.hasCurrentTrack() == false))
            {
                // Get the item from the list, if possible.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item = playlist.getCurrentItem();
                    text = describeTrack(item);
                }
            }
            else
            {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
                {
                    text += getString(R.string.listening_to, trackTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            if (text.length() == 0)
            {
                text += getString(R.string.listening_to, DisplayNames.getName(this, stationId));
            }
            Intent myShareIntent = new Intent("android.intent.action.SEND");

            myShareIntent.setType("text/plain");
            myShareIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(myShareIntent);
            processed = true;
            break;
        }
        default:
        {
            break;
        }
        }
        if (processed == false)
        {
            processed = super.onOptionsItemSelected(menuItem);
        }
        return processed;
    }

    /**
     * Bundle keys used by onCreate and onSaveInstanceState; renaming one loses that state on the
     * next restore.
     */
    private static final String STATE_GETTING_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Contents of the track-info dialog, set by showTrackInfo or restored in onCreate, and read by
     * onPrepareDialog. An empty or null field hides its section.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the row whose info is being fetched, non-null from the context action until
     * showTrackInfo or a cancel. infoTask is the running lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    boolean retainingInstance;
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    private boolean autoPlayPending;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is handing off its instance for a configuration change, and
        // cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and, with a playlist, its
     * playback state name and current index. commit() writes synchronously before onPause returns.
     */
    private void savePlaybackState()
    {
        if (listLayoutManager != null)
        {
            // Remember the list position and the playback state.
            int list_position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_position == RecyclerView.NO_POSITION)
            {
                list_position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    final String LIST_INDEX = "listIndex";
                    final String CURRENT_TRACK = "currentTrack";
                    final String PLAYER_STATE = "playerState";
                    int currentTrack = 0;
                    editor.putInt(LIST_INDEX, list_position);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, kept apart from getPreferences, which
     * holds this activity's list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The precedence is the saved PLAYLIST_MODE, then the current playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * The mode is written to both the local list and the service's list, since they may be
     * different objects, and is persisted. The toast shows only for a non-empty message, so menu
     * callers passing null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The service learns the repeat mode through its own setter, while the local list gets the
     * field directly; the mode is persisted as REPEAT_MODE.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Called before each showing of a dialog. The info dialog is filled from the trackInfo fields,
     * and the progress dialog starts the lookup that fits pendingItem, so showing DIALOG_PROGRESS
     * with pendingItem set is what begins fetching.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_TRACKINFO:
        {
            if (showingTrackInfo && (infoView != null))
            {
                TextView infoText = (TextView)infoView.findViewById(R.id.title_text);
                if (infoText != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    infoText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each of the five sections, artist, album, year, stream details and description,
                // has a heading, a line and a text view; all three are shown for a non-empty value
                // and set to GONE otherwise.
                View divider = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView detail = (TextView)infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null)
                    {
                        detail.setText(trackInfoArtist);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                divider = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                detail = (TextView)infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null)
                    {
                        detail.setText(trackInfoAlbum);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                divider = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                detail = (TextView)infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null)
                    {
                        detail.setText(trackInfoYear);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                divider = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                detail = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null)
                    {
                        detail.setText(trackInfoShoutcast);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }

                divider = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                detail = (TextView)infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null)
                    {
                        detail.setText(trackInfoDescription);
                        detail.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would be clamped by the not-yet-measured content.
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null)
                    {
                        detail.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case DIALOG_PROGRESS:
        {
            if (pendingItem != null)
            {
                // Live streams are looked up with ArtTask only when their URL differs from
                // lastBadHtml. A URL equal to it gets the dialog at once with empty metadata.
                if (pendingItem.kind.isLiveStream())
                {
                    if (isNewBadHtml(pendingItem.uri))
                    {
                        final AudioItem item = pendingItem;
                        TrackCallbackListener callback = new TrackCallbackListener(this, item);
                        ArtTask iTask = new ArtTask(callback);
                        infoTask = iTask;
                        iTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    final AudioItem item = pendingItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Asset items are read from the app's assets. With a folder of "music" and a
                    // URI of "a.mp3", the path becomes "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask aTask = new AssetInfoTask(callback, new TrackInfoErrorRunnable(this));
                        infoTask = aTask;
                        try
                        {
                            AssetFileDescriptor fd;
                            String path = item.uri;
                            if ((playlist != null) && (playlist.folder != null) && ("".equals(playlist.folder) == false))
                            {
                                path = playlist.folder + "/" + item.uri;
                            }
                            fd = getAssets().openFd(path);
                            aTask.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // dialog is still shown from the item's own data.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read from its URI by MetadataTask, with the same
                        // callback and error runnable.
                        MetadataTask mTask = new MetadataTask(callback, new TrackInfoErrorRunnable(this));
                        infoTask = mTask;
                        mTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to look up, so the error runnable is
                // posted instead.
                if (mainHandler != null)
                {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml; when lastBadHtml is null, any
     * non-null URL counts as new. A null URL returns false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean result = false;
        if (url != null)
        {
            String oldBadHtml = lastBadHtml;
            result = url.equals(oldBadHtml) == false;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each receiver field is non-null exactly while it is registered: set in onStart and cleared
     * in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    private AudioCacheListener audioCacheCallback;

    /**
     * Ids for the deprecated managed-dialog API, handled by onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACKINFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    /**
     * Created with the activity, on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and the progress branch rely on this.
     */
    private final Handler mainHandler = new Handler();

    protected LinearLayoutManager listLayoutManager;

    protected RecyclerView trackList;
    private View infoView;

    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar, so the next use
     * looks them up again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The activity's current list, replaced by the manager broadcasts and by adoption of the
     * service's list on connect.
     */
    private Playlist playlist;
    int stationId = -1;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * -1 means no tone request is pending. The pair is set before any permission prompt or
     * write-settings screen and cleared once the request ends, succeeds or is refused.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * While these are false, the context menu omits the tone entries, and onContextItemSelected
     * ignores those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2:
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3:
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Overwritten by applyToolbarTheme, which runs at the end of onCreate.
     */
    private int controlColor = -536870913;
    private int controlAccentColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound is true from
     * onServiceConnected; onStop unbinds if either is set, so a bind still in progress is released
     * too.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Blink phase: the tick shows the view when true and hides it when false, then flips.
     */
    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the time view between visible and invisible. When the timer stops, the view
     * keeps whichever state it was in. The state handlers set it visible after stopping the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                // For example, starting from false, the first tick hides the time, the second
                // shows it, and so on; a stopped timer leaves the last visibility in place.
                int visibility = titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared ActivityHelper for this activity with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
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
    protected void setContentView()
    {
        // Supplies audio_main as the layout; it must contain the music_controls stub, the recycler
        // and the ad layout used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio254911_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The pause button shows only while playing this activity's playlist. For example, if the
     * service plays another list, play stays visible here even though audio is running.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean playPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whatever its playback state;
     * callers check the state separately.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With -1, the control color comes from the toolbar theme's foreground; if the theme attribute
     * does not resolve, controlColor keeps its previous value. The accent tint is derived from it,
     * while the buttons and texts below are all tinted with controlColor.
     */
    private void applyToolbarTheme(int toolbarSwatch)
    {
        if (toolbarSwatch == -1)
        {
            // No swatch given; take the color from the toolbar theme.
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarSwatch = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                controlColor = toolbarSwatch;
            }
        }
        else
        {
            controlColor = toolbarSwatch;
        }

        controlAccentColor = controlColor;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            controlAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(controlColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(controlColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
        {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int typeSwatch)
    {
        // A -1 toolbar swatch leaves the control background as it is; the type swatch is still
        // applied to the controls.
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;

            LinearLayout controlForm = (LinearLayout)findViewById(R.id.music_controls);
            if (controlForm != null)
            {
                controlForm.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(typeSwatch);
    }

    /**
     * The current title text, mirrored by setTrackTitle and saved with the instance state.
     */
    private String statusText;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private int displayRotation = -1;

    /**
     * Row index to play when the activity is opened with the AutoPlayTrack extra; -1 means none.
     * It is consumed either in refreshList or in onServiceConnected, whichever finds both the list
     * and the service.
     */
    private int autoPlayIndex = -1;

    /**
     * False without a service or with an empty file name; the path comes from the cache service,
     * and item itself must be non-null.
     */
    static private boolean cacheFileExists(AudioCacheService service, CacheItem item)
    {
        boolean result = false;
        if (service != null)
        {
            if ((item.fileName != null) && (item.fileName.length() > 0))
            {
                result = new File(service.getItemPath(item.fileName)).exists();
            }
        }
        return result;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this list, and otherwise move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the list's current index, or 0 without a list, and hands
                    // over the local list first so the service plays what the rows show.
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev:
            {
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
                    Toast.makeText(Radio254911.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
                    Toast.makeText(Radio254911.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // the new mode; without a playlist, the cycle starts from OFF.
                switch (repeatMode)
                {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
                }
                break;
            }
            }
        }
    }

    /**
     * On connect, the service reference is taken from the binder. The UI and blink state are
     * refreshed, the playlists are reconciled, and any pending autoplay starts, since it can only
     * run once a service exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                updateNowPlayingUi();

                if ((audioService != null) && isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }

                // An empty service list is replaced with ours. An equal one is adopted instead, so
                // the activity, its adapter and the service all share a single Playlist object and
                // its current index.
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    if ((autoPlayIndex >= 0))
                    {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
    };

    /**
     * On connect, the cache service is told which cache file to use and to load this activity's
     * cache file. cacheBound and audioCacheService are the only activity state it sets.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;

                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.loadCache("Radio254911_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                audioCacheCallback = null;
            }
        };

    /**
     * Refreshes the seek bar and time from the service and reposts itself after 1000 ms while the
     * service is playing. When playback stops, the chain ends until updateNowPlayingUi starts it
     * again. A position of -1 shows "0:00".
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
                    String timeText;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    String timeText;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void showRefreshProgress()
    {
        // Without a refresh item yet, show the progress once the menu is ready.
        boolean showLater = true;
        // Once the refresh item exists, the spinner is set directly and no deferred request
        // remains.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showLater = false;
        }
        progressWhenReady = showLater;
    }

    /**
     * Removes the spinner and any deferred request, so a menu built later will not show it.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * From API 23 on, changing system settings needs Settings.System.canWrite; earlier versions
     * grant it with the install.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Records the pending tone, then explains why the system write-settings screen is needed. A
     * positive answer opens that screen for this package, and onActivityResult resumes the
     * request.
     */
    private void requestWriteSettings(final int toneType, final int trackIndex)
    {
        permissionType = toneType;
        permissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    permissionType = -1;
                    permissionTrack = -1;
                    break;
                }
                default:
                {
                    permissionType = -1;
                    permissionTrack = -1;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionType = -1;
                permissionTrack = -1;
            }

        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Defaults to true when there is no TelephonyManager. PHONE_TYPE_NONE, as on devices without a
     * phone radio, gives false, which blocks ringtones only.
     */
    private boolean hasPhone()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Back from the settings screen, the request is retried only if writing is now allowed and a
     * tone is still pending; the retry may then prompt for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((permissionType != -1) && (permissionTrack != -1))
                {
                    setToneWithPermission(permissionType, permissionTrack);
                }
            }
            else
            {
                permissionType = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing unless the service plays this activity's list. The title is written only when
     * titleView was cleared, and progressUpdater is started once when playing.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    timeText = TimeFormatter.format(currentPosition);
                }
                else
                {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is published to the manager's static field before the SAVE intent starts, because
     * the manager saves whatever list that field holds.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.action.SAVE", null,
                this, Radio254911_PlaylistManager.class);
        intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254911_playlist.json");
        Radio254911_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service with a START action and player type 3, then registers the three
     * local receivers once per start. Their filters must list every action the receivers test.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            String action = "com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            action = "com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.zenlevia.newmusicshaze.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            String action = "com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            action = "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            String action = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            action = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This refresh has effect only when the service is already connected; otherwise
        // onServiceConnected repeats it.
        updateNowPlayingUi();
    }

    /**
     * The group id picks the action and the item id carries the playlist row, as added by
     * onCreateTrackContextMenu. An item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        int itemId = item.getItemId();

        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
            // Each tone entry first needs write-settings access; with it, the storage permission
            // check follows, and without it, the settings screen is requested with the same tone
            // type and row.
            case RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setToneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setToneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setToneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case SHARE:
            {
                // Shares the row's describeTrack text, or "listening to" the station name when the
                // row has no title or URI.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);

                        if (item2 != null)
                        {
                            String itemTitle = describeTrack(item2);

                            if (itemTitle.length() == 0)
                            {
                                itemTitle = getString(R.string.listening_to, DisplayNames.getName(this, stationId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", itemTitle);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case PLAYLIST_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        // The info flow is started by setting pendingItem and showing the progress
                        // dialog, whose onPrepareDialog chooses and runs the lookup.
                        item2.kind.isLiveStream();
                        pendingItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Downloads a file-based track and has the service play it when done. The pending play
            // intent carries the row, player type, playlist id, the manager prefix and a pending
            // load intent, so the service can reload the list if needed. Separate IdGenerator
            // request codes keep the two PendingIntents distinct.
            case 11: // Download, then play
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if ((item2 != null) && item2.isCacheable() && (item2.kind.isLiveStream() == false))
                    {
                        int playAudioRequest = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = item2.title;

                        Intent notificationIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY", null, this, AudioService.class);
                        notificationIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", itemId);
                        notificationIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null)
                        {
                            notificationIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", playlist2.id);
                        }
                        // This is needed in the playlist manager, if it needs to load the list.
                        notificationIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX", Radio254911_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false))
                        {
                            notificationIntent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio254911_PlaylistManager.createLoadIntent(this, "Radio254911_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                playlistIntent, 0);
                        notificationIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        PendingIntent tapIntent = PendingIntent.getService(this, playAudioRequest, notificationIntent, 0);
                        if (tapIntent != null)
                        {
                            // When the cache service is bound, it is called directly; otherwise an
                            // intent with the same URI, the autoplay flag and the play intent
                            // starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri, false, true, tapIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", tapIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Plain download, for cacheable non-live items only, through the bound cache
                    // service or a DOWNLOAD intent with autoplay off.
                    if ((item2 != null) && item2.isCacheable() && (item2.kind.isLiveStream() == false))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(item2.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: // Cancel download
            {
                // Cancel needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: // Play
            {
                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause
            {
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing; for any other row they do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: // Stop
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: // Play from the beginning
            {
                // For the current track, the service resets playback and the stored progress drops
                // to 0. For any other row, only the stored progress is reset, which needs the
                // cache service. The rows are redrawn when anything changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean saveState = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        }
                        saveState = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        saveState = true;
                    }
                    if (saveState)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item2.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                result = super.onContextItemSelected(item);
                break;
            }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved so an interrupted info lookup restarts after recreation.
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_INFO_ITEM, pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && (infoView != null))
        {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_NEEDS_REFRESH, refreshNeeded);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the activity returns from the background, an expanded but unsaved list is expanded
     * again, while a saved list is reloaded, accepting files up to a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio254911_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, and
     * unbinds and unregisters everything set up in onStart. It drops the cached title and seek bar
     * views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && (Radio254911_PlaylistManager.isSaving(this) == false))
        {
            savePlaylist();
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry uses a group constant for the action and the row
     * index as its item id, which onContextItemSelected reads back. Only valid rows get entries,
     * and the tone and share entries depend on their allowed flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {

        if ((playlist != null) && playlist.isValidIndex(listIndex))
        {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone())
            {
                menu.add(RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu groups.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int PLAYLIST_INFO = 6;
}
