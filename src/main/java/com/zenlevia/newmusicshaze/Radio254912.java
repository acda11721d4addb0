/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService tracks per-track cache state. The playlist
 * is either built straight from resource arrays or loaded and expanded by
 * Radio254912_PlaylistManager, whose answers arrive as local broadcasts; PlaylistManagerReceiver
 * then swaps in the new list, syncs it into the audio service and redraws the list.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button updates,
 * but only while the service is playing this activity's playlist. Per-track context menus open a
 * track info dialog filled by async lookups, share text, or start a ringtone flow that keeps its
 * pending request in two fields across permission prompts. Binding and receiver registration
 * happen in onStart and are undone in onStop.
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
 * Acts as the click listener for the control buttons and as the adapter's callback for row taps
 * and row context menus, so every user action on the list reaches the handlers below.
 */
public class Radio254912
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean enabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * -1 means no value has been chosen yet; onCreate replaces it with DisplayNames.getDefaultId,
	 * and the share fallbacks pass it to DisplayNames.getName to build the "listening to" text
	 * when a track yields no text.
	 */
	int accentColor = -1;
	private AudioCacheListener infoTaskRef;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private int textColor = -536870913;
	private int toolbarTextColor = -536870913;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBinding is set as soon as bindService is issued, and serviceBound once the connection
	 * callback runs. onStart checks both so it does not bind twice while a bind is in flight, and
	 * onStop unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TrackCacheTask metadataTask;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner is wanted but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then calls updateRefreshAction. It is saved under
	 * "StartProgressWhenActionReady" so a spinner survives recreation.
	 */
	private boolean progressActive;
	private boolean blinkVisible = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra on a fresh start only.
	 * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
	 * service consumes it and sets it back to -1; the pending flag plays track 0 instead.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	private boolean retainedConfig;
	private boolean playlistExpandable;
	/**
	 * The trackInfo fields hold the dialog's contents apart from the dialog itself, so
	 * onPrepareDialog can fill the view and onSaveInstanceState can carry them through a
	 * configuration change.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the lookup, cleared when the info is shown or the lookup is
	 * cancelled, and saved as "GettingTrackInfo" so a recreated activity reopens the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Compared with a live item's url by differsFromLastHtml; a match makes the info dialog skip
	 * the stream lookup and show empty stream metadata. It is saved under the key "LastBad7Html",
	 * which onCreate reads back under the same spelling.
	 */
	volatile String lastBadHtml;
	private PlayerType playerMode = PlayerType.STREAM;
	private int displayRotation = -1;
	
	/**
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with the audio service's playback state, returning whether anything changed so the list
	 * redraws once. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class TrackCacheTask
			extends AsyncTask
	{
		Radio254912 activity;
		
		@Override
		protected final void onCancelled()
		{
			
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			// doInBackground always returns a Boolean, so the unboxing here cannot meet null; the
			// isCancelled test keeps a cancelled pass from redrawing the list.
			Boolean changed = (Boolean) result;
			
			if ( !isCancelled() && changed )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter;
					
					adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final Object doInBackground( Object[] params )
		{
			// Work happens only when both a playlist and the cache service are present; with a
			// service bound the pass also fixes play-state flags, without one it only checks
			// files.
			boolean changed = false;
			
			if ( ( activity.playlist != null ) && ( activity.audioCacheService != null ) )
			{
				boolean cache_enabled;
				boolean queue_downloads;
				int size;
				boolean playing;
				AudioItem current_item;
				
				cache_enabled = CacheSettings.isCachingEnabled();
				queue_downloads = CacheSettings.isAutoDownloadEnabled();
				
				if ( activity.audioService != null )
				{
					int i;
					
					// When the service holds a different playlist, current_item becomes
					// AudioItem.empty() and playing is false, so the playing && current_track
					// branch below cannot run for any row of this list.
					playing = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					
					current_item = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					size = activity.playlist.size();
					// The loop checks isCancelled on every step so onStop's cancel ends it early;
					// null rows are skipped rather than stopping the pass.
					for ( i = 0; ( i < size ) && ( !isCancelled() ); i++ )
					{
						String url;
						AudioItem item;
						boolean current_track;
						
						item = activity.playlist.getItem( i );
						if ( item == null )
							continue;
						
						url = item.uri;
						current_track = item.isSameAs( current_item );
						
						if ( activity.audioCacheService.hasItem( url ) )
						{
							CacheItem cache_item;
							
							cache_item = activity.audioCacheService.getItem( url );
							
							if ( cache_item.cached )
							{
								// keep the flag only while the cached file is still there
								
								boolean file_exists;
								
								// The file counts as present only if caching is on, a non-empty
								// file name is recorded and that path exists. For example, with
								// caching turned off the flag is cleared even when the file is
								// still on disk.
								file_exists = cache_enabled && ( activity.audioCacheService != null ) && ( cache_item.fileName != null ) && ( cache_item.fileName.length() > 0 ) && ( new File( activity.audioCacheService.getItemPath( cache_item.fileName ) ).exists() );
								
								if ( !file_exists )
								{
									activity.audioCacheService.setItemFlag( url, false );
									
									changed = true;
								}
							}
							else if ( cache_item.state == CacheItem.CacheState.DOWNLOADED )
							{
								// if the cached file exists, set the flag,
								// otherwise clear the status.
								
								boolean file_exists;
								
								file_exists = cache_enabled && ( activity.audioCacheService != null ) && ( cache_item.fileName != null ) && ( cache_item.fileName.length() > 0 ) && ( new File( activity.audioCacheService.getItemPath( cache_item.fileName ) ).exists() );
								
								if ( file_exists )
								{
									activity.audioCacheService.setItemFlag( url, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
								}
								
								changed = true;
							}
							
							// The state is read from the cache_item fetched at the top of this
							// iteration, after the flag fixes above have been issued.
							CacheItem.CacheState state = cache_item.state;
							
							// A queued row is downloaded only when auto download is enabled and
							// the item is cacheable and not a live stream; queued live streams
							// stay queued.
							if ( queue_downloads && ( state == CacheItem.CacheState.QUEUED ) )
							{
								if ( item.isCacheable() && !item.kind.isLiveStream() )
								{
									activity.audioCacheService.downloadItem( item.uri );
								}
							}
							else if ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) )
							{
								if ( !playing || !current_track )
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}
						
						// For the service's current track the status follows the player: STREAMING
						// or PLAYING while playing, PAUSED while paused, and left untouched in any
						// other state.
						if ( playing && current_track )
						{
							CacheItem.CacheState new_state;
							
							if ( activity.audioService.isPlaying() )
							{
								new_state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setItemStatus( url, new_state );
								changed = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the cached-file checks run; queued downloads
					// and play-state statuses are left alone.
					int i;
					
					size = activity.playlist.size();
					for ( i = 0; ( i < size ) && ( !isCancelled() ); i++ )
					{
						String url;
						AudioItem item;
						
						item = activity.playlist.getItem( i );
						if ( item == null )
							continue;
						
						url = item.uri;
						
						if ( activity.audioCacheService.hasItem( url ) )
						{
							CacheItem cache_item;
							
							cache_item = activity.audioCacheService.getItem( url );
							
							if ( cache_item.cached )
							{
								boolean file_exists;
								
								file_exists = cache_enabled
										&& ( activity.audioCacheService != null )
										&& ( cache_item.fileName != null )
										&& ( cache_item.fileName.length() > 0 )
										&& ( new File( activity.audioCacheService.getItemPath( cache_item.fileName ) ).exists() );
								
								if ( file_exists )
								{
									continue;
								}
								
								activity.audioCacheService.setItemFlag( url, false );
								
								changed = true;
							}
							else if ( cache_item.state == CacheItem.CacheState.DOWNLOADED )
							{
								// if the cached file exists, set the flag,
								// otherwise clear the status.
								
								boolean file_exists;
								
								file_exists = cache_enabled && ( activity.audioCacheService != null ) && ( cache_item.fileName != null ) && ( cache_item.fileName.length() > 0 ) && ( new File( activity.audioCacheService.getItemPath( cache_item.fileName ) ).exists() );
								
								if ( file_exists )
								{
									activity.audioCacheService.setItemFlag( url, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
								}
								
								changed = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService afws = activity.audioCacheService;
			}
			
			// Returned boxed so onPostExecute can cast it; changed stays false when no playlist or
			// cache service was available.
			return new Boolean( changed );
		}
		
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private String statusText;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time text between visible and invisible. It is started when playback is
	 * paused on this list and stopped, with the text forced visible, on Stopped, Preparing and
	 * Playing.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				
				blinkVisible = !blinkVisible;
			}
		}
	} );
	
	/**
	 * Polls the service position once a second while it is playing, rescheduling itself on the
	 * seek bar when there is one and on the time text otherwise. A position of -1 shows "0:00";
	 * once playback stops the chain ends because nothing reposts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position;
					
					position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}
					
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					int position;
					
					position = audioService.getPosition();
					if ( position != -1 )
					{
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						setTimeText( "0:00" );
					}
					
					if ( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	
	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String eventName()
	{
		return ( "Radio".toLowerCase() + "_event" );
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return ( false );
	}
	
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return ( false );
	}
	
	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return ( sharedHelper.isReachable( this, "material" ) );
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return ( getResources().getStringArray( R.array.activity_000_classes ) );
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return ( true );
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ( "Radio" );
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return ( getString( R.string.Radio254912_activity_title ) );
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
	 * Resolves the shuffle mode in priority order: the "PLAYLIST_MODE" preference written by
	 * setShuffleMode, then this activity's playlist, then the service's, then SEQUENTIAL. A saved
	 * string must be an exact ShuffleMode constant name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = ( preferences != null ) ? preferences.getString( "PLAYLIST_MODE", null ) : null;
		
		if ( savedMode != null )
		{
			shuffleMode = Playlist.ShuffleMode.valueOf( savedMode );
		}
		
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return ( shuffleMode );
	}
	
	/**
	 * On connect the activity stores the service, refreshes the now-playing display, restarts the
	 * blink if playback is paused on this list, reconciles playlists and finally runs any pending
	 * auto-play. The order matters: playTrack needs the service and the reconciled playlist
	 * already in place.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder serve )
		{
			ServiceBinder binder = (ServiceBinder) serve;
			
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			updateNowPlaying();
			
			if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
			{
				AudioService.PlaybackState state;
				
				state = audioService.getState();
				
				if ( state == AudioService.PlaybackState.Paused )
				{
					if ( blinker != null )
					{
						blinker.start();
					}
				}
			}
			
			if ( ( playlist != null ) && ( audioService != null ) )
			{
				Playlist playlist2;
				
				playlist2 = audioService.getPlaylist();
				
				// An empty service receives this playlist. If the service already holds an
				// equivalent list, the activity adopts the service's instance and points the
				// adapter at it, so both share one object and current-index changes show up in
				// both. A service playing some other list is left alone.
				if ( ( playlist2 == null ) || ( playlist2.size() == 0 ) )
				{
					// the audio service has nothing to play, give it this playlist
					
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else if ( playlist.isSameAs( playlist2 ) )
				{
					// same playlist as the service's, use the service's copy
					
					playlist = playlist2;
					
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					
					PlaylistAdapter adapter;
					
					adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( playlist2 );
					}
				}
				
				// The explicit index wins over the pending flag. Unlike refreshPlaylistView, this
				// path starts the track without checking whether the service is stopped or paused.
				if ( autoPlayIndex >= 0 )
				{
					playTrack( autoPlayIndex );
					
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}
		
		// Only the bound flag is cleared; the audioService reference is kept until onDestroy sets
		// it to null.
		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The shared "audio_cache.dat" is made the active cache before this activity's own cache
		// file is loaded into the service.
		@Override
		public final void onServiceConnected( ComponentName className, IBinder serve )
		{
			ServiceBinder binder = (ServiceBinder) serve;
			
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveCache( "audio_cache.dat" );
			audioCacheService.loadCache( "Radio254912_cache.dat" );
		}
		
		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			infoTaskRef = null;
		}
	};
	
	/**
	 * Asks the playlist manager service to rebuild the list from the resource arrays. An
	 * empty-path playlist with the same shuffle, repeat and id settings used in onCreate is stored
	 * as the manager's current playlist first, and the spinner is shown until a PLAYLIST_EXPANDED
	 * or ERROR broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistBuilder builder;
		
		intent = new Intent( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254912_PlaylistManager.class );
		
		builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Radio254912/radio_playlist_938684_650169_254912";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio254912_PlaylistManager.setCurrentPlaylist( builder.build() );
		
		// The manager receives resource ids rather than the arrays themselves, plus the file name
		// that loadPlaylist and savePlaylist also use, so an expanded list can be reloaded later.
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254912_track_files );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254912_track_titles );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254912_track_descriptions );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254912_track_types );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254912_playlist.json" );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		
		startService( intent );
		
		updateRefreshAction();
	}
	
	/**
	 * Puts a progress view into the refresh item. When the menu has not been built yet,
	 * progressActive is set so onCreateOptionsMenu repeats this call once the item exists; after a
	 * successful swap the flag goes back to false.
	 */
	private void updateRefreshAction()
	{
		boolean pending;
		
		// if the refresh item isn't there yet, start the progress once it is
		
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
			pending = false;
		}
		else
		{
			pending = true;
		}
		
		progressActive = pending;
	}
	
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
		}
		
		progressActive = false;
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState under "listIndex", defaulting to 0. Auto-play runs only once
	 * both the playlist and the service are present.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}
		
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio254912 ) );
		}
		else
		{
			PlaylistAdapter adapter;
			
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		
		SharedPreferences settings;
		
		settings = getPreferences( MODE_PRIVATE );
		if ( settings != null )
		{
			int index;
			
			index = settings.getInt( "listIndex", 0 );
			
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( index );
			}
		}
		
		if ( ( playlist == null ) || ( audioService == null ) )
		{
			return;
		}
		
		if ( autoPlayIndex >= 0 )
		{
			boolean same;
			
			same = playlist.isSameAs( audioService.getPlaylist() );
			
			// Auto-play starts when the service is stopped, or when it is paused on a different
			// list. If it is paused on this same list, the paused track is left as it is.
			if ( audioService.isStopped() || ( audioService.isPaused() && !same ) )
			{
				playTrack( autoPlayIndex );
			}
			
			autoPlayIndex = -1;
		}
		else if ( autoPlayPending )
		{
			boolean same;
			
			same = playlist.isSameAs( audioService.getPlaylist() );
			
			if ( audioService.isStopped() || ( audioService.isPaused() && !same ) )
			{
				playTrack( 0 );
			}
		}
		else
		{
			return;
		}
		
		autoPlayPending = false;
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
	 * phone radio unless the type is not a ringtone; each failure shows its own toast. For
	 * example, a device reporting PHONE_TYPE_NONE gets the wifi toast for a ringtone, but a
	 * notification sound still proceeds to SetRingtoneService.
	 */
	private void setRingtoneFromItem( int position, int type )
	{
		String ext_state;
		
		ext_state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( ext_state ) )
		{
			if ( playlist != null )
			{
				AudioItem item;
				
				if ( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}
				else
				{
					item = null;
				}
				
				if ( item != null )
				{
					if ( !item.kind.isLiveStream() )
					{
						// isPhoneActive matters only for the ringtone type; notification and alarm
						// sounds go ahead on any device.
						if ( isPhoneActive() || ( type != RINGTONE_TYPE_RINGTONE ) )
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							
							intent.putExtra( "com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", type );
							
							startService( intent );
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, ringtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Maps the three ringtone type constants to their display strings; any other value throws
	 * IllegalArgumentException. Placing default first does not change which case a matching value
	 * takes.
	 */
	private String ringtoneTypeName( int type )
	{
		int message_id;
		
		switch ( type )
		{
			default:
			{
				throw ( new IllegalArgumentException( "Invalid type: " + type ) );
			}
			
			case RINGTONE_TYPE_RINGTONE:
			{
				message_id = R.string.ringtone;
				break;
			}
			
			case RINGTONE_TYPE_ALARM:
			{
				message_id = R.string.alarm_sound;
				break;
			}
			
			case RINGTONE_TYPE_NOTIFICATION:
			{
				message_id = R.string.notification_sound;
				break;
			}
		}
		
		return ( getString( message_id ) );
	}
	
	/**
	 * Saves the request code and the track index in the pending fields, then asks the user to open
	 * the system write-settings screen. Only the OK button leaves them set; the answer returns
	 * through onActivityResult, which resumes with setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission( int request_code, int position )
	{
		pendingPermissionRequest = request_code;
		pendingPermissionType = position;
		
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
					
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The settings screen is opened for this app's own package, and the result
						// comes back with REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.zenlevia.newmusicshaze" ) );
						startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION );
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		} );
	}
	
	/**
	 * When write access was granted and a request is still pending, the stored code and track
	 * index restart the storage-permission step; when it was refused, both pending fields are
	 * cleared so nothing resumes later.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		if ( requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION )
		{
			if ( canWriteSettings() )
			{
				if ( ( pendingPermissionRequest != -1 ) && ( pendingPermissionType != -1 ) )
				{
					setRingtoneWithPermission( pendingPermissionRequest, pendingPermissionType );
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		
		super.onActivityResult( requestCode, resultCode, intent );
	}
	
	/**
	 * Maps the three storage request codes to ringtone types and uses pendingPermissionType as the
	 * track index. An empty grantResults array, which an interrupted request produces, counts as
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case REQUEST_CODE_SET_RINGTONE_PERMISSION:
			{
				if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
				{
					setRingtoneFromItem( pendingPermissionType, RINGTONE_TYPE_RINGTONE );
				}
				
				break;
			}
			
			case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
			{
				if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
				{
					setRingtoneFromItem( pendingPermissionType, RINGTONE_TYPE_NOTIFICATION );
				}
				
				break;
			}
			
			case REQUEST_CODE_SET_ALARM_PERMISSION:
			{
				if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
				{
					setRingtoneFromItem( pendingPermissionType, RINGTONE_TYPE_ALARM );
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}
		
		// Cleared after every result, including codes handed to the superclass, so a later prompt
		// cannot resume with a stale track index.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}
	
	/**
	 * Before Android M no runtime write-settings grant exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return ( Settings.System.canWrite( this ) );
		}
		else
		{
			return ( true );
		}
	}
	
	private boolean isPhoneActive()
	{
		// without a telephony manager, or with a phone radio, assume
		// a ringtone can be set.
		
		TelephonyManager tm;
		
		tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		
		return ( ( tm == null ) || ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	
	/**
	 * statusText keeps the text even when the view cannot be found, so it can be saved, restored
	 * and compared against the no-track text. The view lookup is cached and redone after onStop or
	 * playTrack clears it.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;
		
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}
	
	private void setTimeText( String time )
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( time );
		}
	}
	
	/**
	 * Acts only while the service plays this playlist: shows the current time or "0:00", starts
	 * the once-a-second updater while playing, and sets the buttons from isPlaying. With no
	 * current track the time is reset to "0:00".
	 */
	private void updateNowPlaying()
	{
		if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				String str;
				int position;
				
				// The title is read from the service only when no title view is cached, which is
				// the case after playTrack or onStop cleared it; later title changes arrive by
				// broadcast instead.
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}
				
				position = audioService.getPosition();
				
				if ( position != -1 )
				{
					str = TimeFormatter.format( position );
				}
				else
				{
					str = "0:00";
				}
				
				setTimeText( str );
				
				if ( audioService.isPlaying() && ( timeCurrentView != null ) )
				{
					timeCurrentView.postDelayed( progressUpdater, 1000 );
				}
			}
			else
			{
				setTimeText( "0:00" );
			}
			
			updateControlButtons( audioService.isPlaying() );
		}
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		return ( ( audioService != null ) && ( playlist != null ) && playlist.isSameAs( audioService.getPlaylist() ) );
	}
	
	/**
	 * The argument acts as "is playing": the pause button shows only when it is true and the
	 * service holds this playlist, and the play button shows otherwise. For example, while the
	 * service plays another activity's list, passing true still shows play here.
	 */
	private void updateControlButtons( boolean loading )
	{
		boolean loading_this = false;
		
		if ( loading && isPlayingCurrentPlaylist() )
		{
			loading_this = true;
		}
		
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		
		if ( playButton != null )
		{
			if ( loading_this )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		
		if ( pauseButton != null )
		{
			if ( loading_this )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
	
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			// Every playback broadcast is ignored unless the service's playlist is equivalent to
			// this one, so another screen's playback never changes these controls.
			if ( !isPlayingCurrentPlaylist() )
			{
				return;
			}
			
			if ( "com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals( action ) )
			{
				String value;
				AudioService.PlaybackState state;
				
				value = intent.getStringExtra( "com.zenlevia.newmusicshaze.extra.STATE" );
				intent.getIntExtra( "com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0 );
				
				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// anything else.
				state = AudioService.PlaybackState.valueOf( value );
				
				switch ( state )
				{
					default:
					{
						break;
					}
					
					// When stopped, the seek bar and time are reset, the time stops blinking, and
					// any leftover title is cleared unless it is already the "no track" text.
					case Stopped:
					{
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						
						setTimeText( "0:00" );
						updateControlButtons( false );
						
						if ( blinker != null )
						{
							if ( timeCurrentView != null )
							{
								// The time blinks only while paused, so it stops here and shows.
								blinker.stop();
								timeCurrentView.setVisibility( View.VISIBLE );
							}
						}
						
						if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						
						break;
					}
					
					case Preparing:
					{
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						
						updateControlButtons( true );
						
						if ( blinker != null )
						{
							if ( timeCurrentView != null )
							{
								blinker.stop();
								timeCurrentView.setVisibility( View.VISIBLE );
							}
						}
						
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						
						setTimeText( "0:00" );
						
						break;
					}
					
					case Playing:
					{
						updateNowPlaying();
						updateControlButtons( true );
						
						if ( blinker != null )
						{
							if ( timeCurrentView != null )
							{
								blinker.stop();
								timeCurrentView.setVisibility( View.VISIBLE );
							}
						}
						
						break;
					}
					
					case Paused:
					{
						updateControlButtons( false );
						
						if ( blinker != null )
						{
							blinker.start();
						}
						
						break;
					}
				}
				
				// Rows redraw after every state change so their per-track status follows playback;
				// this relies on recyclerView having been set in onCreate.
				RecyclerView.Adapter recycler_adapter;
				
				recycler_adapter = recyclerView.getAdapter();
				if ( recycler_adapter != null )
				{
					recycler_adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The SEEK_POSITION extra defaults to 0, so a broadcast without it shows "0:00".
				int position;
				
				if ( seekBar != null )
				{
					position = intent.getIntExtra( "com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0 );
					
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					position = intent.getIntExtra( "com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0 );
					
					setTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Empty or missing text becomes the no-track string. While the service is stopped
				// and an older status is showing, non-empty text is replaced by "", which blanks
				// the title instead of showing text from the last playback.
				String text;
				
				text = intent.getStringExtra( "com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT" );
				
				if ( ( text == null ) || ( text.length() == 0 ) )
				{
					text = getString( R.string.no_track );
				}
				else
				{
					if ( audioService != null )
					{
						AudioService.PlaybackState state;
						
						state = audioService.getState();
						if ( state == AudioService.PlaybackState.Stopped )
						{
							if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
							{
								// a status text from the last playback is showing, clear it.
								
								text = "";
							}
						}
					}
				}
				
				setTrackTitle( text );
			}
			else if ( "com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.zenlevia.newmusicshaze.broadcast.ERROR".equals( action ) )
			{
				// A null message leaves the current title unchanged.
				String msg;
				
				msg = intent.getStringExtra( "com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE" );
				if ( msg != null )
				{
					setTrackTitle( msg );
				}
			}
		}
	}
	
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( !"com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	
	/**
	 * Hands playlist2 to the service while keeping its place. If the service already holds a list
	 * that neither matches this activity's playlist nor is equivalent to playlist2, nothing is
	 * changed. Otherwise the service's current track is located in playlist2 and made current
	 * there, and the service's playback state is copied over.
	 */
	private void syncServicePlaylist( Playlist playlist2 )
	{
		if ( ( audioService != null ) && ( playlist2 != null ) )
		{
			Playlist playlist3;
			
			// With no playlist in the service, the index search and state copy are skipped and
			// playlist2 is simply set.
			playlist3 = audioService.getPlaylist();
			if ( playlist3 != null )
			{
				Playlist.prepare();
				
				if ( !playlist3.matches( (Object) playlist ) )
				{
					if ( !playlist3.isSameAs( playlist2 ) )
					{
						return;
					}
					
					// find the service's current track in the new playlist
					
					int index;
					
					// The service's own index is trusted only when its item equals the service's
					// current item; otherwise the new list is searched by item, then by uri. For
					// example, if the playing track moved from row 2 to row 5 after expansion, row
					// 2 mismatches and indexOf returns 5.
					index = playlist3.getCurrentIndex();
					if ( ( index == -1 ) || !AudioItem.areSame( playlist3.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem current_item = audioService.getCurrentItem();
						
						if ( current_item != null )
						{
							index = playlist2.indexOf( current_item );
							if ( index == -1 )
							{
								index = playlist2.indexOfUri( current_item.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one past the new list's end, leaves playlist2's current
					// index as it was.
					if ( playlist2.isValidIndex( index ) )
					{
						playlist2.setCurrentIndex( index );
					}
				}
				
				playlist2.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist( playlist2 );
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Receives the playlist manager's replies; LOADED and EXPANDED replace this activity's
	 * playlist with the manager's current one, NOT_LOADED falls back to expanding, and only the
	 * expanding error changes the screen.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String str;
			String action;
			
			action = intent.getAction();
			
			if ( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				boolean same;
				Playlist.RepeatMode repeat_mode;
				Playlist.ShuffleMode shuffle_mode;
				
				// same is computed before the playlist field is replaced: true when the service
				// has no playlist or holds one equivalent to the old list. It is always false
				// without a bound service.
				same = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );
				
				repeat_mode = Playlist.RepeatMode.OFF;
				shuffle_mode = getPlaylistMode();
				
				Playlist playlist2 = Radio254912_PlaylistManager.getCurrentPlaylist();
				if ( playlist2 != null )
				{
					playlist = playlist2;
					
					// A loaded list always gets repeat OFF and the shuffle mode from
					// getPlaylistMode, regardless of what the loaded data carried.
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					
					// The service is synced before the view is refreshed, so any auto-play in
					// refreshPlaylistView sees the service already holding this list.
					syncServicePlaylist( playlist );
					
					refreshPlaylistView();
					
					// The loaded list is written back through the manager, which also makes it the
					// manager's current playlist again.
					savePlaylist();
					
					if ( same )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					
					updateNowPlaying();
					
					if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
					{
						AudioService.PlaybackState state;
						
						state = audioService.getState();
						
						if ( state == AudioService.PlaybackState.Paused )
						{
							if ( blinker != null )
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// no saved playlist could be loaded, expand it again.
				
				expandPlaylist();
			}
			else if ( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same steps as the loaded case, except that the list is not saved here and the
				// now-playing display is not refreshed; the spinner is hidden whether or not a
				// playlist came back.
				boolean same;
				Playlist.RepeatMode repeat_mode;
				Playlist.ShuffleMode shuffle_mode;
				
				same = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );
				
				repeat_mode = Playlist.RepeatMode.OFF;
				shuffle_mode = getPlaylistMode();
				
				Playlist playlist2 = Radio254912_PlaylistManager.getCurrentPlaylist();
				if ( playlist2 != null )
				{
					playlist = playlist2;
					
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					
					syncServicePlaylist( playlist );
					
					refreshPlaylistView();
					
					if ( same )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				
				hideRefreshAction();
			}
			else if ( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
				// changes anything, by removing the spinner.
				str = intent.getStringExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS" );
				
				if ( str != null )
				{
					PlaylistStatus status;
					
					status = PlaylistStatus.valueOf( str );
					
					switch ( status )
					{
						default:
						{
							break;
						}
						
						case ERROR_EXPANDING:
						{
							// expansion failed, just shut off progress
							hideRefreshAction();
							break;
						}
						
						case ERROR_LOADING:
						{
							break;
						}
						
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Asks the manager to read Radio254912_playlist.json, accepting it only when it is no older
	 * than max_age milliseconds; onCreate passes 0 when the info dialog was open and 86400000, one
	 * day, otherwise.
	 */
	private void loadPlaylist( long max_age )
	{
		Intent intent;
		
		intent = new Intent( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.action.LOAD", null, this, Radio254912_PlaylistManager.class );
		
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254912_playlist.json" );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age );
		
		startService( intent );
	}
	
	/**
	 * Clears the lookup state at once, then builds and shows the info dialog on the handler's
	 * thread. The Handler is created with the activity at field initialization, so the posted work
	 * runs on the thread that created the activity, even when a lookup calls back from a worker
	 * thread.
	 */
	void showTrackInfo( AudioItem item, StreamMetadata metadata )
	{
		infoTask = null;
		pendingTrack = null;
		
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( DIALOG_TRACK_INFO_PROGRESS );
					
					String status;
					
					// Metadata is compared by reference with StreamMetadata.empty(); anything else
					// counts as real stream data, and null or the empty instance gives just the
					// item title with no status text.
					if ( ( metadata != null ) && ( metadata != StreamMetadata.empty() ) )
					{
						String newline;
						
						newline = System.getProperty( "line.separator" );
						
						// For example, item title "Radio X" with song title "Tune" gives "Radio
						// X", two line separators, then "Tune"; an empty song title leaves just
						// "Radio X".
						if ( metadata.getSongTitle().length() > 0 )
						{
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// The status text is online or offline from a non-zero status, then the
						// current and unique listener counts, peak, maximum and bitrate, each on
						// its own line.
						status = getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline + getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + newline + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newline + getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newline + getString( R.string.metadata_bitrate, metadata.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						status = "";
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for live items and shows only title, stream status and description.
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					
					differsFromLastHtml( item.uri );
				}
			} );
		}
	}
	
	/**
	 * The steps of showTrackInfo's flow that the track info helpers (tags and fallback) take
	 * one by one: clearing the pending lookup task, clearing the pending item, and opening the info
	 * scrolled to the top.
	 */
	void clearTrackInfoTask() { infoTask = null; }
	
	void clearPendingItem() { pendingTrack = null; }
	
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	
	/**
	 * Builds the share text. For example, title "Song", artist "Band", no album, year "1999" and a
	 * url give "Song (Band, 1999) " followed by the url, which is then placed in the listening_to
	 * string. The url is added after the title only when one is present. With no title, the url
	 * alone is used. A null item, or one with neither, gives an empty string, unwrapped.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String info;
		
		info = "";
		
		if ( item != null )
		{
			String title;
			String artist;
			String album;
			String year;
			boolean has_artist;
			boolean has_album;
			boolean has_year;
			
			title = item.title;
			if ( ( title != null ) && ( title.length() > 0 ) )
			{
				artist = item.artist;
				album = item.album;
				year = item.year;
				
				has_artist = ( artist != null ) && ( artist.length() > 0 );
				has_album = ( album != null ) && ( album.length() > 0 );
				has_year = ( year != null ) && ( year.length() > 0 );
				
				if ( has_artist || has_album || has_year )
				{
					info = title + " (";
					
					if ( has_artist )
					{
						info += artist;
						
						if ( has_album )
						{
							info += ( ", " + album );
						}
						
						if ( has_year )
						{
							info += ( ", " + year );
						}
					}
					else if ( has_album )
					{
						info += album;
						
						if ( has_year )
						{
							info += ( ", " + year );
						}
					}
					else if ( has_year )
					{
						info += year;
					}
					
					info += ")";
				}
				else
				{
					info = title;
				}
				
				if ( item.hasUrl() )
				{
					if ( info.length() > 0 )
					{
						info += " ";
					}
					
					info += item.uri;
				}
			}
			else
			{
				String url;
				
				url = item.uri;
				if ( ( url != null ) && ( url.length() > 0 ) )
				{
					info = item.uri;
				}
			}
		}
		
		if ( info.length() > 0 )
		{
			info = getString( R.string.listening_to, info );
		}
		
		return ( info );
	}
	
	/**
	 * -1 in both means no ringtone request is waiting. pendingPermissionRequest holds a
	 * REQUEST_CODE constant, while pendingPermissionType holds the track index, not a ringtone
	 * type.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	
	/**
	 * The first three codes are passed to requestPermissions and come back in
	 * onRequestPermissionsResult; the write-settings code is used only with
	 * startActivityForResult.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	
	// ringtone types handed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	
	/**
	 * Second step of the ringtone flow, after write-settings access. With storage permission
	 * already granted it maps the code to a ringtone type, acts at once and clears the pending
	 * fields; otherwise they stay set until onRequestPermissionsResult reads them.
	 */
	private void setRingtoneWithPermission( int request_code, int position )
	{
		pendingPermissionRequest = request_code;
		pendingPermissionType = position;
		
		// check to see if we have permission to set the ring tone.
		
		boolean permission_granted;
		
		// The rationale dialog appears only when the system reports that one should be shown; its
		// OK button requests with the stored code, while other buttons and cancel clear the
		// pending fields.
		permission_granted = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
		if ( !permission_granted )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
							
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions( Radio254912.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
								
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				} );
			}
			else
			{
				// Asks directly with the code passed in, which equals the stored
				// pendingPermissionRequest.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request_code );
			}
		}
		else
		{
			// The code decides the type: alarm code to ALARM, notification code to NOTIFICATION,
			// ringtone code to RINGTONE; any other code does nothing except clear the pending
			// fields.
			switch ( request_code )
			{
				case REQUEST_CODE_SET_ALARM_PERMISSION:
				{
					setRingtoneFromItem( position, RINGTONE_TYPE_ALARM );
					break;
				}
				
				case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
				{
					setRingtoneFromItem( position, RINGTONE_TYPE_NOTIFICATION );
					break;
				}
				
				case REQUEST_CODE_SET_RINGTONE_PERMISSION:
				{
					setRingtoneFromItem( position, RINGTONE_TYPE_RINGTONE );
					break;
				}
			}
			
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and menu state,
	 * reads auto-play from a fresh launch intent, and then obtains the playlist. If the manager is
	 * already loading or expanding, the list arrives later by broadcast; otherwise an expandable
	 * list is loaded and a plain one is built from resources and shown at once.
	 */
	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		
		broadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Radio254912_activity_title );
		
		boolean restored_showing_info = false;
		ViewStub stub;
		Intent intent;
		
		// The radio controls layout replaces the stub; when the stub is missing, the button
		// lookups below simply find nothing.
		stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			stub.setInflatedId( View.NO_ID );
			
			View inflated;
			
			inflated = stub.inflate();
			if ( inflated == null )
			{
				stub.setVisibility( View.GONE );
			}
		}
		
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		
		if ( stopButton == null )
		{
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}
		
		// recyclerView is used without null checks in several places later, so audio_main must
		// contain the recycler id.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		if ( accentColor == -1 )
		{
			accentColor = DisplayNames.getDefaultId( this );
		}
		
		// Each key read here is written by onSaveInstanceState under the same name; a restored
		// pending lookup counts as showing info so the playlist is reloaded with no age limit.
		if ( bundle != null )
		{
			restored_showing_info = bundle.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restored_showing_info;
			lastBadHtml = bundle.getString( "LastBad7Html" );
			
			pendingTrack = (AudioItem) bundle.getParcelable( "GettingTrackInfo" );
			if ( pendingTrack != null )
			{
				restored_showing_info = true;
			}
			
			trackInfoTitle = bundle.getString( "TrackInfoTitle" );
			trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
			trackInfoArtist = bundle.getString( "TrackInfoArtist" );
			trackInfoYear = bundle.getString( "TrackInfoYear" );
			trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
			trackInfoDescription = bundle.getString( "TrackInfoDescription" );
			
			trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );
			
			statusText = bundle.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}
			
			progressActive = bundle.getBoolean( "StartProgressWhenActionReady", false );
			
			refreshNeeded = bundle.getBoolean( "NeedRefreshAction", false );
			
			playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable", false );
		}
		
		intent = getIntent();
		// The auto-play index is taken only on a fresh start, so rotating the screen does not
		// restart the track.
		if ( ( intent != null ) && ( bundle == null ) )
		{
			autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			
		}
		
		autoPlayPending = false;
		
		// When the manager is idle, an expandable list is requested from disk; its PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED broadcast continues the flow in PlaylistManagerReceiver.
		if ( !Radio254912_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio254912_track_types, R.array.Radio254912_track_files );
			if ( playlistExpandable )
			{
				long max_age;
				
				refreshNeeded = true;
				
				// A max age of 0 is used when the info dialog was open or being fetched; otherwise
				// any saved list up to one day old is accepted.
				if ( ( showingTrackInfo || restored_showing_info ) )
				{
					max_age = 0L;
				}
				else
				{
					max_age = 86400000L;
				}
				
				loadPlaylist( max_age );
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the same id, path, source and modes that expandPlaylist uses.
				Playlist.PlaylistBuilder builder;
				
				builder = new Playlist.PlaylistBuilder( this );
				builder.path = "Radio254912/radio_playlist_938684_650169_254912";
				builder = builder.fromResources( this, R.array.Radio254912_track_files, R.array.Radio254912_track_titles, R.array.Radio254912_track_descriptions, R.array.Radio254912_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, a fresh start still works out whether the list is
			// expandable so the refresh item appears; after recreation the restored values are
			// kept.
			if ( bundle == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio254912_track_types, R.array.Radio254912_track_files );
				refreshNeeded = playlistExpandable;
			}
			
			if ( Radio254912_PlaylistManager.isExpanding( this ) )
			{
				updateRefreshAction();
			}
		}
		
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		Display display;
		
		// The rotation is recorded for the current display at creation.
		display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors( -1 );
	}
	
	/**
	 * Returns false for null or for a url equal to lastBadHtml; for example, with lastBadHtml null
	 * any non-null url gives true.
	 */
	private boolean differsFromLastHtml( String html )
	{
		return ( ( html != null ) && !html.equals( lastBadHtml ) );
	}
	
	/**
	 * Empty or null messages are ignored; one Toast instance is reused, and its text is replaced
	 * before each show.
	 */
	private void showToast( String message )
	{
		if ( ( message != null ) && ( message.length() > 0 ) )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}
	
	// contextual menu groups
	private static final int CONTEXT_SETASRINGTONE = 1;
	private static final int CONTEXT_SETASNOTIFICATION = 2;
	private static final int CONTEXT_SETASALARM = 3;
	private static final int CONTEXT_SHARETRACK = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_CACHE_TRACK = 11;
	private static final int CONTEXT_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_ONLY_CACHED = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESTART = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;
	
	/**
	 * Builds a row's menu only for a valid index; each entry's group id names the action and its
	 * item id carries the row index. A null item still gets a generic header but no info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int index )
	{
		if ( ( playlist != null ) && playlist.isValidIndex( index ) )
		{
			AudioItem item;
			
			item = playlist.getItem( index );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				
				menu.add( CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			// The ringtone entry also needs a phone radio, matching the check in
			// setRingtoneFromItem.
			if ( ringtoneAllowed && isPhoneActive() )
			{
				menu.add( CONTEXT_SETASRINGTONE, index, 0, R.string.audio_context_menu_ringtone );
			}
			
			if ( notificationAllowed )
			{
				menu.add( CONTEXT_SETASNOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound );
			}
			
			if ( alarmAllowed )
			{
				menu.add( CONTEXT_SETASALARM, index, 0, R.string.audio_context_menu_alarm_sound );
			}
			
			if ( shareAllowed )
			{
				menu.add( CONTEXT_SHARETRACK, index, 0, R.string.audio_context_menu_share );
			}
		}
	}
	
	/**
	 * Decodes a menu entry as group id for the action and item id for the row index. An item id of
	 * -1 and unknown groups go to the superclass; every handled group returns true, even when its
	 * checks left nothing to do.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Intent intent;
		int index;
		int group_id;
		
		index = item.getItemId();
		if ( index == -1 )
		{
			return ( super.onContextItemSelected( item ) );
		}
		
		group_id = item.getGroupId();
		
		switch ( group_id )
		{
			default:
			{
				return ( super.onContextItemSelected( item ) );
			}
			
			case CONTEXT_CANCEL_DOWNLOAD:
			{
				if ( ( playlist != null ) && ( audioCacheService != null ) )
				{
					AudioItem audio_item;
					
					audio_item = playlist.getItem( index );
					if ( audio_item != null )
					{
						audioCacheService.cancelDownload( audio_item.uri );
					}
				}
				
				break;
			}
			
			// pendingTrack must be set before showDialog, because onPrepareDialog for the progress
			// dialog reads it to choose and start the lookup.
			case CONTEXT_TRACK_INFO:
			{
				AudioItem item2;
				
				if ( playlist != null )
				{
					item2 = playlist.getItem( index );
					if ( item2 != null )
					{
						item2.kind.isLiveStream();
						
						pendingTrack = item2;
						showDialog( DIALOG_TRACK_INFO_PROGRESS );
					}
				}
				
				break;
			}
			
			// With the cache service bound the file is deleted directly; otherwise a DELETE intent
			// carrying the uri is sent to start the service.
			case CONTEXT_DELETE_DOWNLOAD:
			{
				if ( playlist != null )
				{
					AudioItem audio_item;
					
					audio_item = playlist.getItem( index );
					if ( audio_item != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteItem( audio_item.uri );
							
							return ( true );
						}
						
						intent = new Intent( "com.zenlevia.newmusicshaze.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.zenlevia.newmusicshaze.extra.FROM_URI", audio_item.uri );
						startService( intent );
					}
				}
				
				break;
			}
			
			// Only cacheable, non-live items are downloaded, either through the bound service or
			// through a DOWNLOAD intent with auto-play off.
			case CONTEXT_DOWNLOAD_TRACK:
			{
				if ( playlist != null )
				{
					AudioItem audio_item;
					
					audio_item = playlist.getItem( index );
					if ( audio_item != null )
					{
						if ( audio_item.isCacheable() && !audio_item.kind.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.downloadItem( audio_item.uri );
								
								return ( true );
							}
							
							intent = new Intent( "com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.zenlevia.newmusicshaze.extra.FROM_URI", audio_item.uri );
							intent.putExtra( "com.zenlevia.newmusicshaze.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				
				break;
			}
			
			// Downloads the track and plays it when the download ends. The play request is wrapped
			// in a PendingIntent carrying the index, player type, playlist id, manager prefix,
			// title and a nested PendingIntent that reloads Radio254912_playlist.json, so the
			// audio service can rebuild the list when it fires.
			case CONTEXT_CACHE_TRACK:
			{
				if ( playlist != null )
				{
					AudioItem audio_item;
					
					audio_item = playlist.getItem( index );
					if ( ( audio_item != null ) && audio_item.isCacheable() && !audio_item.kind.isLiveStream() )
					{
						int request_code;
						Playlist current;
						String title;
						Intent play_intent;
						Intent load_intent;
						PendingIntent service;
						
						// Each PendingIntent gets its own IdGenerator.next() request code; extras
						// do not count when Android matches PendingIntents, so shared codes could
						// make two requests resolve to the same one.
						request_code = IdGenerator.next();
						current = playlist;
						title = audio_item.title;
						
						// the track is played once the download finishes
						
						play_intent = new Intent( "com.zenlevia.newmusicshaze.audio.action.PLAY", null, this, AudioService.class );
						play_intent.putExtra( "com.zenlevia.newmusicshaze.extra.TRACK_INDEX", index );
						play_intent.putExtra( "com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3 );
						if ( current != null )
						{
							play_intent.putExtra( "com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", current.id );
						}
						play_intent.putExtra( "com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX", Radio254912_PlaylistManager.getActionPrefix() );
						if ( ( title != null ) && !title.isEmpty() )
						{
							play_intent.putExtra( "com.zenlevia.newmusicshaze.extra.TITLE", title );
						}
						
						load_intent = Radio254912_PlaylistManager.createLoadIntent( this, "Radio254912_playlist.json" );
						play_intent.putExtra( "com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), load_intent, 0 ) );
						
						service = PendingIntent.getService( this, request_code, play_intent, 0 );
						if ( service == null )
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							
							return ( true );
						}
						
						// With the cache service bound, the PendingIntent goes to its download
						// call; otherwise it rides in a DOWNLOAD intent with auto-play on.
						if ( audioCacheService != null )
						{
							audioCacheService.download( audio_item.uri, false, true, service );
						}
						else
						{
							intent = new Intent( "com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.zenlevia.newmusicshaze.extra.FROM_URI", audio_item.uri );
							intent.putExtra( "com.zenlevia.newmusicshaze.extra.AUTOPLAY", true );
							intent.putExtra( "com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", service );
							startService( intent );
						}
						
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				
				break;
			}
			
			// Both play groups take the same path as tapping the row.
			case CONTEXT_PLAY:
			case CONTEXT_PLAY_ONLY_CACHED:
			{
				playTrack( index );
				
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			// Pause is sent only when the service holds this playlist and the row is its current
			// track; other rows ignore it.
			case CONTEXT_PAUSE:
			{
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						
						intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				
				break;
			}
			
			// On the playing row, playback restarts and the saved progress is zeroed; on any other
			// row only the saved progress is zeroed, which needs the cache service. Rows redraw
			// only when one of these happened.
			case CONTEXT_RESTART:
			{
				boolean handled;
				
				handled = false;
				
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						
						audioService.resetPlayback();
						
						if ( audioCacheService != null )
						{
							audioCacheService.setProgress2( playlist.getItemUri( index ), 0 );
						}
						
						handled = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setProgress2( playlist.getItemUri( index ), 0 );
						
						handled = true;
					}
					
					if ( handled )
					{
						RecyclerView.Adapter adapter;
						
						adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}
			
			// Write-settings access is checked first; when it is missing,
			// requestWriteSettingsPermission runs, and onActivityResult later resumes with
			// setRingtoneWithPermission. The notification and ringtone groups below follow the
			// same two steps with their own codes.
			case CONTEXT_SETASALARM:
			{
				if ( alarmAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( REQUEST_CODE_SET_ALARM_PERMISSION, index );
					}
					else
					{
						requestWriteSettingsPermission( REQUEST_CODE_SET_ALARM_PERMISSION, index );
					}
				}
				
				break;
			}
			
			case CONTEXT_SETASNOTIFICATION:
			{
				if ( notificationAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( REQUEST_CODE_SET_NOTIFICATION_PERMISSION, index );
					}
					else
					{
						requestWriteSettingsPermission( REQUEST_CODE_SET_NOTIFICATION_PERMISSION, index );
					}
				}
				
				break;
			}
			
			case CONTEXT_SETASRINGTONE:
			{
				if ( ringtoneAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( REQUEST_CODE_SET_RINGTONE_PERMISSION, index );
					}
					else
					{
						requestWriteSettingsPermission( REQUEST_CODE_SET_RINGTONE_PERMISSION, index );
					}
				}
				
				break;
			}
			
			// Builds the share text from the row's item; empty text falls back to "listening to"
			// plus the display name, and missing data shows a toast instead of sharing.
			case CONTEXT_SHARETRACK:
			{
				if ( shareAllowed )
				{
					AudioItem audio_item;
					String text;
					
					intent = null;
					
					if ( playlist != null )
					{
						audio_item = playlist.getItem( index );
						if ( audio_item != null )
						{
							text = buildNowPlayingText( audio_item );
							if ( text.length() == 0 )
							{
								text = getString( R.string.listening_to, DisplayNames.getName( this, accentColor ) );
							}
							
							intent = new Intent( android.content.Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					
					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				
				break;
			}
			
			// Stop, like pause, acts only on this playlist's current track in the service.
			case CONTEXT_STOP:
			{
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						
						intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						
						startService( intent );
					}
				}
				
				break;
			}
		}
		
		return ( true );
	}
	
	/**
	 * Negative positions, which an adapter can report for a row no longer bound, are ignored.
	 */
	@Override
	public final void onTrackClick( int position )
	{
		if ( position < 0 )
		{
			return;
		}
		
		playTrack( position );
		
		eventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onClick( View view )
	{
		if ( view == null )
		{
			return;
		}
		
		int id;
		
		id = view.getId();
		
		// Play hands the whole playlist to the service and starts the list's current index, or 0
		// when there is no playlist.
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				Intent intent;
				
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				
				intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.zenlevia.newmusicshaze.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3 );
				startService( intent );
				
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		}
		else if ( id == R.id.prev )
		{
			// While the service plays this list, previous and next go to the service; otherwise
			// only the list's own cursor moves and the rows redraw, without starting playback.
			if ( isPlayingCurrentPlaylist() )
			{
				startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
			}
			else if ( playlist != null )
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter;
				
				adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			}
			else if ( playlist != null )
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );
				
				RecyclerView.Adapter adapter;
				
				adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Shuffle toggles from getPlaylistMode, so the saved preference decides the starting
			// point rather than the playlist field.
			if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode repeat_mode;
			
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
			// null mode counts as OFF.
			repeat_mode = ( ( playlist != null ) && ( playlist.repeatMode != null ) ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch ( repeat_mode )
			{
				case OFF:
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				}
				
				default:
				{
					break;
				}
			}
		}
	}
	
	/**
	 * Makes the index current, then plays it only when the adapter has an item there and the
	 * service is known. If the service is not bound yet, it is bound with the same play intent,
	 * and onServiceConnected then refreshes the display.
	 */
	private void playTrack( int position )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}
		
		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem item;
		
		item = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
		
		if ( ( item != null ) && ( audioService != null ) )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			
			Intent intent;
			
			intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.zenlevia.newmusicshaze.extra.TRACK_INDEX", position );
			startService( intent );
			
			// Clearing the cached title view makes updateNowPlaying read the title from the
			// service afresh.
			trackTitleView = null;
			
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( intent, audioConnection, BIND_AUTO_CREATE );
			}
			else
			{
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * When returning to an expandable list, an EXPANDED status re-expands it and a SAVED status
	 * reloads it with a one-day age limit; other statuses leave it as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if ( playlistExpandable )
		{
			AdManager.reset();
			
			PlaylistStatus status;
			
			status = Radio254912_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The scroll position and playback state are written on every pause, so refreshPlaylistView
	 * can restore them later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();
		
		retainedConfig = false;
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle bundle )
	{
		super.onRestoreInstanceState( bundle );
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. Nothing is written without a layout manager;
	 * commit writes synchronously before returning.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			int position;
			int index;
			
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position != RecyclerView.NO_POSITION )
			{
				index = position;
			}
			else
			{
				index = 0;
			}
			
			SharedPreferences settings;
			
			settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor;
				
				editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );
					
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Marks that the activity is being retained across a configuration change; onPause sets the
	 * flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedConfig = true;
		
		return ( super.onRetainCustomNonConfigurationInstance() );
	}
	
	/**
	 * Every key here has a matching read in onCreate. The scroll offset is written only while the
	 * info dialog is showing and inflated; otherwise onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		super.onSaveInstanceState( bundle );
		
		if ( pendingTrack != null )
		{
			bundle.putParcelable( "GettingTrackInfo", pendingTrack );
		}
		
		bundle.putString( "LastBad7Html", lastBadHtml );
		bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		
		if ( showingTrackInfo && ( trackInfoView != null ) )
		{
			View scroll_view;
			
			scroll_view = trackInfoView.findViewById( R.id.scrollview );
			if ( scroll_view != null )
			{
				trackInfoScrollY = scroll_view.getScrollY();
				bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		
		bundle.putString( "TrackInfoTitle", trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", trackInfoArtist );
		bundle.putString( "TrackInfoYear", trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", trackInfoDescription );
		bundle.putBoolean( "StartProgressWhenActionReady", progressActive );
		bundle.putBoolean( "NeedRefreshAction", refreshNeeded );
		bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		bundle.putString( "StatusText", statusText );
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		boolean visible;
		
		visible = super.onPrepareOptionsMenu( menu );
		
		return ( visible );
	}
	
	/**
	 * Managed dialog ids: onCreateDialog builds each dialog once, onPrepareDialog runs before
	 * every show, and removeDialog discards one so it is rebuilt next time.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		
		switch ( id )
		{
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progress;
				
				progress = new ProgressDialog( this );
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				// Cancelling the spinner cancels the running lookup and clears the pending item
				// and task; with no task running the dialog simply closes.
				progress.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							
							pendingTrack = null;
							
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				} );
				
				dialog = progress;
				break;
			}
			
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} ).create();
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog( id );
				break;
			}
		}
		
		return ( dialog );
	}
	
	/**
	 * For the info dialog, fills the title, falling back to a no-title string, and then shows or
	 * hides the artist, album, year, stream status and description sections; each section's
	 * heading, divider and text change together. For the progress dialog, starts the lookup.
	 */
	@Override
	protected void onPrepareDialog( int which, Dialog dialog )
	{
		super.onPrepareDialog( which, dialog );
		
		TextView t;
		
		switch ( which )
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled unless the info is marked as showing and the view exists, so a
				// dialog restored without data stays as it was.
				if ( showingTrackInfo && ( trackInfoView != null ) )
				{
					t = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( t != null )
					{
						String title;
						
						title = trackInfoTitle;
						if ( ( title == null ) || ( title.length() == 0 ) )
						{
							title = getString( R.string.track_has_no_title );
						}
						
						t.setText( title );
					}
					
					View v;
					
					v = trackInfoView.findViewById( R.id.artist_heading );
					View artist_line = trackInfoView.findViewById( R.id.artist_line );
					t = (TextView) trackInfoView.findViewById( R.id.artist_text );
					
					if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
					{
						if ( v != null )
						{
							v.setVisibility( View.VISIBLE );
						}
						
						if ( artist_line != null )
						{
							artist_line.setVisibility( View.VISIBLE );
						}
						
						if ( t != null )
						{
							t.setText( trackInfoArtist );
							t.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( v != null )
						{
							v.setVisibility( View.GONE );
						}
						
						if ( artist_line != null )
						{
							artist_line.setVisibility( View.GONE );
						}
						
						if ( t != null )
						{
							t.setVisibility( View.GONE );
						}
					}
					
					v = trackInfoView.findViewById( R.id.album_heading );
					View album_line = trackInfoView.findViewById( R.id.album_line );
					t = (TextView) trackInfoView.findViewById( R.id.album_text );
					
					if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
					{
						if ( v != null )
						{
							v.setVisibility( View.VISIBLE );
						}
						
						if ( album_line != null )
						{
							album_line.setVisibility( View.VISIBLE );
						}
						
						if ( t != null )
						{
							t.setText( trackInfoAlbum );
							t.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( v != null )
						{
							v.setVisibility( View.GONE );
						}
						
						if ( album_line != null )
						{
							album_line.setVisibility( View.GONE );
						}
						
						if ( t != null )
						{
							t.setVisibility( View.GONE );
						}
					}
					
					v = trackInfoView.findViewById( R.id.year_heading );
					View year_line = trackInfoView.findViewById( R.id.year_line );
					t = (TextView) trackInfoView.findViewById( R.id.year_text );
					
					if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
					{
						if ( v != null )
						{
							v.setVisibility( View.VISIBLE );
						}
						
						if ( year_line != null )
						{
							year_line.setVisibility( View.VISIBLE );
						}
						
						if ( t != null )
						{
							t.setText( trackInfoYear );
							t.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( v != null )
						{
							v.setVisibility( View.GONE );
						}
						
						if ( year_line != null )
						{
							year_line.setVisibility( View.GONE );
						}
						
						if ( t != null )
						{
							t.setVisibility( View.GONE );
						}
					}
					
					v = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcast_line = trackInfoView.findViewById( R.id.shoutcast_line );
					t = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					
					if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
					{
						if ( v != null )
						{
							v.setVisibility( View.VISIBLE );
						}
						
						if ( shoutcast_line != null )
						{
							shoutcast_line.setVisibility( View.VISIBLE );
						}
						
						if ( t != null )
						{
							t.setText( trackInfoShoutcast );
							t.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( v != null )
						{
							v.setVisibility( View.GONE );
						}
						
						if ( shoutcast_line != null )
						{
							shoutcast_line.setVisibility( View.GONE );
						}
						
						if ( t != null )
						{
							t.setVisibility( View.GONE );
						}
					}
					
					v = trackInfoView.findViewById( R.id.description_heading );
					View description_line = trackInfoView.findViewById( R.id.description_line );
					t = (TextView) trackInfoView.findViewById( R.id.description_text );
					
					if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
					{
						if ( v != null )
						{
							v.setVisibility( View.VISIBLE );
						}
						
						if ( description_line != null )
						{
							description_line.setVisibility( View.VISIBLE );
						}
						
						if ( t != null )
						{
							t.setText( trackInfoDescription );
							t.setVisibility( View.VISIBLE );
							
							// The saved scroll offset is reapplied in a posted runnable, after the
							// text has been laid out; it is restored only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								scrollView.post( new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( v != null )
						{
							v.setVisibility( View.GONE );
						}
						
						if ( description_line != null )
						{
							description_line.setVisibility( View.GONE );
						}
						
						if ( t != null )
						{
							t.setVisibility( View.GONE );
						}
					}
				}
				break;
			}
			
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Chooses the lookup: stream status for live items (unless this url last returned
				// a page), asset metadata for bundled files, and remote metadata otherwise. Each
				// path ends in the info dialog, or in a toast when a tag lookup fails.
				final AudioItem item = pendingTrack;
				
				// Every lookup is stored in infoTask so the progress dialog's cancel and onDestroy
				// can stop it; both tag lookups share the same success and failure callbacks.
				if ( item != null )
				{
					if ( item.kind.isLiveStream() )
					{
						if ( differsFromLastHtml( item.uri ) )
						{
							pendingTrack = item;
							
							ArtTask stream_task;
							
							stream_task = new ArtTask( new Radio254912MetadataCallback( this, item ) );
							infoTask = stream_task;
							stream_task.execute( new String[]{ item.uri } );
						}
						else
						{
							showTrackInfo( item, StreamMetadata.empty() );
						}
					}
					else
					{
						pendingTrack = item;
						
						if ( item.isAsset() )
						{
							AssetInfoTask asset_task;
							
							asset_task = new AssetInfoTask( new Radio254912TrackInfoCallback( this, item ), new Radio254912TrackInfoFailure( this ) );
							infoTask = asset_task;
							
							try
							{
								String url;
								String folder;
								String path;
								
								url = item.uri;
								folder = ( playlist != null ) ? playlist.folder : null;
								// The asset path gets the playlist folder as a prefix when one is
								// set: folder "music" and uri "a.mp3" give "music/a.mp3", while a
								// null or empty folder gives "a.mp3".
								path = ( ( folder != null ) && !"".equals( folder ) ) ? folder + "/" + url : url;
								
								asset_task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
							}
							catch ( IOException e )
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// a fallback runnable is posted, so the user still gets a result
								// instead of a spinner that never closes.
								e.printStackTrace();
								
								infoTask = null;
								pendingTrack = null;
								
								if ( handler != null )
								{
									handler.post( new Radio254912TrackInfoFallback( this, item ) );
								}
							}
						}
						else
						{
							MetadataTask metadata_task;
							
							metadata_task = new MetadataTask( new Radio254912TrackInfoCallback( this, item ), new Radio254912TrackInfoFailure( this ) );
							infoTask = metadata_task;
							metadata_task.execute( new String[]{ item.uri } );
						}
					}
				}
				else
				{
					// With no pending item the spinner is removed in a posted runnable, which runs
					// after onPrepareDialog has returned.
					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog( DIALOG_TRACK_INFO_PROGRESS );
							}
						} );
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Reads the player type, binds the audio service unless a bind exists or is in flight,
	 * registers the three local receivers if they are not registered yet, and refreshes the
	 * now-playing display.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType( this );
		
		// The START action with the player type extra starts the service if needed; the connection
		// callback then reconciles playlists and runs auto-play.
		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent service_intent = new Intent( "com.zenlevia.newmusicshaze.audio.action.START", null, this, AudioService.class );
			service_intent.putExtra( "com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3 );
			bindService( service_intent, audioConnection, BIND_AUTO_CREATE );
		}
		
		IntentFilter filter;
		
		if ( audioReceiver == null )
		{
			filter = new IntentFilter( "com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED" );
			filter.addAction( "com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.zenlevia.newmusicshaze.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}
		
		if ( ringtoneReceiver == null )
		{
			filter = new IntentFilter( "com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		
		if ( playlistReceiver == null )
		{
			filter = new IntentFilter( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		
		// A bind still in flight leaves audioService null here, so this refresh only helps when
		// the service was already connected.
		updateNowPlaying();
	}
	
	/**
	 * Stores the playlist as the manager's current one before starting it, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent;
		
		intent = new Intent( "com.zenlevia.newmusicshaze.Radio254912.PlaylistManager.action.SAVE", null, this, Radio254912_PlaylistManager.class );
		intent.putExtra( "com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254912_playlist.json" );
		
		Radio254912_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( intent );
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds and unregisters everything onStart set up, drops cached views so they
	 * are looked up again, and removes the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ( playlistExpandable )
		{
			if ( !Radio254912_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylist();
			}
		}
		
		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}
		
		if ( serviceBound || serviceBinding )
		{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		
		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * The share item is forced into the toolbar with its icon when sharing is on and removed
	 * otherwise. The refresh item is kept only when a refresh is needed, and a spinner requested
	 * before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater;
		
		inflater = getMenuInflater();
		
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		
		MenuItem item;
		
		if ( shareMenuVisible )
		{
			item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		
		if ( refreshNeeded )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressActive )
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return ( super.onCreateOptionsMenu( inflater, menu, false ) );
	}
	
	/**
	 * Items that set handled return true at once; all others, including both shuffle items, go
	 * through the superclass, whose result becomes the return value.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled;
		
		handled = false;
		
		Playlist.ShuffleMode shuffle_mode;
		Playlist.RepeatMode repeat_mode;
		
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				
				eventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					repeat_mode = Playlist.RepeatMode.OFF;
					
					setRepeatMode( repeat_mode, null );
					
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
					
					setRepeatMode( repeat_mode, null );
					
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					repeat_mode = Playlist.RepeatMode.ONE_TRACK;
					
					setRepeatMode( repeat_mode, null );
					
					handled = true;
				}
				break;
			}
			
			// With a current track in the service, the share text is its now-playing text, unless
			// that is the no-track string, followed by the item's url. Otherwise the playlist's
			// current item is described through buildNowPlayingText. Empty text falls back to the
			// display name, for example "listening to" plus the name.
			case R.id.share:
			{
				String text;
				
				text = "";
				
				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String title;
					
					title = audioService.getNowPlayingText();
					if ( ( title != null ) && ( title.length() > 0 ) && !title.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to, title );
					}
					
					AudioItem item2;
					
					item2 = audioService.getCurrentItem();
					if ( ( item2 != null ) && item2.hasUrl() )
					{
						if ( text.length() > 0 )
						{
							text += " ";
						}
						
						text += item2.uri;
					}
				}
				else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
				{
					AudioItem item2;
					
					item2 = playlist.getCurrentItem();
					
					text = buildNowPlayingText( item2 );
				}
				
				if ( text.length() == 0 )
				{
					text = getString( R.string.listening_to, DisplayNames.getName( this, accentColor ) );
				}
				
				Intent sendIntent = new Intent( android.content.Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( android.content.Intent.EXTRA_TEXT, text );
				startActivity( sendIntent );
				
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
				
				setShuffleMode( shuffle_mode, null );
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
				
				setShuffleMode( shuffle_mode, null );
				break;
			}
			
			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent;
					
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					
					startService( intent );
				}
				handled = true;
				break;
			}
		}
		
		if ( !handled )
		{
			if ( !super.onOptionsItemSelected( item ) )
			{
				return ( false );
			}
		}
		
		return ( true );
	}
	
	/**
	 * Applies the mode to the service and the playlist, saves it under "REPEAT_MODE", and shows a
	 * toast only for a non-empty message; the menu items pass null, so they change the mode
	 * silently.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}
		
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences settings;
		
		settings = getAudioPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor;
			
			editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( ( message != null ) && ( message.length() > 0 ) )
		{
			showToast( message );
		}
	}
	
	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * then saves it under "PLAYLIST_MODE", the value getPlaylistMode reads first.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
		}
		
		Playlist pl;
		
		pl = audioService != null ? audioService.getPlaylist() : null;
		if ( pl != null )
		{
			pl.shuffleMode = mode;
		}
		
		SharedPreferences settings;
		
		settings = getAudioPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor;
			
			editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( ( message != null ) && ( message.length() > 0 ) )
		{
			showToast( message );
		}
	}
	
	/**
	 * A named preferences file separate from the activity's own getPreferences file, which holds
	 * the list position and playback state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return ( getSharedPreferences( "com.zenlevia.newmusicshaze.AudioActivity", MODE_PRIVATE ) );
	}
	
	/**
	 * A color of -1 leaves the controls background unchanged; the text color is always passed on
	 * to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int text_color )
	{
		if ( color != -1 )
		{
			toolbarColor = color;
			
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( toolbarColor );
			}
		}
		
		applyToolbarColors( text_color );
	}
	
	private void applyToolbarColors( int t )
	{
		// -1 means take the text color from the toolbar theme
		
		if ( t == -1 )
		{
			int theme;
			
			// When the theme attribute cannot be resolved, textColor keeps its earlier value.
			theme = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				t = ThemeUtils.getForegroundColor( ThemeUtils.getThemedContext( this, theme ) );
				
				textColor = t;
			}
		}
		else
		{
			textColor = t;
		}
		
		// toolbarTextColor starts equal to textColor and is replaced by the theme's tint of it
		// when the toolbar theme resolves.
		toolbarTextColor = textColor;
		
		final int theme_id;
		
		theme_id = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if ( theme_id != 0 )
		{
			toolbarTextColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, theme_id ), textColor );
		}
		
		// The play, pause and stop icons are tinted, and the title and time are colored with
		// textColor, not with the tinted value.
		ImageView view;
		
		view = (ImageView) findViewById( R.id.play );
		if ( view != null )
		{
			view.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		
		view = (ImageView) findViewById( R.id.pause );
		if ( view != null )
		{
			view.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView text;
		
		text = (TextView) findViewById( R.id.track_title );
		if ( text != null )
		{
			text.setTextColor( textColor );
		}
		
		text = (TextView) findViewById( R.id.time_current );
		if ( text != null )
		{
			text.setTextColor( textColor );
		}
		
		view = (ImageView) findViewById( R.id.stop );
		if ( view != null )
		{
			view.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}
	
	/**
	 * OK and Cancel share one click handler, which tells them apart by the which argument;
	 * dismissing the dialog without a button goes to the cancel handler.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener click_handler, DialogInterface.OnCancelListener cancel_handler )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, click_handler ).setNegativeButton( android.R.string.cancel, click_handler ).setOnCancelListener( cancel_handler ).create().show();
	}
}
