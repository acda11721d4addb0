/*
 * Lists this screen's stations and plays them through AudioService. In onCreate it asks the
 * playlist manager service to load PLAYLIST_FILE; the manager's broadcasts then either show the
 * loaded list or make the screen send an expansion from its resource arrays, which the manager
 * also saves. Between onStart and onStop the screen binds to the service and redraws its controls
 * on each service broadcast. When the screen's list matches the service's, it switches to the
 * service's object so both share state. Track info runs from a context item to progress dialog 3,
 * then lookUp, then a callback that fills the track fields and opens dialog 2, which
 * onPrepareDialog renders.
 */
package com.zenlevia.newmusicshaze;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio screen: lists its stations, which its playlist manager loads or expands, and plays them
 * through the audio service, with track info, sharing, shuffle and repeat.
 */
public class Radio254918 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Manager actions and broadcasts are built by appending "action." or "broadcast." and a name
     * to this prefix, e.g. MANAGER + "broadcast.ERROR".
     */
    private static final String MANAGER = Radio254918_PlaylistManager.getActionPrefix();
    /**
     * Prefix for the extra keys sent to the manager; each key is EXTRA + a name such as
     * "FILENAME".
     */
    private static final String EXTRA = "com.zenlevia.newmusicshaze.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Radio254918_playlist.json";
    /**
     * Extra that tells the service's play action which index to start at.
     */
    private static final String TRACK_INDEX = "com.zenlevia.newmusicshaze.extra.TRACK_INDEX";
    private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Three views per section (heading, line, text), in the order artist, album, year, shoutcast,
     * description. This is the order of the texts array in onPrepareDialog, so section i owns
     * entries i*3 to i*3+2 and the last of these is the TextView. For example, year is i=2 and
     * uses entries 6, 7 and 8.
     */
    private static final int[] TRACK_INFO_SECTIONS = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
            R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
            R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line, R.id.description_text};

    // The track info dialog's content; the lookup callbacks below fill it.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set when dialog 2 is filled and cleared only by its OK button; it is saved with the fields
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The url of the last stream whose stats page was no stats; its stats are not asked again.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it;
     * each callback sets it back to null.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Item chosen from the context menu; onPrepareDialog for dialog 3 reads it to start the
     * lookup.
     */
    private AudioItem pendingItem;
    /**
     * Content of dialog 2, inflated when that dialog is created and filled by onPrepareDialog on
     * each show.
     */
    private View trackInfoView;
    /**
     * Scroll offset applied when dialog 2 is prepared; every fill path resets it to 0.
     */
    private int trackInfoScrollY;

    /**
     * Created with the activity on the main thread; showTrackInfo and the asset fallback post
     * through it so fields and dialogs change on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the manager reports a list; clicks, menus and the options that need it check for
     * null.
     */
    private Playlist playlist;
    /**
     * Set only while bound; it is nulled on disconnect and in onStop, and every use checks it
     * first.
     */
    private AudioService audioService;
    private RecyclerView recyclerView;
    private MenuItem refreshItem;
    /**
     * Kept separately from the menu so onCreateOptionsMenu, which can run after an expansion has
     * started, shows the progress view again.
     */
    private boolean refreshing;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the cast relies on the bound service
            // being AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The playlist is adopted before the controls are redrawn, so the rows show the
            // service's current index at once.
            adoptServicePlaylist();
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls see null and do nothing until the next bind.
            audioService = null;
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateControls();
            // updateControls runs first, so an error message from the service overwrites the title
            // it just set, but only when the service is playing this screen's list.
            String error = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");
            if (error != null && isPlayingHere()) {
                ((TextView) findViewById(R.id.track_title)).setText(error);
            }
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both a loaded list and an expanded list are taken from the manager's current
            // playlist, and the refresh indicator stops.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Radio254918_PlaylistManager.getCurrentPlaylist());
                setRefreshing(false);
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The manager had no usable list to load, so the screen asks it to build one from
                // the resource arrays.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // On a manager error only the indicator stops; the list already shown stays.
                setRefreshing(false);
            }
        }
    };

    // The steps of showing track info, which the lookup callbacks take in turn.

    static void clearTrackInfoTask(Radio254918 radio) {
        // Static so the nested callback classes can reset private fields; dropping the finished
        // task means a later cancel of dialog 3 has nothing to cancel.
        radio.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Radio254918 radio) {
        // Each newly filled info dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Radio254918 radio) {
        // With no pending item, preparing dialog 3 again does not start another lookup.
        radio.pendingItem = null;
    }

    /**
     * Receives a live stream's stats for the item it was made for.
     */
    static final class MetadataCallback implements ArtTask.TrackCallback {
        final Radio254918 radio;
        final AudioItem item;

        MetadataCallback(Radio254918 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            // Forwards the metadata together with the item this callback was created for.
            this.radio.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onError(String text, int code) {
            // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
            if ((code == -3) || (code == -1)) {
                // lookUp compares this value with item.uri; only on a match does it skip the fetch
                // and show empty stats.
                this.radio.lastBadHtml = text;
            }
        }
    }

    /**
     * Receives the tags of an asset or a file for the item it was made for.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Radio254918 radio;
        final AudioItem item;

        TrackInfoCallback(Radio254918 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // Dialog 3 is closed before dialog 2 opens.
            radio.removeDialog(3);
            // The task has delivered its result, so its reference is dropped before the dialog
            // opens.
            Radio254918.clearTrackInfoTask(radio);
            radio.trackTitle = item.title;
            // Empty artist, album and year make onPrepareDialog hide those three sections.
            if (details != null) {
                radio.trackArtist = details.artist;
                radio.trackAlbum = details.album;
                radio.trackYear = details.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            // The Shoutcast field is always cleared, and the description always comes from the item.
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            Radio254918.resetTrackInfoScroll(radio);
            radio.showingTrackInfo = true;
            // The pending item is cleared last, after every field is set and just before dialog 2
            // is shown.
            Radio254918.clearPendingItem(radio);
            radio.showDialog(2);
        }
    }

    /**
     * Shows only the item's own title and description.
     */
    static final class TrackInfoFallback implements Runnable {
        final Radio254918 radio;
        final AudioItem item;

        TrackInfoFallback(Radio254918 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // This gives the same result as the null-details case in TrackInfoCallback. Here
            // clearPendingItem runs before the fields and showingTrackInfo are set.
            this.radio.removeDialog(3);
            Radio254918.clearTrackInfoTask(this.radio);
            Radio254918.clearPendingItem(this.radio);
            this.radio.trackTitle = this.item.title;
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            Radio254918.resetTrackInfoScroll(this.radio);
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }

    /**
     * Tells that the tags could not be read.
     */
    static final class TrackInfoFailure implements Runnable {
        final Radio254918 radio;

        TrackInfoFailure(Radio254918 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            // Dialog 3 is closed first so only the toast remains.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a stream's stats, or only the item's own title and description without them.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Posted through the main-thread handler, so the fields and dialogs change on that thread
        // whichever thread calls this; lookUp also calls it directly for a stream whose uri
        // matches lastBadHtml.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                clearTrackInfoTask(Radio254918.this);
                // An empty song title keeps only the item title; otherwise item "Jazz FM" with
                // song "A - B" gives "Jazz FM\n\nA - B".
                String song = metadata.getSongTitle();
                trackTitle = song.length() > 0 ? item.title + "\n\n" + song : item.title;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                // Compared by identity: only the object returned by StreamMetadata.empty() yields
                // an empty shoutcast section. Any other metadata builds five lines: online when
                // status is not 0 (otherwise offline), current and unique listeners, peak, maximum
                // and bitrate.
                trackShoutcast = metadata == StreamMetadata.empty() ? "" : getString(metadata.status != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + "\n" + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners) + "\n" + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + "\n"
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + "\n"
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                trackDescription = item.description;
                resetTrackInfoScroll(Radio254918.this);
                showingTrackInfo = true;
                clearPendingItem(Radio254918.this);
                showDialog(2);
            }
        });
    }

    @Override
    protected void setContentView() {
        // The base activity's hook for choosing the layout; audio_main holds the music_controls
        // stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio254918_activity_title);
        // The stub is replaced by the radio controls. With setInflatedId(View.NO_ID) the inflated
        // root keeps its own id, and play, pause and stop are then found by their ids.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        // All three buttons share this activity's onClick, which tells them apart by id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Restores dialog 2's content after recreation using the same keys onSaveInstanceState
        // writes; pendingItem and the scroll offset are not restored.
        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(MANAGER + "broadcast." + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in onCreate and unregistered in onDestroy, so manager results still arrive
        // while the screen is stopped.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        // A list saved within the last day is used as it is; an older or missing one is expanded.
        if (!Radio254918_PlaylistManager.isLoading(this)) {
            // When the manager is already loading, no second LOAD is sent; the receiver registered
            // just above still gets that load's broadcast.
            startService(new Intent(MANAGER + "action.LOAD", null, this, Radio254918_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Service broadcasts are followed only between onStart and onStop, which undoes both this
        // receiver and the binding.
        IntentFilter audioFilter = new IntentFilter();
        for (String broadcast : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            audioFilter.addAction("com.zenlevia.newmusicshaze.broadcast." + broadcast);
        }
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
        // BIND_AUTO_CREATE creates the service if needed; audioService is set later in
        // onServiceConnected, and until then isPlayingHere is false.
        bindService(new Intent("com.zenlevia.newmusicshaze.audio.action.START", null, this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        broadcastManager.unregisterReceiver(audioReceiver);
        unbindService(connection);
        // Cleared here because unbinding does not call onServiceDisconnected.
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        // A lookup still running is cancelled with interruption allowed when the screen is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
    }

    /**
     * Hands the screen's arrays to the playlist manager, which expands their playlist files and
     * saves the result.
     */
    private void expandPlaylist() {
        // A fresh list with the AUTOMATIC source; only the shuffle mode carries over from the
        // current list, and repeat mode does not.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        if (playlist != null) {
            builder.shuffleMode = playlist.shuffleMode;
        }
        // The manager's current playlist is replaced by the new one before the EXPAND action is
        // sent.
        Radio254918_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets the four array resource ids; SAVE_AFTER_EXPANDING together with the
        // same FILENAME lets the next onCreate load the saved result.
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Radio254918_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio254918_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio254918_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio254918_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio254918_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The indicator stays until the manager broadcasts EXPANDED, LOADED or ERROR.
        setRefreshing(true);
    }

    private void showPlaylist(Playlist loaded) {
        // A null list from the manager leaves the screen as it is.
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        if (isPlayingHere()) {
            // The service takes the manager's list, with the track it plays still selected.
            int index = loaded.indexOf(audioService.getCurrentItem());
            // If the service's current item is not in the new list, the loaded list keeps its own
            // current index; e.g. an item found at 4 becomes index 4.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // The loaded list takes the service's playback state before replacing the service's
            // list, so playback carries on in the same state.
            loaded.playbackState = audioService.getState();
            audioService.setPlaylist(loaded);
        }
        // The adapter is created once, with the first list; later lists go through setPlaylist,
        // which redraws every row.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254918));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        updateControls();
    }

    /**
     * On binding to a service that plays this screen's list, the screen takes the service's copy,
     * so both move together.
     */
    private void adoptServicePlaylist() {
        // isSameAs decides whether both hold the same list; the service's object then replaces the
        // screen's, so index and mode changes made through either one apply to both.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            playlist = audioService.getPlaylist();
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    private boolean isPlayingHere() {
        // Controls, error text and sharing depend on this; it is false while unbound or before a
        // list arrives.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the service's state: play or pause, the track playing and its position.
     */
    private void updateControls() {
        // Pause is shown only while the service is playing this list; otherwise play is shown.
        boolean playing = isPlayingHere() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // An empty now-playing text, or a list that is not playing here, shows the no_track
        // string.
        String title = isPlayingHere() ? audioService.getNowPlayingText() : "";
        ((TextView) findViewById(R.id.track_title)).setText(title.length() > 0 ? title : getString(R.string.no_track));
        // The position is -1 when this list is not playing, then clamped to 0, so the time shows
        // zero.
        int position = isPlayingHere() ? audioService.getPosition() : -1;
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(Math.max(position, 0)));
        if (recyclerView.getAdapter() != null) {
            // A full redraw makes each row's activated state follow the current index.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void play(int index) {
        // Nothing happens while unbound or before a list arrives. Otherwise the service takes this
        // list first, so isPlayingHere becomes true.
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(TRACK_INDEX, index));
        }
    }

    private void send(String action) {
        if (audioService != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            // Play starts at the list's current index, or at 0 without a list. Pause and stop need
            // the service because it supplies their action names.
            play(playlist != null ? playlist.getCurrentIndex() : 0);
        } else if (audioService != null) {
            send(view.getId() == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
        }
    }

    @Override
    public void onTrackClick(int position) {
        play(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an icon in the toolbar.
        menu.findItem(R.id.share).setIcon(R.drawable.ic_share_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshItem = menu.findItem(R.id.refresh);
        // Reapplies the indicator, because the menu can be created after an expansion has started.
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * The refresh action turns into a progress indicator while the manager expands the list.
     */
    private void setRefreshing(boolean on) {
        refreshing = on;
        if (refreshItem != null) {
            // While refreshing, the action view becomes the progress layout; null restores the
            // normal refresh item.
            MenuItemCompat.setActionView(refreshItem, on ? LayoutInflater.from(this).inflate(R.layout.refresh_progress, null) : null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            // The current track is shared only when the service plays this list and has one;
            // otherwise the app's name is shared.
            share(isPlayingHere() && audioService.hasCurrentTrack() ? audioService.getCurrentItem() : null);
        } else if (id == R.id.stop) {
            send(AudioService.ACTION_STOP);
        } else if ((id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) && playlist != null) {
            // The mode is set on the screen's list object, which after adoption is the same object
            // the service holds.
            playlist.shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        } else if ((id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) && playlist != null) {
            playlist.repeatMode = id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS;
        } else if (id == R.id.goto_current_track) {
            // This item only ever shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            expandPlaylist();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shares "listening to" the item, or the app when there is none.
     */
    private void share(AudioItem item) {
        // A null item shares the default display name; an item with a url shares "title uri", and
        // otherwise just the title.
        String what = item == null ? DisplayNames.getName(this, DisplayNames.getDefaultId(this))
                : item.hasUrl() ? item.title + " " + item.uri : item.title;
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what)));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group 6 means track info and group 4 means share, and the item id carries the row
        // position; onContextItemSelected reads both back. Rows exist only with a list, so
        // playlist is set here.
        menu.setHeaderTitle(playlist.getItem(position).title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the row position added in onCreateTrackContextMenu.
        AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (track != null && item.getGroupId() == 6) {
            // The item is stored before showDialog(3), because onPrepareDialog for that dialog
            // starts the lookup with it.
            pendingItem = track;
            showDialog(3);
        } else if (track != null && item.getGroupId() == 4) {
            share(track);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in trackInfoView for onPrepareDialog; only the OK button clears
            // showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).create();
        }
        // Every lookup callback removes dialog 3, so each request gets a newly created progress
        // dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running lookup and drops the
                    // pending item.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    pendingItem = null;
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A null or empty title is shown as the track_has_no_title string.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                    : getString(R.string.track_has_no_title));
            // The order must match TRACK_INFO_SECTIONS. A null or empty text hides its heading,
            // line and text, e.g. an empty year hides entries 6, 7 and 8.
            String[] texts = {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
            for (int i = 0; i < texts.length; i++) {
                boolean shown = texts[i] != null && texts[i].length() > 0;
                for (int j = 0; j < 3; j++) {
                    trackInfoView.findViewById(TRACK_INFO_SECTIONS[i * 3 + j]).setVisibility(shown ? View.VISIBLE : View.GONE);
                }
                ((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i * 3 + 2])).setText(texts[i]);
            }
            // Applies the saved offset, which is 0 after every fresh fill.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == 3 && pendingItem != null) {
            lookUp(pendingItem);
        }
    }

    /**
     * Looks the item up in the background: a live stream's stats, or the tags of an asset or a
     * file. The callbacks replace the progress dialog with the info dialog.
     */
    private void lookUp(AudioItem item) {
        // Live streams get the stream stats, assets get tags read from their file descriptor, and
        // every other item is read by MetadataTask using its uri.
        if (item.kind.isLiveStream()) {
            // A match skips the fetch; the empty metadata gives an empty shoutcast section.
            if (item.uri.equals(lastBadHtml)) {
                showTrackInfo(item, StreamMetadata.empty());
            } else {
                ArtTask task = new ArtTask(new MetadataCallback(this, item));
                // The task is stored before execute so that cancelling dialog 3 can reach it.
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item), new TrackInfoFailure(this));
                // The asset path is prefixed with the list's folder when that is non-empty, e.g.
                // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                // When openFd fails, no task is stored and the fallback is posted, showing the
                // item's own title and description.
                handler.post(new TrackInfoFallback(this, item));
            }
        } else {
            // Any item that is neither a live stream nor an asset is looked up by its uri.
            MetadataTask task = new MetadataTask(new TrackInfoCallback(this, item), new TrackInfoFailure(this));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * This and the overrides below give the base activity this screen's title and type for
     * analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254918_activity_title);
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
        // The parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
