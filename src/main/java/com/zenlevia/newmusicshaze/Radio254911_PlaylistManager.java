/*
 * Runs playlist work on the IntentService worker thread, where onHandleIntent dispatches load,
 * expand and save requests. Each request moves a status through setStatus, which writes both a
 * volatile field and a private preferences file; static helpers such as readStatus and isLoading
 * read that file from any context. A loaded or expanded playlist is cached in a static field, and
 * expand and save act on whatever it holds, so a load or setCurrentPlaylist must come first.
 * Cancel intents are caught on the main thread in onStartCommand, which flags the in-flight loader
 * or builder through the shared volatile fields.
 */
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
import java.util.concurrent.TimeUnit;

/** <p>Background loader, expander, and saver of playlists. Requests arrive as intents with the
 *  LOAD, EXPAND, SAVE and CANCEL actions; results are reported through local broadcasts.</p>
 *
 *  <p>The current status is kept in a member variable and persisted in shared preferences, so
 *  that other components can query it even after this service has been destroyed.</p>
 */
public class Radio254911_PlaylistManager extends IntentService {

	// List loading and saving attributes

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and checked by the LOAD and EXPAND branches;
	 * nothing shown clears it within one service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile; savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Obtained in onCreate; every result goes out through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receivers can build filters from this, because the broadcast actions use the same prefix as
	 * the request actions.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PACKAGE;
	}

	private static final String ACTIONS_PACKAGE = "com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions, without the Radio254911 segment, so they
	 * cannot be built from getActionPrefix().
	 */
	private static final String EXTRAS_PACKAGE = "com.zenlevia.newmusicshaze.PlaylistManager.";

	private static final String ACTION_LOAD = ACTIONS_PACKAGE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PACKAGE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONS_PACKAGE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONS_PACKAGE + "action.CANCEL";

	private static final String EXTRA_STATUS = EXTRAS_PACKAGE + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRAS_PACKAGE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PACKAGE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PACKAGE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PACKAGE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PACKAGE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PACKAGE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PACKAGE + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PACKAGE + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCASTS_PACKAGE = ACTIONS_PACKAGE;

	private static final String BROADCAST_ERROR = BROADCASTS_PACKAGE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PACKAGE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PACKAGE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PACKAGE + "broadcast.PLAYLIST_SAVED";

	/* In-memory cache of the current playlist, shared between invocations of onHandleIntent(). It is lost
	 * with the process; saving the playlist is what stores it persistently. */

	static private Playlist currentPlaylist;

	/**
	 * Holds the playlist from the last successful load or expand, or from setCurrentPlaylist; it
	 * is null until then and after the process dies.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Radio254911_PlaylistManager() {
		super("Radio254911_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance exists; EXPANDING
	 * counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * EXPANDING counts as saving too, because an expand can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check entirely.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio254911_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * commit() writes synchronously on the worker thread, so the new value is already stored when
	 * readStatus is called elsewhere after this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Modify persistent state
		SharedPreferences state = getSharedPreferences("com.zenlevia.newmusicshaze.Radio254911.PlaylistManager", MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor edit = state.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored string is an enum name written by
	 * setStatus, and valueOf throws on any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences state = contextWrapper.getSharedPreferences("com.zenlevia.newmusicshaze.Radio254911.PlaylistManager", MODE_PRIVATE);
		if (state != null && state.contains("STATUS")) stat = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

	/**
	 * The broadcast carries the status current at send time, so callers set the specific error
	 * status first; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast; an IOException ends on that same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// [Re-]save the playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field while status is SAVING, so onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				// Keeps the catch clause below legal whatever loader.write declares
				if (false) throw (IOException) null;
				loader.save(this, filename);
				// Set save status for use by both thread synchronization and broadcast
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// Fall through to setStatus(ERROR_SAVING), below
				e.printStackTrace();
			}
		}
		// Error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null in four cases: a cancelled or failed read (status stays LOADING), a stale file
	 * (STALE), a missing file (NOT_FOUND) or another IOException (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long invocationTime = System.currentTimeMillis();
				// Read the file
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Loading was cancelled or aborted; leave the status untouched
					return null;
				}
				if (maxAgeMillisecs > 0) {
					// Example: with a one-day limit of 86,400,000 ms, a file timestamped
					// 90,000,000 ms before invocation is STALE; a negative age, from a timestamp
					// in the future, is STALE too.
					long playlistAgeInMillisecs = invocationTime - loader.timestamp;
					if (playlistAgeInMillisecs < 0 || playlistAgeInMillisecs > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// Return the playlist after setStatus(FRESH)
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before the caller caches the playlist and broadcasts
				// it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Stop loading, but never interrupt a save
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader's state is set directly; the LOAD branch then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs one intent at a time in arrival order, so a LOAD queued before an EXPAND fills
		// currentPlaylist first.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Check whether the loader has been cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the read was aborted.
				if (p == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				// Cache the playlist and broadcast that it was loaded
				if (p != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Cached before sending, so receivers that call getCurrentPlaylist already get
					// this playlist.
					currentPlaylist = p;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the cached playlist; without one the result is
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// These ids default to 0, and Resources.getStringArray throws NotFoundException
				// for an id that does not exist, so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; with a null filename saving stays on
				// and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// See if cancelled
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							// Folder, source, shuffle and repeat settings are copied from the
							// cached playlist, so only the tracks come from resources.
							builder.path = playlistToExpand.folder;
							builder.source = playlistToExpand.source;
							builder.shuffleMode = playlistToExpand.shuffleMode;
							builder.repeatMode = playlistToExpand.repeatMode;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives while build() runs is caught here after the fact, and the
				// built playlist is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Broadcast success or error
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and before the
					// broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// A successful expand and save sends both EXPANDED and SAVED broadcasts and
					// ends in status SAVED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status is set here and again inside savePlaylist; the save uses whatever
				// playlist is cached at this moment.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save the playlist
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it reaches the loader or builder
		// the worker is using; the intent still goes to super and later lands in onHandleIntent as
		// a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// When the service is destroyed, onDestroy again cancels any loader or builder still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
