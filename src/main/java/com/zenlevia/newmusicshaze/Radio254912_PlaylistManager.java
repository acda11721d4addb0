/*
 * Runs playlist load, expand, save and cancel requests for the app, one queued intent at a time on
 * the IntentService worker thread, and reports outcomes to in-process receivers through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static getStatus helpers
 * without binding to the service. A loaded or expanded playlist is kept in a static field shared
 * across the process. Expand reads that field, so a load must have succeeded first, and save
 * writes whatever it holds. Cancel is handled on the main thread in onStartCommand by flagging the
 * loader or builder the worker is currently using.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlevia.newmusicshaze.Playlist.PlaylistBuilder;
import com.zenlevia.newmusicshaze.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio254912_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save, replaced on each such request; volatile because cancel
	 * and onDestroy read it from the main thread while the worker uses it.
	 */
	private volatile PlaylistLoader loader;	
	/**
	 * Builder for the current expand, read from the main thread by cancel and onDestroy for the
	 * same reason.
	 */
	private volatile PlaylistBuilder expander;	
	/**
	 * Only ever set to true here; a load or expand that sees it reports a cancelled status instead
	 * of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set on this instance, mirroring the persisted value; its name is put into
	 * NOT_LOADED and error broadcasts.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance; written by the worker after a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return Radio254912_PlaylistManager.currentPlaylist;
	}	

	static void setCurrentPlaylist(Playlist playlist) {
		Radio254912_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 turns off the freshness
	 * check in loadPlaylist, so any successfully read file is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
			Radio254912_PlaylistManager.LOAD_PLAYLIST_ACTION, 
			null,
			context,
			Radio254912_PlaylistManager.class);
		intent.putExtra(Radio254912_PlaylistManager.FILENAME_EXTRA, fileName);
		intent.putExtra(Radio254912_PlaylistManager.MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Reads the status last committed by setStatus, returning UNKNOWN when none has been stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			Radio254912_PlaylistManager.STATE_KEY,
			Context.MODE_PRIVATE);		
		if (preferences != null) {
			if (preferences.contains(Radio254912_PlaylistManager.STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
					preferences.getString(
						Radio254912_PlaylistManager.STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == Radio254912_PlaylistManager.getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio254912_PlaylistManager.getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio254912_PlaylistManager.getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	public static String getActionPrefix() {
		return Radio254912_PlaylistManager.ACTION_PREFIX;
	}
	
	private static final String ACTION_PREFIX				=
		"com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.";
	private static final String EXTRA_PREFIX				=
		"com.zenlevia.newmusicshaze.PlaylistManager.";
	
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String CANCEL_PLAYLIST_ACTION			= ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND_PLAYLIST_ACTION			= ACTION_PREFIX + "action.EXPAND";
	private static final String LOAD_PLAYLIST_ACTION			= ACTION_PREFIX + "action.LOAD";	
	private static final String SAVE_PLAYLIST_ACTION			= ACTION_PREFIX + "action.SAVE";	
	
	/**
	 * Reply actions, sent only through LocalBroadcastManager with CATEGORY_DEFAULT added, so only
	 * receivers in this process see them.
	 */
	private static final String PLAYLIST_ERROR_BROADCAST		= ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_EXPANDED_BROADCAST		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	private static final String PLAYLIST_LOADED_BROADCAST		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String PLAYLIST_SAVED_BROADCAST		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String FILENAME_EXTRA				= EXTRA_PREFIX + "extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String MAX_AGE_EXTRA				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPAND_EXTRA		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA				= EXTRA_PREFIX + "extra.STATUS";
	private static final String TITLES_RES_ID_EXTRA			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	
	/**
	 * Name of the private SharedPreferences file that holds the status under STATUS_KEY.
	 */
	private static final String STATE_KEY					=
		"com.zenlevia.newmusicshaze.Radio254912.PlaylistManager";
	private static final String STATUS_KEY					= "STATUS";
	
	public Radio254912_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Radio254912_PlaylistManager");
	}

    @Override
    public void onCreate() {
		super.onCreate();
		// Every reply goes through this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so cancel takes effect
			// while the worker is still busy with an earlier request; the intent is still passed
			// to super and later reaches onHandleIntent, where it is ignored.
			if (CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// that is still pending or running.
				this.stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				Intent loadReply;
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra means 86,400,000 ms; createLoadIntent always passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L); // default is 24 hours
				if (fileName != null && !"".equals(fileName)) {
					playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation can come from three places: the service flag, the loader, or a
					// builder left over from an earlier expand.
					if (!this.cancelled && 
							((this.loader == null || !this.loader.isCancelled()) && 
									(this.expander == null || !this.expander.isCancelled()))) {  
						if (playlist != null) {
							// Notify local receivers that the playlist has been loaded.
							if (playlist != null) {
								loadReply = new Intent();
								loadReply.setAction(Radio254912_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
								loadReply.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers can read it through
								// getCurrentPlaylist.
								Radio254912_PlaylistManager.currentPlaylist = playlist;
								loadReply.putExtra(Radio254912_PlaylistManager.FILENAME_EXTRA, fileName);
								loadReply.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								this.broadcastManager.sendBroadcast(loadReply);
							}
						} else {
							// A null result without cancellation carries the status loadPlaylist
							// left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
							// loader failed without throwing.
							loadReply = new Intent();
							loadReply.setAction(Radio254912_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
							loadReply.addCategory(Intent.CATEGORY_DEFAULT);
							loadReply.putExtra(STATUS_EXTRA, this.status.name());
							loadReply.putExtra(FILENAME_EXTRA, fileName);
							this.broadcastManager.sendBroadcast(loadReply);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last successful load or expand, not on
				// anything carried in the intent.
				Playlist unexpandedPlaylist = Radio254912_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// Each missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// True when the flag extra is set and the name is not the empty string; a null
					// name still yields true here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(fileName) && 
							intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (this.expander != null) {
									// The four arrays come from the intent's resource ids, and the
									// builder copies source, shuffle, repeat and folder from the
									// unexpanded playlist.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.expander.source = unexpandedPlaylist.source;
									this.expander.shuffleMode = unexpandedPlaylist.shuffleMode;
									this.expander.repeatMode = unexpandedPlaylist.repeatMode;
									this.expander.path = unexpandedPlaylist.folder;
									playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The builder may have been cancelled from the main thread while addTracks or
					// build was running.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
		 					this.setStatus(PlaylistStatus.EXPANDED);
		 					// AudioService gets the expanded playlist before currentPlaylist is
		 					// replaced with it.
		 					AudioService.onPlaylistExpanded(playlist);
							// Notify local receivers that the playlist has been expanded.
		 					if (playlist != null) {
		 						Intent expandReply = new Intent();
		 						expandReply.setAction(Radio254912_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
		 						expandReply.addCategory(Intent.CATEGORY_DEFAULT);
		 						// Stored before broadcasting so receivers read the expanded
		 						// playlist.
		 						Radio254912_PlaylistManager.currentPlaylist = playlist;
		 						expandReply.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		 						this.broadcastManager.sendBroadcast(expandReply);
		 					}
							// (Optionally) Save the expanded playlist.
                            if (saveAfterExpanding) {
                            	// Uses the same filename extra, so the expanded playlist is
                            	// written where the intent asked.
                            	this.savePlaylist(playlist, fileName);
                            }
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
                        }
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or a null or empty name
				// produces ERROR_SAVING.
				this.savePlaylist(
					Radio254912_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
				// Do nothing, except return. We handled it in the onStartCommand() call.
			}	
		}
	}
	
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) { // don't abort during a save
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}		
		if (this.expander != null) {
			// The builder is cancelled whatever the status, unlike the loader above.
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Accepts a playlist only if it loads without cancel or failure and passes the age check.
	 * Example: with maxAge 86,400,000 and a loader timestamp 3,600,000 ms before start, elapsed is
	 * 3,600,000, so the result is FRESH. A timestamp later than start gives a negative elapsed, so
	 * the result is STALE. If the load is cancelled or fails without throwing, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					long elapsedTimeMillisecs = startMillis - this.loader.timestamp;
					if (maxAgeMillisecs <= 0 ||
							(elapsedTimeMillisecs >= 0 && elapsedTimeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores currentPlaylist and sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it broadcasts SAVED and returns early. A null playlist, a null or empty name, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means onDestroy's SAVING check protects this write from being
			// cancelled.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					// Notify local receivers that the playlist has been saved.
					this.setStatus(PlaylistStatus.SAVED);
					Intent saveReply = new Intent();
					saveReply.setAction(Radio254912_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
					saveReply.addCategory(Intent.CATEGORY_DEFAULT);
					saveReply.putExtra(FILENAME_EXTRA, fileName);
					this.broadcastManager.sendBroadcast(saveReply);
					return;
				} catch (IOException e) {
					e.printStackTrace();					
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field and the preferences together; commit writes synchronously, so getStatus
	 * called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
			Radio254912_PlaylistManager.STATE_KEY,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {				
				editor.putString(
					Radio254912_PlaylistManager.STATUS_KEY,
					status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Status comes from the field set just before each call; filename and playlist id are attached
	 * only when non-null.
	 */
	private void broadcastError(String fileName, String unexpandedPlaylistId) {
		Intent error = new Intent();
		error.setAction(Radio254912_PlaylistManager.PLAYLIST_ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(STATUS_EXTRA, this.status.name());
		if (fileName != null) {
			error.putExtra(FILENAME_EXTRA, fileName);
		}
		if (unexpandedPlaylistId != null) {
			error.putExtra(PLAYLIST_ID_EXTRA, unexpandedPlaylistId);
		}
		this.broadcastManager.sendBroadcast(error);
	}

}
