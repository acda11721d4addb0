/*
 * Presents a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the screen in step with local broadcasts from the audio service, the playlist manager
 * service and the ringtone service. The playlist is either built at once from resource arrays or
 * requested from Radio254913_PlaylistManager. That service hands the result back through its
 * static current-playlist slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and
 * syncServicePlaylist then passes it to the audio service. Buttons and context-menu entries turn
 * into intents for AudioService, AudioCacheService or SetRingtoneService, with the fields
 * playlist, audioService and serviceBound shared by all of these paths. onStart binds the service
 * and registers the receivers, and onStop undoes both and saves an expandable playlist. Track info
 * goes through two managed dialogs: dialog 3 starts a fetch task in onPrepareDialog, and
 * showTrackInfo fills the trackInfo fields and opens dialog 2.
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
 * audio activity
 */
public class Radio254913 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.ItemContextListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Does no work for any intent it receives; the receiver has no filter or registration in
         * this activity.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist, the cache
     * settings and the live playback state. doInBackground returns whether any entry was written,
     * and onPostExecute rebinds the list only in that case. It reads the activity's fields from a
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose playlist, audioService, audioCacheService and playlistView the task
         * reads. It must be set before execute, because doInBackground dereferences it with no
         * null check.
         */
        Radio254913 radio;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Set to true whenever a cache entry's flag or status is written; it becomes the task
            // result and decides whether the adapter is refreshed.
            boolean bChanged = false;
            // Both the playlist and a bound cache service are required; otherwise no entry is
            // touched and the result is false.
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean bIsPlaying = false;
                AudioItem currentItem = null;
                // Both settings are read once per run, so a change made while the pass is running
                // takes effect on the next run.
                boolean retainCache = CacheSettings.isCachingEnabled();
                boolean resumeCache = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also mirrors the live playback state;
                // without it, the else branch at 189 only checks whether cached and downloaded
                // files are kept.
                if (radio.audioService != null)
                {
                    // bIsPlaying here means the service holds a playlist isSameAs this one, not
                    // that audio is actually running.
                    bIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    if (bIsPlaying)
                    {
                        currentItem = radio.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service is on another playlist, the empty item serves as the
                        // current item for the isSameAs test at 107.
                        currentItem = AudioItem.empty();
                    }
                    AudioItem audioItem = null;
                    int itemCount = radio.playlist.size();
                    // isCancelled is checked before each item, so a cancel(true) from onStop ends
                    // the pass between items rather than after the whole list.
                    for (int ix = 0; ix < itemCount && !isCancelled(); ++ix)
                    {
                        audioItem = radio.playlist.getItem(ix);
                        // Null entries are skipped and never counted as changes.
                        if (audioItem == null)
                        {
                            continue;
                        }
                        // The item URI is the cache key, so two playlist entries with the same URI
                        // read and write one cache entry.
                        String cacheKey = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        // Items the cache service has never seen skip the retention and queue
                        // checks but still reach the playback-state update at 168.
                        if (radio.audioCacheService.hasItem(cacheKey))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
                            // A flagged entry keeps its flag only while caching is enabled and the
                            // file at getItemPath(fileName) exists. For example, with caching
                            // turned off, retain stays false and the flag is cleared even though
                            // the file is still on disk.
                            if (cacheItem.cached)
                            {
                                boolean retain = false;
                                if (retainCache)
                                {
                                    // A null or empty file name leaves retain false, so the entry
                                    // is treated as having no file.
                                    if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File filex = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        retain = filex.exists();
                                    }
                                }
                                // Only a cleared flag counts as a change; an entry that keeps its
                                // flag is left as it is.
                                if (!retain)
                                {
                                    radio.audioCacheService.setItemFlag(cacheKey, false);
                                    bChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry that is not yet flagged is flagged as cached
                                // when its file exists and caching is on. Otherwise it is reset to
                                // NONE. Either way bChanged becomes true.
                                boolean retain = false;
                                if (retainCache)
                                {
                                    if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File filex = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        retain = filex.exists();
                                    }
                                }
                                if (retain)
                                {
                                    radio.audioCacheService.setItemFlag(cacheKey, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                bChanged = true;
                            }

                            // The state comes from the entry fetched at 110, not re-read after the
                            // writes above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries restart downloading only when auto-download is on and
                            // the item is cacheable and not a live stream; the download call
                            // itself does not set bChanged.
                            if (resumeCache && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.kind.isLiveStream())
                                {
                                    radio.audioCacheService.downloadItem(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the current item of the playlist the service is
                                // playing. This clears marks left from earlier playback.
                                if (!isCurrentItem || !bIsPlaying)
                                {
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    bChanged = true;
                                }
                            }

                        }
                        // For the service's current item, the entry gets STREAMING or PLAYING
                        // while audio runs, or PAUSED while paused. When the service is stopped,
                        // whatever status was set above stays.
                        if (bIsPlaying && isCurrentItem)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                else
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                bChanged = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                bChanged = true;
                            }
                        }
                    }

                }
                else
                {
                    // Without a bound audio service, only the retention rules at 202 and 220
                    // apply. Queued items are not resumed and playing marks are not cleared.
                    AudioItem audioItem = null;
                    int itemCount = radio.playlist.size();
                    for (int ix = 0; ix < itemCount && !isCancelled(); ++ix)
                    {
                        audioItem = radio.playlist.getItem(ix);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String cacheKey = audioItem.uri;
                        if (radio.audioCacheService.hasItem(cacheKey))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
                            if (cacheItem.cached)
                            {
                                boolean retain = false;
                                if (retainCache)
                                {
                                    if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File filex = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        retain = filex.exists();
                                    }
                                }
                                if (!retain)
                                {
                                    radio.audioCacheService.setItemFlag(cacheKey, false);
                                    bChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean retain = false;
                                if (retainCache)
                                {
                                    if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File filex = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        retain = filex.exists();
                                    }
                                }
                                if (retain)
                                {
                                    radio.audioCacheService.setItemFlag(cacheKey, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                bChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (radio.playlist != null)
                {
                    AudioCacheService service = radio.audioCacheService;
                }
            }
            // The boxed result is handed to onPostExecute on the UI thread.
            return new Boolean(bChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is rebound only when the run was not cancelled, something changed and the
            // RecyclerView exists. The whole adapter is notified because changes are not tracked
            // per row.
            if (!isCancelled() && changed && radio.playlistView != null)
            {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
        }
    }

    /**
     * Turns audio service broadcasts into updates of the title, time text, seek bar, play/pause
     * buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctxt, Intent intent)
        {
            String aAction = intent.getAction();
            // Every broadcast is dropped unless the service's playlist isSameAs this screen's
            // playlist, so playback started from another playlist leaves these controls alone.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(aAction))
            {
                // The STATE extra carries a PlaybackState constant name. Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                String aStateText = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
                intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState aState = AudioService.PlaybackState.valueOf(aStateText);
                switch (aState)
                {
                // Preparing takes the title from the service, shows the pause layout, stops the
                // paused blink and forces the time view visible (the blink may have left it
                // hidden), and resets the bar and time to zero.
                case Preparing:

                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    if (progressBlinker != null && timeCurrentView != null)
                    {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");

                    break;

                // Playing pulls title, position and progress polling from the service through
                // updateFromService before fixing the buttons and ending any blink.
                case Playing:
                    updateFromService();
                    updatePlayControls(true);
                    if (progressBlinker != null && timeCurrentView != null)
                    {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows the play button and starts the blink, which toggles the time view's
                // visibility until a later state stops it.
                case Paused:
                    updatePlayControls(false);
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                    break;

                case Stopped:
                    // The seek bar is looked up again here because onStop sets progressBar to
                    // null.
                    if (progressBar == null)
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (progressBlinker != null && timeCurrentView != null)
                    {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // On stop the title is cleared, but when it already shows the no_track text
                    // that text is kept.
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // After any state change every row is rebound so per-row play indicators follow
                // the new state. playlistView is assumed non-null, as onCreate assigns it.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(aAction))
            {
                // The position extra defaults to 0 and is passed both to the seek bar and to
                // TimeFormatter.format, so it is in the units that both use.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(aAction))
            {
                String text = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is replaced with the no_track string.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a new non-empty text clears the title instead,
                    // unless the title already reads no_track, in which case the new text is
                    // shown.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(aAction))
            {
            }
            else if ("com.zenlevia.newmusicshaze.broadcast.ERROR".equals(aAction))
            {
                // An error message replaces the title only when the extra is present; without it
                // the title is unchanged.
                String msg = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Applies results from Radio254913_PlaylistManager, which arrive as broadcasts while the
     * playlist itself sits in the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds one isSameAs the playlist this screen had until now.
                boolean bFixState = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // A reloaded playlist always starts with repeat OFF, while shuffle comes from the
                // saved preference through getPlaylistMode.
                Playlist.RepeatMode saved_repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode saved_shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio254913_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // A null result leaves the current playlist and the service untouched.
                    playlist = newPlaylist;
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    // The service is synced before refreshList because refreshList may call
                    // playTrack, which hands playlist to the service. savePlaylist then writes the
                    // loaded list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // Hands the new playlist to the service even where syncServicePlaylist
                    // returned early, as long as the service's playlist matched the old one or was
                    // null.
                    if (bFixState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    // A reload brings no state broadcast, so a paused session restarts the blink
                    // here.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt by expanding the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as a load, but with no savePlaylist call here; the expand request
                // sent by expandPlaylist already carries SAVE_AFTER_EXPANDING.
                boolean bFixState = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode saved_repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode saved_shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio254913_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (bFixState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden after any expansion result, including a null
                // playlist.
                hideRefresh();
            }
            else if ("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect, which is to stop the refresh spinner; load and save errors change
                // nothing on screen.
                String statusText = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    /**
     * Both ringtone-service results are received without any visible effect.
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

        public SetRingtoneReceiver()
        {
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the current track position
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Passes newPlaylist to the service while keeping its place: the current index is moved to
        // wherever the playing item now sits, and the playback state is copied over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match the field playlist, the new list must
                // be isSameAs the service's playlist, or the method returns without touching the
                // service at all.
                if (!currentPlaylist.matches((Object) playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    AudioItem audioItem = null;
                    // The index is looked up again when the service's list has no current index or
                    // its current entry is not the item the service is playing. The lookup tries
                    // the item itself first, then its URI. For example, if the service plays an
                    // item at index 5 and the new list has one extra track before it, indexOf
                    // yields 6.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // Only an index the new list accepts as valid is applied; otherwise the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, so rows and saved state
                // report the same Playing or Paused state as before the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType is set to 3 every time this activity hands a playlist to the service.
            audioService.playerType = 3;
        }
    }

    private String describeItem(AudioItem audioItem)
    {
        // Builds the share text. With title "Song", album "A", artist "B" and composer "C" it
        // gives "Song (A, B, C)". With only an artist it gives "Song (B)", and with only a
        // composer it gives "Song (C)". A shareable URL is appended after a space. With no title
        // the URL alone is used, and with neither an empty string is returned unwrapped.
        String s = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The value called composer is read from the item's year field.
                String composer = audioItem.year;
                boolean has_album = false;
                boolean has_artist = false;
                boolean has_composer = false;
                if (album != null && album.length() > 0)
                    has_album = true;
                if (artist != null && artist.length() > 0)
                    has_artist = true;
                if (composer != null && composer.length() > 0)
                    has_composer = true;
                if (has_album || has_artist || has_composer)
                {
                    title = title + " (";
                    String s1;
                    if (has_album)
                    {
                        title = title + album;
                        if (has_artist)
                        {
                            title = title + ", " + artist;
                        }
                        if (has_composer)
                        {
                            StringBuilder sb = new StringBuilder();
                            s1 = sb.append(title).append(", ").append(composer).toString();
                        } else
                        {
                            s1 = title;
                        }
                    } else
                    if (has_artist)
                    {
                        // Without an album no separator comes before the artist, so title "Song"
                        // and artist "B" give "Song (" + "B" and then "Song (B)".
                        s1 = title + artist;
                        if (has_composer)
                        {
                            StringBuilder sb = new StringBuilder();
                            s1 = sb.append(s1).append(", ").append(composer).toString();
                        }
                    } else
                    {
                        s1 = title;
                        if (has_composer)
                        {
                            StringBuilder sb = new StringBuilder();
                            s1 = sb.append(title).append(composer).toString();
                        }
                    }
                    title = s1 + ")";
                }
                // A URL is appended only when hasUrl reports one. With title "Song" and no other
                // details, the result is "Song " followed by the URI.
                if (audioItem.hasUrl())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }
                s = title;
            } else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    s = audioItem.uri;
            }
        }
        // An empty result is returned without the listening_to wrapper, so callers can test its
        // length and fall back to the accent-name text.
        if (s.length() == 0)
            return s;
        return getString(R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * iRingtoneType is a context-menu group code (1 ringtone, 2 notification, 3 alarm) and also
     * serves as the permission request code, so onRequestPermissionsResult can tell which sound
     * type to set. The pending fields are stored first so every later path finds them.
     */
    private void setTypeWithPermission(int iRingtoneType, int menuItem)
    {
        pendingPermissionRequest = iRingtoneType;
        pendingPermissionItem = menuItem;
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog comes first. Only the
            // positive button (-1, DialogInterface.BUTTON_POSITIVE) goes on to the system request;
            // the negative button (-2), any other result and cancelling all clear the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int result)
                    {
                        switch (result)
                        {
                        case -2: 
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        case -1: 
                            ActivityCompat.requestPermissions(Radio254913.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }

                    } , new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }

                    } );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, iRingtoneType);
            }
        }
        else
        {
            // With the storage permission already granted, group codes map to RingtoneManager
            // types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM. Other codes do
            // nothing. The pending fields are cleared because no result will arrive.
            switch (iRingtoneType)
            {
            default:
                break;

            case 1:
                setRingtoneFromItem(menuItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(menuItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(menuItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    private void loadPlaylist(long tt)
    {
        // tt is passed as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR, which PlaylistManagerReceiver handles.
        Intent loadIntent = new Intent("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.action.LOAD", null, this, Radio254913_PlaylistManager.class);
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254913_playlist.json");
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", tt);
        startService(loadIntent);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        // The task and item are cleared at once, so the progress dialog's cancel listener finds no
        // task to cancel once a result has arrived.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            // The dialog work is posted to uiHandler, so this method can be called from a task
            // callback off the main thread.
            uiHandler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is built, so only one
                    // of the two is on screen.
                    removeDialog(3);
                    String newAudioInfo2 = "";
                    // Without metadata, only the item title and description are shown and the
                    // stream section stays empty, so onPrepareDialog hides it.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        newAudioInfo2 = "";
                    }
                    else
                    {
                        String nl = System.getProperty("line.separator");
                        // With a song title, the title is the item title, two line separators,
                        // then the song. For example "Radio X", a blank line, then "Tune".
                        if (streamMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + nl + nl + streamMetadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        int currentListeners = streamMetadata.currentListeners;
                        int maxListeners = streamMetadata.maxListeners;
                        int peakListeners = streamMetadata.peakListeners;

                        // A non-zero status reads as online. The stream section then lists the
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String isPublicText = getString(streamMetadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        newAudioInfo2 = isPublicText + nl +
                            getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)
                            }) + nl +
                            getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(peakListeners)
                            }) + nl +
                            getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(maxListeners)
                            }) + nl +
                            getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(streamMetadata.bitrate)
                            });
                    }
                    trackInfoShoutcast = newAudioInfo2;
                    // Artist, album and year are emptied so stale values from an earlier track are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh result opens the description scrolled to the top, unlike a restored
                    // dialog, which reuses the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo's flow that the tag helper and the fallback call.

    /** Drops the pending track-info task. */
    static void clearTrackInfoTask(Radio254913 radio) { radio.trackInfoTask = null; }

    /** Drops the pending track-info item. */
    static void clearPendingItem(Radio254913 radio) { radio.trackInfoItem = null; }

    /** Opens the info dialog scrolled to the top. */
    static void resetTrackInfoScroll(Radio254913 radio) { radio.trackInfoScrollY = 0; }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cHandler)
    {
        // Both buttons share one handler, which tells them apart by the which value; the cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cHandler).create().show();
    }

    private void updatePlayControls(boolean isPlaying)
    {
        // Exactly one of play and pause is visible. Pause shows only when isPlaying is true and
        // the service is on this playlist, so a playing session from another screen leaves the
        // play button visible.
        boolean hideStartButton = isPlaying && isPlayingThisPlaylist();
        // The buttons are looked up lazily in case the controls stub was inflated after the fields
        // were last set.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (hideStartButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (hideStartButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private boolean isNewBadHtml(String streamUrl)
    {
        // True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null,
        // every non-null URL counts as new.
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so the positive
     * button opens the system settings screen for this package. The answer comes back in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, where the pending fields resume the
     * request.
     */
    private void requestWritePermission(int requestType, int menuItem)
    {
        pendingPermissionRequest = requestType;
        pendingPermissionItem = menuItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case -1: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;

                case -2: 
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                    break;

                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }

            } , new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }

            } );
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeText)
    {
        // The mode goes on both the local playlist and the service's playlist, which may be a
        // different object, so the next track choice follows it whichever list is used.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant name, which getPlaylistMode turns back into a
                // ShuffleMode with valueOf. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0)
            showToast(modeText);
    }

    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            // One Toast is kept and reused, so quick toggles replace its text rather than queueing
            // separate toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText)
    {
        // The time view is resolved lazily because it comes from the inflated controls stub.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Colours used until applyToolbarTheme has run and replaced them.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;

    private void applyToolbarTheme(int faColor)
    {
        // faColor -1 means no explicit colour: the foreground of the toolbar_theme attribute's
        // theme is used, and if that attribute resolves to 0 the previous icon colour is kept.
        if (faColor != -1)
        {
            toolbarIconColor = faColor;
        } else
        {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        toolbarTextColor = toolbarIconColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // The text colour defaults to the icon colour and is replaced by the theme's tint of
            // it when a toolbar theme exists.
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }
        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour; the
        // two text views take the icon colour as well.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(toolbarIconColor);
        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(toolbarIconColor);
        v = (ImageView) findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        // Checks run in this order: external storage mounted ("mounted" is
        // Environment.MEDIA_MOUNTED), a playlist, a valid index with an item, not a live stream,
        // and telephony when a ringtone is wanted. The first failed check shows a toast and stops.
        String storageState = Environment.getExternalStorageState();
        if (!"mounted".equals(storageState))
        {
            // ringtoneType here is a RingtoneManager constant, which getTypeLabel turns into the
            // sound-type label used in the message.
            String msg = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getTypeLabel(ringtoneType)
            });
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
            {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null)
            {
                if (audioItem.kind.isLiveStream())
                {
                    String msg = getString(R.string.unable_to_set_live_stream, new Object[] {
                        getTypeLabel(ringtoneType)
                    });
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The actual copy and registration happen in SetRingtoneService, which gets
                    // the item, the playlist's asset folder and the RingtoneManager type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText keeps the last title even when the view is missing, so it is saved in
        // onSaveInstanceState and compared against no_track by the receiver.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void playTrack(int playlistIndex)
    {
        // The local current index is set before the service gets the playlist, so the service
        // starts from the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        // The adapter's item is used only as a check that the row exists before anything is sent.
        if (adapter != null)
            item = (AudioItem) adapter.getItem(playlistIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off and the explicit track index in the play intent picks what
            // starts.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);
            // Clearing the view reference makes updateFromService fetch the now-playing text
            // again, since it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // Without a binding, one is started and serviceStarting stops onStart from binding a
            // second time; the screen then updates from onServiceConnected rather than here.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateFromService();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText)
    {
        if (audioService != null)
        {
            // The mode goes to the service and the local playlist, then to preferences under
            // REPEAT_MODE as the enum constant name.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0)
        {
            showToast(modeText);
        }
    }

    private String getTypeLabel(int ringtoneType)
    {
        String label = null;
        switch (ringtoneType)
        {
        case 1:
            label = getString(R.string.ringtone);
            break;

        case 2:
            label = getString(R.string.notification_sound);
            break;

        case 4:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
        }
        return label;
    }

    private static String getAnalyticsEvent()
    {
        // "Radio" lower-cased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void refreshList()
    {
        // Nothing happens before onCreate has assigned the RecyclerView.
        if (playlistView == null)
        {
            return;
        }
        else
        {
            // The adapter is created once and later only given the new playlist, so rows are
            // reused across reloads.
            if(playlistView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio254913);
                playlistView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences is this activity's own file, separate from the getPrefs file, and
            // holds the scroll row written by savePosition.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (playlist != null && audioService != null)
            {
                // A pending autoplay track is played only when the service is stopped, or paused
                // on another playlist. It is cleared either way, so it runs at most once. For
                // example, launched with AutoPlayTrack 2 while the service is stopped, row 2
                // starts.
                if (autoPlayTrack >= 0)
                {
                    boolean bSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else
                if (refreshPending)
                {
                    boolean bSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist))
                    {
                        playTrack(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int trackNumber)
    {
        // Negative positions, which the adapter may report for rows it no longer has, are ignored.
        if (trackNumber < 0)
            return;
        playTrack(trackNumber);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, read and written only
        // through this method.
        return getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // The saved name wins; then the playlist's mode, then the service's, then SEQUENTIAL.
        // valueOf throws if the stored name is not a ShuffleMode constant.
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when none is fully visible (-1), and
            // refreshList scrolls back to it.
            int y = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (y == -1) y = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", y);
                    // Playback state and current track are written only when a playlist exists, as
                    // enum name and index.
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

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the bound service holds a playlist isSameAs this one, whether audio is
        // running, paused or stopped.
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean writeSettingsPermission = true;
        // Settings.System.canWrite exists from API 23; before that the permission is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            writeSettingsPermission = Settings.System.canWrite(this);
        return writeSettingsPermission;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem()
    {
        // Before the options menu exists there is no item to animate, so progressStartPending asks
        // onCreateOptionsMenu to show the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else
        {
            progressStartPending = true;
        }
    }

    private void hideRefresh()
    {
        if (refreshMenuItem != null)
        {
            // Clearing the action view brings back the plain refresh icon; the pending flag is
            // dropped so a later menu rebuild does not restart the spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    private void updateFromService()
    {
        // Nothing is read unless the service holds this playlist, so another screen's playback
        // leaves these controls as they are.
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean isLoaded = audioService.hasCurrentTrack();
            if (isLoaded)
            {
                // The title is fetched only when the view reference was cleared by onStop or
                // playTrack, so a title set by a broadcast is not overwritten.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means none is known and shows as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                boolean isPlaying = audioService.isPlaying();
                // While playing, progressRunnable is scheduled for one second later and then
                // reposts itself.
                if (isPlaying && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.action.SAVE", null, this, Radio254913_PlaylistManager.class);
        saveIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254913_playlist.json");
        // The playlist goes through the manager's static slot before the SAVE request is started,
        // since the intent carries only the file name.
        Radio254913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemNumber)
    {
        // Each entry uses the playlist index as its item id and the action as its group id, which
        // onContextItemSelected reads back. Invalid indices get no menu entries.
        if (playlist != null && playlist.isValidIndex(itemNumber))
        {
            AudioItem audioItem = playlist.getItem(itemNumber);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_AUDIO_TRACK_INFO, itemNumber, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entries also need telephony, while notification and alarm entries do not.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(GROUP_AUDIO_RINGTONE, itemNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_AUDIO_NOTIFICATION, itemNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_AUDIO_ALARM, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUP_AUDIO_SHARE_TRACK, itemNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio254913_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable when the helper finds it under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // After the settings screen, a request resumes only when both pending fields are set.
            // It goes through setTypeWithPermission, which may still ask for storage permission. A
            // refusal clears the pending fields.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                    setTypeWithPermission(pendingPermissionRequest, pendingPermissionItem);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Every control shares this listener, and the view id picks the action.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's current index, or from 0 when there is no
                // playlist.
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service only when it holds this playlist. Otherwise only the
            // local current index moves and the list is rebound, without starting playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle toggle reads the effective mode through getPlaylistMode, so a saved
            // preference wins over the playlist's own field.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
            // null mode is treated as OFF, so the first press always gives ONE_TRACK.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null)
                mode = playlist.repeatMode;
            switch (mode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist index set when the menu was built; -1 marks an item not
        // created for a track and is passed on to the superclass.
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId())
        {
        case GROUP_AUDIO_RINGTONE:
            if (ringtoneAllowed)
            {
                // The ringtone, notification and alarm groups each need the WRITE_SETTINGS grant
                // first, then storage permission through setTypeWithPermission; the group code
                // also becomes the permission request code.
                boolean writeSettingsPermission = canWriteSettings();
                if (writeSettingsPermission)
                {
                    setTypeWithPermission(GROUP_AUDIO_RINGTONE, index);
                }
                else
                {
                    requestWritePermission(GROUP_AUDIO_RINGTONE, index);
                }
            }
            break;

        case GROUP_AUDIO_NOTIFICATION:
            if (notificationAllowed)
            {
                boolean writeSettingsPermission = canWriteSettings();
                if (writeSettingsPermission)
                {
                    setTypeWithPermission(GROUP_AUDIO_NOTIFICATION, index);
                }
                else
                {
                    requestWritePermission(GROUP_AUDIO_NOTIFICATION, index);
                }
            }
            break;

        case GROUP_AUDIO_ALARM:
            if (alarmAllowed)
            {
                boolean writeSettingsPermission = canWriteSettings();
                if (writeSettingsPermission)
                {
                    setTypeWithPermission(GROUP_AUDIO_ALARM, index);
                }
                else
                {
                    requestWritePermission(GROUP_AUDIO_ALARM, index);
                }
            }
            break;

        case GROUP_AUDIO_SHARE_TRACK:
            if (shareAllowed)
            {
                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Share text comes from describeItem; when it is empty, the accent
                        // colour's display name fills the listening_to text, so the shared message
                        // is never empty.
                        String playingText = describeItem(audioItem);
                        if (playingText.length() == 0)
                        {
                            String accentName = DisplayNames.getName(this, accentColor);
                            playingText = getString(R.string.listening_to, new Object[] { accentName});
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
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
                if (sendIntent != null)
                {
                    startActivity(sendIntent);
                }
            }
            break;

        case GROUP_AUDIO_CACHE_DOWNLOAD_PLAY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream())
                {
                    // Separate request codes keep the play and reload PendingIntents apart,
                    // because PendingIntent.getService returns an existing intent when code and
                    // filtered intent match.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", playlist.id);
                    // The play intent carries the playlist id, the manager's action prefix and a
                    // PendingIntent that reloads the saved playlist file, so playback can start
                    // after the download finishes without this screen.
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX", Radio254913_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", title);

                    Intent loadIntent = Radio254913_PlaylistManager.createLoadIntent(this, "Radio254913_playlist.json");
                    playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent with the URI, autoplay flag and play intent
                        // starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
                            intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case GROUP_AUDIO_CACHE_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                // Plain downloads need a cacheable, non-live item and do not autoplay.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadItem(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case GROUP_AUDIO_CACHE_CANCEL:
            // Cancelling needs the bound cache service, since no intent is sent as a fallback.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case GROUP_AUDIO_CACHE_DELETE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case GROUP_AUDIO_CACHE_RESET_POSITION:
            if (audioService != null && playlist != null)
            {
                // For the service's current item, playback is reset and the saved progress set to
                // 0. For any other item only the saved progress is cleared. Rows are rebound only
                // when something was written.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                boolean persisted = false;
                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                    }
                    persisted = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                    persisted = true;
                }
                if (persisted)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Both play groups take the same path as tapping the row.
        case GROUP_AUDIO_PLAY_TRACK:
        case GROUP_AUDIO_CACHE_PLAY:
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case GROUP_AUDIO_CACHE_STOP:
            if (audioService != null && playlist != null)
            {
                // Stop and pause act only on the current item of the playlist the service holds;
                // for other rows nothing is sent.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case GROUP_AUDIO_CACHE_PAUSE:
            if (audioService != null && playlist != null)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case GROUP_AUDIO_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.kind.isLiveStream();
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // trackInfoItem to start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        // Each handled group consumes the selection, even where a missing playlist or item made it
        // do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254913_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID (-1) keeps the inflated layout's own id instead of giving it a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the RecyclerView: later code calls playlistView without null
        // checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // A default accent colour is picked when none was set, for use in the share fallback text.
        if (accentColor == -1)
            accentColor = DisplayNames.getDefaultId(this);

        boolean showingDialog = false;
        if (savedInstanceState != null)
        {
            // Restoring the dialog fields lets a recreated activity reopen the track-info dialog
            // with the same contents; a saved in-flight item also counts as a showing dialog.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            // The autoplay track is read only on a fresh launch, so recreation does not start the
            // track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded with a maximum age of one day
        // (86400000 ms), or 0 when recreated with a dialog showing. A fixed playlist is built from
        // the resource arrays and shown at once.
        if (!Radio254913_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio254913_track_types,
                R.array.Radio254913_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !showingDialog ? ONE_DAY_MILLIS : 0L);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio254913/radio_playlist_938684_650169_254913";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio254913_track_files,
                    R.array.Radio254913_track_titles, R.array.Radio254913_track_descriptions,
                    R.array.Radio254913_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else
        {
            // While the manager is busy, its broadcast will bring the playlist. On a fresh launch
            // expandability is computed so the refresh item appears, and the spinner shows if it
            // is expanding.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio254913_track_types,
                        R.array.Radio254913_track_files);
            }
            if (Radio254913_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation at creation is recorded in rotation.
            rotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case 2: // track info dialog
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views. OK and cancel both mark the
            // dialog as closed.
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }

                } ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

                } ).create();

        case 3: // progress dialog while track info is fetched
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
                });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed from the menu entirely.
        if (shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                updateRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled and references are dropped so no callback reaches a
        // destroyed screen's state.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean consume = true;
        String modeText = null;
        switch (menuItem.getItemId())
        {
        default:
            consume = false;
            break;

        case R.id.refresh:
            // The scroll row is saved before expanding, so refreshList can return to it once the
            // new list arrives.
            savePosition();
            consume = true;
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consume = true;
            break;

        case R.id.goto_current_track:
            consume = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            String playingText = "";
            // With a current track, the share text is the service's now-playing text, unless it is
            // no_track, plus the item URL. Otherwise the playlist's current item is described, and
            // the accent name is the last fallback.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    playingText = getString(R.string.listening_to, new Object[] {
                        title
                    });
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl())
                {
                    if (playingText.length() > 0)
                        playingText = playingText + " ";
                    playingText = playingText + audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();
                playingText = describeItem(audioItem);
            }
            if (playingText.length() == 0)
            {
                String accentName = DisplayNames.getName(this, accentColor);
                playingText = getString(R.string.listening_to, new Object[] {
                    accentName
                });
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", playingText);
            startActivity(intent);
            consume = true;
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; modeText stays null, so
            // these changes show no toast.
            consume = playlist != null;
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, modeText);
            break;

        case R.id.repeat_mode_all:
            consume = playlist != null;
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, modeText);
            break;

        case R.id.repeat_mode_single:
            consume = playlist != null;
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, modeText);
            break;

        case R.id.shuffle_mode_off:
            // Shuffle items always fall through to the superclass handler after the mode is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, modeText);
            consume = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, modeText);
            consume = false;
            break;
        }
        if (!consume)
        {
            if (!super.onOptionsItemSelected(menuItem))
                return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are written on every pause, so a kill while in the
        // background keeps them.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) // track info dialog
        {
            // Each section (artist, album, year, stream, description) shows its heading, line and
            // text only when its text is non-empty; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView writable;
                View divider1;
                View divider2;
                writable = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (writable != null)
                    writable.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                divider1 = trackInfoView.findViewById(R.id.artist_heading);
                divider2 = trackInfoView.findViewById(R.id.artist_line);
                writable = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (writable != null)
                    {
                        writable.setText(trackInfoArtist);
                        writable.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (writable != null)
                        writable.setVisibility(View.GONE);
                }
                divider1 = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                writable = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (writable != null)
                    {
                        writable.setText(trackInfoAlbum);
                        writable.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (writable != null)
                        writable.setVisibility(View.GONE);
                }

                divider1 = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                writable = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (writable != null)
                    {
                        writable.setText(trackInfoYear);
                        writable.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (writable != null)
                        writable.setVisibility(View.GONE);
                }

                divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                writable = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (writable != null)
                    {
                        writable.setText(trackInfoShoutcast);
                        writable.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (writable != null)
                        writable.setVisibility(View.GONE);
                }

                divider1 = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                writable = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (writable != null)
                    {
                        writable.setText(trackInfoDescription);
                        writable.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is posted so it applies after the dialog has laid out
                        // the description; before layout, scrollTo would have nothing to scroll.
                        if (scroll != null)
                            scroll.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                                });
                    }
                } else
                {
                    if (divider1 != null)
                        divider1.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (writable != null)
                        writable.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // A live stream whose URL is not lastBadHtml gets an ArtTask for stream metadata.
                // Otherwise the dialog shows at once with empty metadata.
                if ((audioItem.kind.isLiveStream()))
                {
                    // live streams
                    if (isNewBadHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        ArtTask streamTask = new ArtTask(new Radio254913MetadataCallback(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = audioItem;
                // Asset tracks are opened from the APK with the playlist folder as prefix. For
                // example, folder "music" and URI "a.mp3" open "music/a.mp3", and an empty folder
                // opens "a.mp3".
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio254913TrackInfoCallback(this, audioItem), new Radio254913TrackInfoFailure(this));
                    trackInfoTask = assetTask;
                    try {
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[] { fd });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio254913TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                // Other tracks are read by a MetadataTask given the item URI.
                MetadataTask metadataTask = new MetadataTask(new Radio254913TrackInfoCallback(this, audioItem), new Radio254913TrackInfoFailure(this));
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { audioItem.uri });
            }
            else
            {
                // Without an item there is nothing to fetch, so removal of the progress dialog is
                // posted to run after this prepare call returns.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                        });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the group codes 1 to 3 from setTypeWithPermission, and a result of 0
        // is PackageManager.PERMISSION_GRANTED. The pending item index picks the track. The
        // pending fields are cleared for every code, including those passed to the superclass.
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. Status EXPANDED expands again, SAVED
        // reloads with a one-day age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus readStatus = Radio254913_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only when present, so onCreate can tell a running fetch from
        // a finished one.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // These keys must match the ones onCreate reads back, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The scroll offset is read live only while the dialog shows; otherwise the last
                // stored value is not written.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound with the START action unless a binding exists or is in progress, so
        // repeated onStart calls make one connection.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and
        // clears it, so each start registers exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenlevia.newmusicshaze.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the screen now if the service is already bound; otherwise onServiceConnected
        // does it.
        updateFromService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes of the same file do not overlap.
        if (playlistExpandable && !Radio254913_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is also called for a bind still in progress, which cancels the pending
        // connection.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are cleared so the next start looks them up again and updateFromService
        // refetches the title.
        trackTitleView = null;
        progressBar = null;
        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int faColor)
    {
        // A swatch of -1 leaves the controls background as it was, while the toolbar colours are
        // applied in every case.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(faColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, the maximum age passed when loading the saved
     * playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Context menu groups
     */
    private static final int GROUP_AUDIO_RINGTONE = 1;
    /**
     * Group ids 1 to 3 also serve as permission request codes and must keep the values handled in
     * setTypeWithPermission and onRequestPermissionsResult.
     */
    private static final int GROUP_AUDIO_NOTIFICATION = 2;
    private static final int GROUP_AUDIO_ALARM = 3;
    private static final int GROUP_AUDIO_SHARE_TRACK = 4;
    private static final int GROUP_AUDIO_TRACK_INFO = 6;
    private static final int GROUP_AUDIO_CACHE_DOWNLOAD_PLAY = 11;
    private static final int GROUP_AUDIO_CACHE_DOWNLOAD = 12;
    private static final int GROUP_AUDIO_CACHE_CANCEL = 13;
    private static final int GROUP_AUDIO_PLAY_TRACK = 14;
    private static final int GROUP_AUDIO_CACHE_PLAY = 15;
    private static final int GROUP_AUDIO_CACHE_PAUSE = 16;
    private static final int GROUP_AUDIO_CACHE_STOP = 17;
    private static final int GROUP_AUDIO_CACHE_RESET_POSITION = 18;
    private static final int GROUP_AUDIO_CACHE_DELETE = 19;

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 until onCreate chooses the default from DisplayNames.
     */
    int accentColor = -1;
    /**
     * -1 in both pending fields means no sound-type request is waiting for a permission answer.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * update views there.
     */
    private final Handler uiHandler = new Handler();
    private String statusText;

    private int rotation = -1;
    /**
     * Track index from the launching intent; -1 means no autoplay, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;

    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Read by isNewBadHtml, possibly from a callback thread, hence volatile.
     */
    volatile String lastBadHtml;

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending; saved across recreation as GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch that the progress dialog's cancel listener and onDestroy cancel.
     */
    TrackInfoTask trackInfoTask;

    private CacheSyncTask cacheTask;
    private boolean configChanging;
    /**
     * Whether the track arrays need expansion by the manager, which decides between loading and
     * building the playlist directly.
     */
    private boolean playlistExpandable;
    private boolean progressStartPending;
    private boolean needRefresh;
    /**
     * Asks refreshList or onServiceConnected to start row 0 once both playlist and service exist.
     */
    private boolean refreshPending;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateFromService();
            boolean bIsPlaying = audioService != null && isPlayingThisPlaylist();
            if (bIsPlaying)
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist is given this one without starting it.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                if (playlist.isSameAs(currentPlaylist))
                {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one, so both share one current index and state.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending autoplay track wins over a pending refresh and also clears it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }

                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On connect the active cache is set and this screen's cache file loaded, before the
            // cache service is used.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.loadCache("Radio254913_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache dialog listener is dropped along with the connection.
            cacheDialogTask = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;

    /**
     * serviceBound is set by the connection callback; serviceStarting marks a bind that is not yet
     * connected, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item for animating the REFRESH button
     */
    private MenuItem refreshMenuItem;

    private AudioCacheListener cacheDialogTask;

    /**
     * Widgets used by several methods
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Whether the context menu offers setting a ringtone
     */
    private boolean ringtoneAllowed = false;

    /**
     * Whether the context menu offers setting a notification sound
     */
    private boolean notificationAllowed = false;

    /**
     * Whether the context menu offers setting an alarm sound
     */
    private boolean alarmAllowed = false;

    /**
     * Controls whether the context menu offers sharing a track.
     */
    private boolean shareAllowed = true;

    /**
     * Pins the share item to the toolbar instead of the overflow.
     */
    private boolean shareAsAction = true;

    /**
     * Playback control buttons
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Blinker to show paused state
     */
    private boolean progressBlinkOn = false;

    /**
     * Each tick toggles the time view's visibility. Since progressBlinkOn starts false, the first
     * tick hides it and the next shows it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (progressBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Runnable used to update progress bar
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every second only while the service reports playing, so it stops on
            // its own after pause or stop. A position of -1 shows "0:00".
            if (audioService == null)
                return;
            if (progressBar != null)
            {
                int p = audioService.getPosition();
                if (p != -1)
                {
                    progressBar.setProgress(p);
                    setTimeText(TimeFormatter.format(p));
                }
                else
                {
                    progressBar.setProgress(p);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                // Without a seek bar only the time text updates, and the repost goes through the
                // time view.
                int p = audioService.getPosition();
                if (p != -1)
                {
                    setTimeText(TimeFormatter.format(p));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private int swatchColor;

    private void expandPlaylist()
    {
        // The manager's slot is seeded with an empty playlist carrying path, modes and id, which
        // expansion fills from the resource arrays named in the extras. The manager answers with
        // PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
        Intent loadIntent = new Intent("com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254913_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio254913/radio_playlist_938684_650169_254913";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio254913_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254913_track_files);
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254913_track_titles);
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254913_track_descriptions);
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254913_track_types);
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254913_playlist.json");
        loadIntent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The refresh spinner starts now, or on the next menu build, and stays until hideRefresh
        // runs from the receiver or onStop.
        updateRefreshItem();
    }
}
