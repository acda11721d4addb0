/*
 * Runs playlist loading, expanding and saving as queued background work. Each outcome is reported
 * as a local broadcast, and a status is recorded in shared preferences, where other components
 * read it through the static helpers. Load reads a named file, rejects it as stale past a maximum
 * age, and on success stores it as the shared current playlist. Expand builds a new playlist from
 * the current one plus tracks from four string-array resources and can then save it, while save
 * writes the current playlist to a file. Work intents are handled one at a time on the
 * IntentService worker thread, but a cancel intent is acted on at once in onStartCommand by
 * setting flags that the worker checks.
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

public class Radio254913_PlaylistManager extends IntentService
{
	// Actions that this service will perform when called via Intent
	private static final String ACTION_PREFIX = "com.zenlevia.newmusicshaze.Radio254913.PlaylistManager.";
	/**
	 * CANCEL is acted on in onStartCommand; once it reaches the worker it does nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Actions that this service will broadcast as LocalBroadcasts
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Extras that the service may parse out from an Intent
	private static final String EXTRA_PREFIX = "com.zenlevia.newmusicshaze.PlaylistManager.";
	/**
	 * The four _RES_ID extras carry string-array resource ids used by expand.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Name of the shared preferences file that holds the last status
	private static final String PREFS_NAME = "com.zenlevia.newmusicshaze.Radio254913.PlaylistManager";

	// Fields
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Holds the last value given to setStatus, which is what broadcastError and the not-loaded
	 * broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, which must run before any broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcaster;
	
	// Object constructor
	public Radio254913_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio254913_PlaylistManager");
	}
	
	// Static methods
	static Intent createLoadIntent(Context context, final String filename)
	{
		// An explicit component intent, so only this service receives it; a max age of 0 turns off
		// the staleness check in loadPlaylist, unlike the one-day default used when the extra is
		// absent.
		Intent theIntent = new Intent(ACTION_LOAD, null, context, Radio254913_PlaylistManager.class);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}
	/**
	 * Reads preferences rather than the field, so callers outside a running service see what
	 * setStatus last committed; returns UNKNOWN when nothing was stored, and the stored text must
	 * be a PlaylistStatus constant name or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	// Other static methods
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	/**
	 * The static field outlives a service instance, so a later expand or save handled by a new
	 * instance still finds the playlist.
	 */
	static void setCurrentPlaylist(final Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	// Instance methods
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try
			{
				// Taken before loading, so the time spent loading does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long playlistAge = now - playlistLoader.timestamp;
					// With maxAge 86400000 (one day), a file stamped 90000000 ms before now gives
					// an age above maxAge, so it is STALE and null is returned; a timestamp later
					// than now gives a negative age and is stale too, and a maxAge of 0 or less
					// skips the test.
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the method returns, ahead of the loaded
						// broadcast sent by onHandleIntent.
						AudioService.onPlaylistLoaded(result);
						return result;
					}
				}
				// A cancelled or failed load that threw nothing leaves the status unchanged, still
				// LOADING from onHandleIntent.
				return result;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}
	/**
	 * A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
	 * broadcast that carries saveAs.
	 */
	private void savePlaylist(final Playlist toSave, final String saveAs)
	{
		boolean playlistIsNullOrEmpty = ((toSave == null) || (saveAs == null) || ("".equals(saveAs)));
		if (!playlistIsNullOrEmpty)
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, where onDestroy sees it; while status is SAVING,
			// onDestroy does not mark it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(toSave);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, saveAs);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, saveAs);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// came here if the playlist or filename is null or empty, or if there was an IOException
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAs, null);
	}
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name, so setStatus must be called first to give the reason; a null
	 * filename or id is left out of the extras.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent brod = new Intent();
		brod.setAction(ACTION_ERROR);
		brod.addCategory(Intent.CATEGORY_DEFAULT);
		brod.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			brod.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			brod.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(brod);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, so any component holding a Context can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Overrides of android.app.Service
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day and applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				boolean filenameIsNullOrEmpty = ((filename == null) || ("".equals(filename)));
				if (filenameIsNullOrEmpty)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel seen through the
					// flag, the loader or the expander wins even when a playlist came back.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
						if (result != null)
						{
							Intent brod = new Intent();
							brod.setAction(ACTION_PLAYLIST_LOADED);
							brod.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current one before receivers
							// are told its id.
							Radio254913_PlaylistManager.setCurrentPlaylist(result);
							brod.putExtra(EXTRA_FILENAME, filename);
							brod.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(brod);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null; the status extra gives the
						// reason, e.g. STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a load
						// that failed without an exception.
						Intent brod = new Intent();
						brod.setAction(ACTION_PLAYLIST_NOT_LOADED);
						brod.addCategory(Intent.CATEGORY_DEFAULT);
						brod.putExtra(EXTRA_STATUS, status.name());
						brod.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(brod);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand needs an earlier load or setCurrentPlaylist; with no current playlist it
				// ends in ERROR_EXPANDING with no id.
				Playlist parent = Radio254913_PlaylistManager.getCurrentPlaylist();
				if (parent != null)
				{
					final String parentPlaylistId = parent.id;
					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist output1 = null;
					// The flag is checked once before building; a cancel that arrives during the
					// build is seen through the expander's own state below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					}
					else if (parent != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist takes the parent's id and name, so it replaces the
							// parent under the same id.
							playlistExpander = new Playlist.PlaylistBuilder(parent.id, parent.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(typesArrayId);
								playlistExpander.path = parent.folder;
								playlistExpander.source = parent.source;
								playlistExpander.shuffleMode = parent.shuffleMode;
								playlistExpander.repeatMode = parent.repeatMode;
								output1 = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
					else if (output1 != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(output1);
						if (output1 != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the parent as the current one, so a
							// later SAVE writes the expanded version.
							Radio254913_PlaylistManager.setCurrentPlaylist(output1);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output1.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so receivers get EXPANDED before
							// SAVED or the save error.
							savePlaylist(output1, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and handles a null current playlist or filename
				// itself.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Radio254913_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still inside a load or expand; super still queues the cancel intent, and stopSelf ends
	 * the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
