package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// The PlaylistManager service deals with all operations on playlists -- loading, saving,
// expanding and cancelling.  These operations run on the service's worker thread.

// The service communicates its progress and status using local broadcast messages.

public class Radio254917_PlaylistManager extends IntentService {
	
	// Get prefix for the actions and broadcast messages of this service
	public static String getActionPrefix()
	{
		// Every action and broadcast name in this class begins with this prefix; the EXTRA_ names
		// do not.
		return "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.";
	}
	
	// Intent actions handled by the PlaylistManager service:
	// Load: loads a playlist.
	// The file name of the playlist must be supplied as an intent parameter (below).
	private final static String ACTION_LOAD = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.LOAD";

	// Save: saves the currently loaded or expanded playlist.  The file name
	// of the playlist must be supplied as an intent parameter (below).
	private final static String ACTION_SAVE = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.SAVE";

	// Expand: expands the currently loaded playlist with the tracks named in
	// the resource arrays passed as intent parameters.  A playlist must have
	// been loaded before.
	private final static String ACTION_EXPAND = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.EXPAND";

	// Cancel: interrupts a running load or expand operation.
	private final static String ACTION_CANCEL = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.action.CANCEL";

	// Parameters passed to the PlaylistManager service
	public final static String EXTRA_FILENAME = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME";
	/**
	 * Resource IDs of parallel string arrays that list the tracks to add when expanding.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less accepts a playlist of any age.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when EXTRA_FILENAME is an empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Create an intent to launch the LoadPlaylist action
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// The load intent always carries a max age of 0, so onHandleIntent's one-day default
		// applies only to intents built elsewhere.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio254917_PlaylistManager.class);
		if (loadIntent != null) {
			loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			// A maximum age of zero accepts a playlist of any age.
			loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		}
		return loadIntent;
	}
	
	// The PlaylistManager service broadcasts several messages, as named below
	
	// The playlist-loaded message indicates that a playlist from disk has been
	// successfully loaded.
	public final static String BROADCAST_PLAYLIST_LOADED = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// The playlist-not-loaded message indicates that a playlist from disk
	// has not been successfully loaded.
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// The playlist-saved message indicates that the currently loaded playlist
	// has been successfully saved to disk.
	private final static String BROADCAST_PLAYLIST_SAVED = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// The playlist-expanded message indicates that the currently loaded playlist
	// has been successfully expanded in memory.
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// The error message is sent if an operation fails or is cancelled.
	private final static String BROADCAST_ERROR = "com.zenlevia.newmusicshaze.Radio254917.PlaylistManager.broadcast.ERROR";
	
	// Parameters reported by broadcast messages
	public final static String EXTRA_STATUS = "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.zenlevia.newmusicshaze.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Cancel requests set state on whichever loader or expander is current, so a new one must be
	 * stored here before it does any work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio254917_PlaylistManager()
	{
		super("Radio254917_PlaylistManager");
	}
	
	/**
	 * Static so the playlist outlives this service instance. An IntentService stops when its queue
	 * is empty, and a later intent may be handled by a new instance.
	 */
	private static Playlist lastPlaylist;  // used to facilitate transfer of playlist between intents
	private LocalBroadcastManager mBroadcastManager;
	
	/**
	 * The status is also persisted so that getStatus reports it from any context, even with no
	 * service running. commit() blocks until written, so a status read straight after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences playlistPrefs =
			this.getSharedPreferences("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager", Context.MODE_PRIVATE);  // mode must be private!  Otherwise other apps can read our preferences.
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the persisted status, not the field, so the last written value counts even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

    	// Retrieve the status of the PlaylistManager from shared preferences.
    	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reports UNKNOWN if no status has ever been written. valueOf throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs =
			context.getSharedPreferences("com.zenlevia.newmusicshaze.Radio254917.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			String status = playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retrievedStatus = PlaylistStatus.valueOf(status);
		}
		return retrievedStatus;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here so every handler can broadcast, since onCreate runs before any intent is
		// delivered.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A loader that is saving is left running so the file is finished. An expander is always
	    // cancelled.
	    if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    	}
	    }
	    if (expander != null) {
	    	if (expander.isRunning() || expander.isPending()) {
	    		expander.cancel();
	    	}
	    }
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to a playlist that's up to a day old.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a cancelled load reports an
					// error even if a playlist was read. A cancelled expander also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* playlist ID */);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if open failed without throwing.
						Intent broadcastIntent = new Intent();
						if (broadcastIntent != null) {
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /* playlist ID */);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist already stored by a load or expand broadcast. Without
				// one it fails with no playlist ID.
				Playlist lastPlaylist = getLastPlaylist();
				if (lastPlaylist != null) {
					String playlistId = lastPlaylist.id;  // save for fallback later, if necessary
					// A missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename;
					final boolean saveAfterExpanding;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel received before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, lastPlaylist.id);
						return;
					}
					else if (lastPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored before addTracks and build run, so a cancel
							// from onStartCommand can reach it.
							expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								String[]
										files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// The expanded playlist keeps the stored playlist's id, name and
								// metadata.
								builder.path = lastPlaylist.folder;
								builder.source = lastPlaylist.source;
								builder.shuffleMode = lastPlaylist.shuffleMode;
								builder.repeatMode = lastPlaylist.repeatMode;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// This also replaces lastPlaylist with the expanded playlist.
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING, then SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*filename*/, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, null /* playlist ID */);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// This saves whatever lastPlaylist holds. If it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist lastPlaylist = getLastPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	// Handle cancel requests here so they take effect while another
	// intent is still being handled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is acted on here, on the main thread, before it is queued, so it reaches work
		// in progress on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Loads the playlist from the filesystem, rejecting it if it is older than maxAgeMillis.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null with the status unchanged if open leaves the loader cancelled or failed.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus failureStatus = null;
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				long playlistAgeMillis = currentTimeMillis - loader.timestamp;
				// A timestamp in the future gives a negative age and is also STALE. For example,
				// with a max age of 86,400,000, a file written 90,000,000 ms ago is rejected.
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh loads, before the broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (failureStatus != null) {
			setStatus(failureStatus);
		}
		return playlist;
	}
	
	// Saves the playlist to the filesystem using a background thread.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// This runs on the caller's thread. error stays true unless the save succeeds, and a null
		// playlist is reported the same way as an empty filename.
		boolean error = true, filenameEmpty = false;
		if (playlist == null) {
			error = true;
			filenameEmpty = true;
		}
		else if (filename == null || "".equals(filename)){
			error = true;
			filenameEmpty = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a cancel during saving sets state on this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
			}
			catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /* playlist ID */);
		}
		else if (!filenameEmpty) {
			Intent intent = new Intent();
			if (intent != null) {				
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * lastPlaylist is set before sending so receivers that call getLastPlaylist see this playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			if (intent != null) {
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				setLastPlaylist(playlist);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				mBroadcastManager.sendBroadcast(intent);
			}
		}		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			if (intent != null) {
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				setLastPlaylist(playlist);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				mBroadcastManager.sendBroadcast(intent);
			}
		}		
	}
	
	/**
	 * EXTRA_STATUS reports the current status, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			mBroadcastManager.sendBroadcast(intent);
		}
	}
}
