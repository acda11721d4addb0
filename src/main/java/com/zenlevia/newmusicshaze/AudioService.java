/*
 * Plays one playlist at a time through a single MediaPlayer, driven by the action intents sent to
 * onStartCommand and by the methods that bound screens call. A play request for a playlist the
 * service does not hold is parked under pendingPlaylistId. The PendingIntent in the request asks a
 * playlist manager to load that playlist, and onPlaylistLoaded resumes the request through the
 * static instance. Every state change goes through setState, which mirrors it onto the playlist,
 * sends local broadcasts and keeps the service in the foreground with a notification until
 * playback stops.
 */
package com.zenlevia.newmusicshaze;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist's entries with MediaPlayer. Screens bind to it, send it the
 * play/pause/stop/next/previous actions, and follow it through its local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_START = "com.zenlevia.newmusicshaze.audio.action.START";
    static final String ACTION_PLAY = "com.zenlevia.newmusicshaze.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.zenlevia.newmusicshaze.audio.action.PAUSE";
    static final String ACTION_STOP = "com.zenlevia.newmusicshaze.audio.action.STOP";
    static final String ACTION_NEXT = "com.zenlevia.newmusicshaze.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.zenlevia.newmusicshaze.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.zenlevia.newmusicshaze.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.zenlevia.newmusicshaze.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = "com.zenlevia.newmusicshaze.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.zenlevia.newmusicshaze.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.zenlevia.newmusicshaze.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.zenlevia.newmusicshaze.broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the managers' static hooks.
     */
    private static AudioService instance;

    /**
     * Set from the play request's EXTRA_PLAYER_TYPE and echoed in every state broadcast; it keeps
     * its value when a request lacks the extra.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * Id of the playlist a deferred play request waits for, and the index that request asked for;
     * -1 means the playlist's current entry.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * A playlist manager loaded a playlist: a play request that waited for it goes on.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Only a load of the very playlist that is awaited starts playback, and only while
        // autoPlay is on; other loads are ignored. With pendingIndex -1 and a current index of -1,
        // the track at 0 is played.
        if (instance != null && instance.autoPlay && loaded != null && loaded.id != null && loaded.id.equals(instance.pendingPlaylistId)) {
            instance.pendingPlaylistId = null;
            instance.playlist = loaded;
            instance.play(instance.pendingIndex < 0 ? Math.max(loaded.getCurrentIndex(), 0) : instance.pendingIndex);
        }
    }

    /**
     * A playlist manager expanded a playlist; its screen hands the new list over when it is
     * bound, so the service has nothing to do.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && state != PlaybackState.Stopped ? item.title : "";
    }

    /**
     * Milliseconds into the track, or -1 when nothing is loaded.
     */
    public int getPosition() {
        // getCurrentPosition is valid only on a prepared player, so Preparing and Stopped give -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.kind.isLiveStream();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Whether a play request that waits for its playlist to load still starts; screens turn it off
     * when they hand their own playlist over.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Back to the start of the current track.
     */
    public void resetPlayback() {
        // seekTo is not allowed before the player is prepared, so during Preparing only the
        // broadcast goes out.
        if (player != null && state != PlaybackState.Preparing) {
            player.seekTo(0);
        }
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for onPlaylistLoaded, and cleared in onDestroy so that a destroyed service is
        // not reached.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request naming a playlist other than the one held is deferred; playback starts
            // only when that playlist's load reaches onPlaylistLoaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: have its manager load it, then play (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A canceled load intent never completes, so the wait is dropped; autoPlay
                    // stays on, but no loaded playlist can match a null id.
                    pendingPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
                // Resuming needs no new player: when the request gives no index or the current
                // one, a paused track picks up where it stopped.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // With no index, the playlist's current entry is played, or entry 0 when none is
                // current; with no playlist, play gets -1 and stops.
                play(index < 0 && playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while Playing; a track that is still preparing is not paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous reports no move, the current playback is left alone.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, a killed service is not restarted just to redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    /**
     * Prepares the entry at the index and starts it once prepared.
     */
    private void play(int index) {
        // Releasing first keeps to a single MediaPlayer; an invalid index ends in Stopped with no
        // player.
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Setting the index before anything else makes getNowPlayingText and the notification show
        // the new entry.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A finished track advances with the COMPLETED reason; when next refuses, playback
                // stops and the position is reset to 0.
                if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                fail(getString(R.string.error_playing_track, what));
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and skip to the next track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset entries are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3"; with no folder, the uri is used as is.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer holds its own handle to the file once setDataSource returns, so the
                // descriptor can be closed here.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source stops playback and reports the title; no
            // TRACK_CHANGED is sent in that case.
            fail(getString(R.string.error_opening_track, item.title));
            return;
        }
        // onPrepared is delivered later through the main looper, so Preparing goes out before
        // Playing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    private void fail(String message) {
        // Stopping first means screens see Stopped before the error message.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state on the playlist too, tells the screens, and keeps the service in the
     * foreground while a track is on.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Sent on every change, since the text is empty while Stopped.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        if (newState == PlaybackState.Stopped) {
            // Passing true removes the notification along with the foreground state.
            stopForeground(true);
        } else {
            // Called again on each change to a non-stopped state, so the notification's title and
            // ongoing flag follow the state.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Tapping the notification opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        // The playlist's id is taken as the class name of the screen to open, so it must name an
        // activity in this app.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT lets each rebuild replace the extras of the single request-code-0
        // PendingIntent; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only a paused track's notification can be swiped away, because it is the only one that
        // is not ongoing.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches an intent only if every category it carries is in the
        // filter, so receivers must list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
