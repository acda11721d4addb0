/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService. The service reports back through local broadcasts: state,
 * position, now-playing text and errors. A playlist that is not expandable is built at once from
 * resource arrays. Otherwise it is loaded or rebuilt by the Radio254916_PlaylistManager service,
 * which answers with its own broadcasts. The result reaches the list through refreshList and the
 * player through updateServicePlaylist. onStart binds the service and registers the receivers, and
 * onStop undoes both, so nothing in between may assume a bound service. Setting a track as a
 * ringtone, notification or alarm sound runs through several permission steps. The pending choice
 * is carried in pendingRequestCode and pendingItemIndex until SetRingtoneService is started. A
 * track-info dialog is filled by background tasks that call back into the activity.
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
 * Registers itself as the listener for the control buttons and for the list adapter's track taps
 * and long presses, so every user action enters through onClick, onTrackClick,
 * onCreateTrackContextMenu or onContextItemSelected.
 */
public class Radio254916 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ItemContextListener
{
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheListener cacheHelper;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with DisplayNames.getDefaultId, and the
	 * share paths use its display name when a track yields no text.
	 */
	int stationId = -1;
	/**
	 * Holds the context-menu group (1 to 3) and the track index across the permission dialog, the
	 * runtime permission request and the system settings screen. -1 means nothing is pending, and
	 * every path that ends the flow, whether granted, refused or cancelled, resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart on every start.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private int controlColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;
	private static boolean enabled = true;
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback and serviceBinding by the bind call. onStart
	 * binds only when both are false, so a second start during a pending bind does not bind twice;
	 * onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three start false, so the ringtone, notification and alarm entries stay out of the
	 * context menu, and onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the per-track share entry in the context menu; shareMenuEnabled decides
	 * whether the toolbar share action is kept or removed.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick, so the time text alternates between shown and hidden; start and
	 * stop of the blinker are driven by the Paused and other playback states.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view is found lazily by setTimeText, so until a time has been shown there
			// is nothing to blink.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}
	);
	/**
	 * Created during construction on the main thread, so runnables posted from the track-info task
	 * callbacks run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Vertical scroll offset of the track-info description. It is saved in onSaveInstanceState,
	 * restored in onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever new
	 * info is shown.
	 */
	int trackInfoScrollY;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the playlist comes from the playlist manager instead of being built directly from
	 * resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set for expandable playlists; onCreateOptionsMenu keeps the refresh action only when this is
	 * true.
	 */
	private boolean needRefresh;
	/**
	 * Records a request for the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Asks for track 0 to be played once the service and the playlist are both ready;
	 * autoPlayIndex, when 0 or more, takes precedence and names a specific track.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast is reused, so a quick series of messages replaces the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	private Playlist playlist;
	/**
	 * The last title text shown, kept even when the title view is missing so it survives
	 * recreation through the saved state.
	 */
	private String statusText;
	private View trackInfoView;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Context-menu actions are encoded as the menu item's group id while the item id carries the
	 * track index; onContextItemSelected switches on the group. The values 1 to 3 double as
	 * runtime permission request codes.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_PLAY_LATER = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REPLAY = 18;
	private static final int CONTEXT_MENU_CACHE = 11;
	private static final int CONTEXT_MENU_REFRESH_CACHE = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;
	/**
	 * These equal CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION_SOUND and
	 * CONTEXT_MENU_ALARM_SOUND, because setRingtoneWithPermission passes the menu group straight
	 * through as the request code.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, recognised again in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs: the finished track-info sheet and the progress dialog that is
	 * shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Refreshes the seek bar and the time text once a second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop after at most one more tick. A
	 * position of -1 means there is no position and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Reposting on the view ties the delay to that view's message queue.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Always returns "radio_event".
	 */
	private static String getEventPrefix() { return "Radio".toLowerCase() + "_event"; }
	/**
	 * Builds the share text for one item. Example: title "Song", empty album, artist "Band" and
	 * year "1999" give "Song (Band, 1999)". With a link, the uri follows after one space. Without
	 * a title only the uri is used, or an empty string when it has none. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String formatTrackText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// When no details are present the title stands alone, as in "Song", with no empty
				// brackets.
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						// Details are joined in the order album, artist, year. For example album
						// "Live", no artist and year "2001" give "Song (Live, 2001)".
						if (hasArtist) nowPlaying += ", " + artist;
						if (hasYear) nowPlaying += ", " + year;
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear) nowPlaying += ", " + year;
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}
				// The uri is added only for items that report a link. Example: "Song" plus uri U
				// becomes "Song U".
				if (item.hasUrl())
				{
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				// Without a title the uri alone is used, and a null uri falls back to an empty
				// string so that the length checks below stay valid.
				nowPlaying = item.uri;
				if (nowPlaying == null || nowPlaying.length() <= 0) nowPlaying = "";
			}
		}
		if (nowPlaying.length() > 0) nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	@Override
	public final void onTrackClick(int position)
	{
		// A negative position, such as an adapter that has no position for the tapped row, is
		// ignored.
		if (position < 0) return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
			{
				// The ringtone entry additionally needs isNonPhoneDevice to return true, which
				// matches the check in setRingtoneFromItem that refuses TYPE_RINGTONE otherwise.
				if (isNonPhoneDevice())
				{
					menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(com.zenlevia.newmusicshaze.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored pendingRequestCode rather than the
									// parameter, so the request code is whatever group is still
									// pending when the user confirms.
									ActivityCompat.requestPermissions(Radio254916.this, new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Cancel or any other button abandons the request, so a later
									// permission result cannot act on a stale track.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
				return;
			}
			// Ask for the permission.
			ActivityCompat.requestPermissions(this, new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				ringtoneType
			);
			return;
		}
		// Maps a menu group to a RingtoneManager type; any other value falls through and only
		// clears the pending state.
		switch (ringtoneType)
		{
			case CONTEXT_MENU_RINGTONE:
			{
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND:
			{
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// Permission was already present, so the flow ends here and the pending state is cleared.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.action.LOAD", null, this,
			Radio254916_PlaylistManager.class);
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254916_playlist.json");
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Saved and restored under "LastBad7Html". For a live stream, metadata is fetched only when
	 * the stream's uri differs from this value; otherwise the info opens with empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * knows that a fetch was under way.
	 */
	AudioItem pendingItem;
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			Runnable command = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					String separator = System.getProperty("line.separator");
					// The empty metadata object is compared by reference, so only the exact
					// instance returned by StreamMetadata.empty() counts as having no metadata.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						// With a song title the dialog title shows the item title, a blank line,
						// then the song. For example "Station" and "Tune" give "Station", an empty
						// line, "Tune".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator;
							trackInfoTitle += metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline (any non-zero status counts as online),
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						trackInfoShoutcast = getString(metadata.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those sections are cleared
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Must be set before showDialog because onPrepareDialog fills the views only
					// while this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastHtml(item.uri);
				}
			};
			handler.post(command);
		}
	}
	/**
	 * The steps of showTrackInfo, for the track-info helpers that fill the fields themselves:
	 * the finished lookup task is dropped, the looked-up item is dropped, and the details dialog
	 * opens scrolled to the top.
	 */
	void clearTrackInfoTask() { currentTask = null; }
	void clearPendingItem() { pendingItem = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	/**
	 * Writes the mode to the local playlist and to the service's playlist, which may be a
	 * different instance, then persists the enum name under PLAYLIST_MODE so getPlaylistMode
	 * returns it after a restart. Only a non-empty toast text is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist myPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (myPlaylist != null) myPlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String key = PLAYLIST_MODE;
				editor.putString(key, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}
	/**
	 * Applies the mode to the service, then to the local playlist, then persists its enum name
	 * under REPEAT_MODE in the shared audio preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String key = REPEAT_MODE;
				editor.putString(key, repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}
	/**
	 * Both buttons share one click listener, so callers must switch on the button value.
	 * Dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dlg = builder.create();
		dlg.show();
	}
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlaylistActive();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private boolean differsFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(com.zenlevia.newmusicshaze.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zenlevia.newmusicshaze"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	private void applyToolbarColor(int swatchColor)
	{
		// If the toolbar color is the default,
		// use the color from the toolbar theme.
		if (swatchColor == -1)
		{
			int colorAttrResId = ThemeUtils.resolveAttribute(this, com.zenlevia.newmusicshaze.R.attr.toolbar_theme);
			if (colorAttrResId != 0)
			{
				controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, colorAttrResId));
			}
		}
		else
		{
			controlColor = swatchColor;
		}
		tintColor = controlColor;
		int colorAttrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (colorAttrResId != 0)
		{
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorAttrResId), controlColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(controlColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(controlColor);
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}
	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.kind.isLiveStream())
					{
						// getRingtoneTypeName throws for anything but the three RingtoneManager
						// types, so callers must pass one of them.
						Toast.makeText(Radio254916.this, getString(com.zenlevia.newmusicshaze.R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, com.zenlevia.newmusicshaze.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Radio254916.this, SetRingtoneService.class);
						intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Radio254916.this, com.zenlevia.newmusicshaze.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio254916.this, com.zenlevia.newmusicshaze.R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(Radio254916.this,
				getString(com.zenlevia.newmusicshaze.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio254916_activity_title);
		// Need to set layout for ViewStub now,
		// before using findViewById() below.
		ViewStub stub = (ViewStub)findViewById(com.zenlevia.newmusicshaze.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Assumes the layout has a recycler with this id; later code dereferences recyclerView
		// without a check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only fills the station when nothing set it before onCreate.
		if (stationId == -1) stationId = DisplayNames.getDefaultId(this);
		// True if the track info dialog was showing or being prepared.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as pending even if the dialog was not yet
			// showing.
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent activityIntent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the activity after a
		// rotation does not start the track again.
		if ((activityIntent != null) && (savedInstanceState == null))
		{
			autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// Three paths: no load running and the playlist expandable, which sends a load request; no
		// load running and a static playlist, which is built here; or a load already running,
		// whose broadcast will supply the playlist.
		if (!Radio254916_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio254916_track_types, R.array.Radio254916_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Reuse a stored playlist up to a day old unless track info is being shown.
				final long ONE_DAY_MILLIS = 86400000;
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? ONE_DAY_MILLIS : 0;
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// Static playlist built from the app's resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Path and id must equal those used in expandPlaylist, so both ways of building
				// describe the same playlist.
				builder.path = "Radio254916/radio_playlist_938684_650169_254916";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio254916_track_files,
					R.array.Radio254916_track_titles, R.array.Radio254916_track_descriptions, R.array.Radio254916_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = this.getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				String className = getClass().getName();
				trackBuilder.id = className;
				this.playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While a load runs, the flags are recomputed only on a fresh start; after recreation
			// they come from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio254916_track_types, R.array.Radio254916_track_files);
				needRefresh = playlistExpandable;
			}
			// Resumes the refresh spinner for an expansion that was started before the activity
			// was recreated.
			if (Radio254916_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme color until onToolbarSwatchReady supplies a real one.
		applyToolbarColor(-1);
	}
	/**
	 * On connect it takes the service from the binder, redraws the controls and resumes blinking
	 * when our playlist is paused. It then reconciles playlists: an empty service receives ours,
	 * and a service already holding the same playlist gives us its instance, which carries its
	 * current index and state. Any pending autoplay request runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && Radio254916.this.isPlaylistActive()
				&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist myPlaylist = audioService.getPlaylist();
				if (myPlaylist == null || myPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(myPlaylist)) // AudioService has same playlist we do. Update it.
				{
					// Adopting the service's instance keeps the list and the player pointing at
					// the same object, so index changes made by the service show up in the list.
					playlist = myPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Radio254916.this.recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(myPlaylist);
				}
				// An explicit index takes precedence over autoPlayPending, and both are cleared so
				// the request runs once.
				if (autoPlayIndex >= 0) // Asked to play track.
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
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Selects the default cache as active, then loads this station's cache file into the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setActiveCache(DEFAULT_AUDIO_CACHE);
			cacheService.loadCache(Radio254916_CACHE_FILE);
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int steadyColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(steadyColor);
	}
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	/**
	 * Reconciles the cache service's records with the files on disk and with the player's current
	 * state, off the UI thread. The activity field must be set before execute, because
	 * doInBackground dereferences it. It returns a Boolean saying whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio254916 activity;
		@Override
		protected final void onCancelled()
		{
			// When an AsyncTask is cancelled, it must not do anything with user interface elements.
		}
		@Override
		protected final Object doInBackground(Object[] none)
		{
			boolean modifiedData = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Read once, so a setting changed mid-scan does not apply until the next run.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Only the current track of an active playlist is treated as playing; every
					// other item is compared against an empty item and never matches.
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (playlistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int pos = 0; pos < count && !isCancelled(); ++pos)
					{
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An item marked cached keeps its flag only when caching is
								// enabled and the named file still exists; otherwise the flag is
								// cleared.
								if (cacheItem.cached)
								{
									boolean keepLiveStreams = false;
									if (cachingEnabled)
									{
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) keepLiveStreams = true;
										}
									}
									if (!keepLiveStreams)
									{
										activity.cacheService.setItemFlag(uri, false);
										modifiedData = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepCachedItem = false;
									if (cachingEnabled)
									{
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) keepCachedItem = true;
										}
									}
									if (keepCachedItem) activity.cacheService.setItemFlag(uri, true);
									else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									modifiedData = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are fetched, but only those
								// that can be cached and are not live streams.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.kind.isLiveStream())
									{
										activity.cacheService.downloadItem(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !isCurrentTrack))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modifiedData = true;
								}
							}
							// Reflect the player's state on the current track.
							if (playlistActive && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									// Playing is recorded as STREAMING or PLAYING according to the
									// service, and paused as PAUSED; a stopped current track is
									// left as the checks above set it.
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modifiedData = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modifiedData = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int pos = 0; pos < count && !isCancelled(); ++pos)
					{
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean keepLiveStreams = false;
									if (cachingEnabled)
									{
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) keepLiveStreams = true;
										}
									}
									if (!keepLiveStreams)
									{
										activity.cacheService.setItemFlag(uri, false);
										modifiedData = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepCachedItem = false;
									if (cachingEnabled)
									{
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
											if (file.exists()) keepCachedItem = true;
										}
									}
									if (keepCachedItem) activity.cacheService.setItemFlag(uri, true);
									else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									modifiedData = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(modifiedData);
		}
		@Override
		protected final void onPostExecute(Object variant)
		{
			Boolean modifiedData = (Boolean)variant;
			// A cancelled task touches no views, and an unchanged scan skips the redraw.
			if (!isCancelled() && modifiedData)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio254916_activity_title); }
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean holdingMenu = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					holdingMenu = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					holdingMenu = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					holdingMenu = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// Always shows the no-current-track message, whatever is playing.
				String text = getString(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				holdingMenu = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Radio254916.this, audioService.getClass());
					startService(intent);
				}
				holdingMenu = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String toastText = null;
				setShuffleMode(mode, toastText);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = null;
				setShuffleMode(mode, toastText);
				break;
			}
			// The share text prefers the service's now-playing text, unless it is the no_track
			// placeholder, followed by the current item's uri. Without a current track in the
			// service it falls back to the local playlist's current item, and finally to the
			// station name. Example: text "Tune" and a linked item give the listening_to string
			// around "Tune", a space, then the uri.
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
						&& !track.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					int track = playlist.getCurrentIndex();
					if (track != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = formatTrackText(currentItem);
					}
				}
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, DisplayNames.getName(Radio254916.this, stationId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				holdingMenu = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the list position and playback state before the playlist is rebuilt, so
				// refreshList can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				holdingMenu = true;
				break;
			}
		} // end switch
		if (!holdingMenu) return super.onOptionsItemSelected(item) ? true : false;
		return true;
	}
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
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
		else menu.removeItem(R.id.share);
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio254916.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Radio254916.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null,
						Radio254916.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio254916.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
						Radio254916.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio254916.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Flips between sequential and shuffle based on the stored mode, and confirms the
				// change with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String toastText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, toastText);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, toastText);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat)
				{
					case OFF:
					{
						repeat = Playlist.RepeatMode.ONE_TRACK;
						String toastText = getString(R.string.repeating_current_song);
						setRepeatMode(repeat, toastText);
						break;
					}
					case ONE_TRACK:
					{
						repeat = Playlist.RepeatMode.ALL_TRACKS;
						String toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(repeat, toastText);
						break;
					}
					case ALL_TRACKS:
					{
						repeat = Playlist.RepeatMode.OFF;
						String toastText = getString(R.string.repeat_is_off);
						setRepeatMode(repeat, toastText);
						break;
					}
				}
			}
		}
	}
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences prefs = getSharedPreferences("com.zenlevia.newmusicshaze.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String DEFAULT_AUDIO_CACHE = "audio_cache.dat";
	private static final String Radio254916_CACHE_FILE = "Radio254916_cache.dat";
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String saved = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode == null)
		{
			mode = (playlist != null) ? playlist.shuffleMode
					: (audioService != null) ? audioService.getShuffleMode()
					: Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected void onUserLeaveHint()
	{
	}
	private boolean isPlaylistActive()
	{
		boolean active = false;
		if (audioService != null && playlist != null)
		{
			active = playlist.isSameAs(audioService.getPlaylist());
		}
		return active;
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this)
						.inflate(com.zenlevia.newmusicshaze.R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.zenlevia.newmusicshaze.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}
	private boolean canWriteSettings()
	{
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			enabled = Settings.System.canWrite(this);
		}
		return enabled;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Text for each section of the info sheet; an empty or null value hides that section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info sheet should be showing; saved across recreation and cleared when the
	 * sheet is dismissed.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch, if any; cancelled by the progress dialog, by onDestroy, and cleared when
	 * results are shown.
	 */
	TrackInfoTask currentTask;
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.title_text);
					if (textView != null)
					{
						String title = (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) ? trackInfoTitle :
								getString(com.zenlevia.newmusicshaze.R.string.track_has_no_title);
						textView.setText(title);
					}
					View v1 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.artist_heading);
					View v2 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.artist_line);
					TextView t = (TextView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (v1 != null) v1.setVisibility(View.VISIBLE);
						if (v2 != null) v2.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null) v1.setVisibility(View.GONE);
						if (v2 != null) v2.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					v1 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.album_heading);
					v2 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.album_line);
					t = (TextView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (v1 != null) v1.setVisibility(View.VISIBLE);
						if (v2 != null) v2.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null) v1.setVisibility(View.GONE);
						if (v2 != null) v2.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					v1 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.year_heading);
					v2 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.year_line);
					t = (TextView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (v1 != null) v1.setVisibility(View.VISIBLE);
						if (v2 != null) v2.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null) v1.setVisibility(View.GONE);
						if (v2 != null) v2.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					v1 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.shoutcast_line);
					t = (TextView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (v1 != null) v1.setVisibility(View.VISIBLE);
						if (v2 != null) v2.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v1 != null) v1.setVisibility(View.GONE);
						if (v2 != null) v2.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					v1 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.description_heading);
					v2 = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.description_line);
					t = (TextView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (v1 != null) v1.setVisibility(View.VISIBLE);
						if (v2 != null) v2.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the text has been laid out;
								// scrolling before layout would have no content height to move
								// through.
								scrollView.post(new Runnable()
								{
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
						if (v1 != null) v1.setVisibility(View.GONE);
						if (v2 != null) v2.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream is queried only when its uri differs from lastBadHtml;
					// otherwise the sheet opens at once with empty metadata.
					if (item.kind.isLiveStream())
					{
						boolean diffFromLast = differsFromLastHtml(item.uri);
						if (diffFromLast)
						{
							pendingItem = item;
							ArtTask task = new ArtTask(new Radio254916MetadataCallback(this, item));
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
						else showTrackInfo(item, StreamMetadata.empty());
					}
					else
					{
						pendingItem = item;
						// Asset tracks are opened from the playlist folder. Example: folder
						// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
						// "a.mp3" alone.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(new Radio254916TrackInfoCallback(this, item), new Radio254916TrackInfoFailure(this));
							currentTask = task;
							try
							{
						        String source = item.uri;
						        String folder = (playlist != null) ? playlist.folder : null;
						        String path = (folder != null && !"".equals(folder)) ? folder + "/" + source : source;
						        AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and a
								// fallback is posted that shows the info without file details.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Radio254916TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							// Any other track has its metadata read from its uri by a background
							// task.
							MetadataTask task = new MetadataTask(new Radio254916TrackInfoCallback(this, item), new Radio254916TrackInfoFailure(this));
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Posted so that the progress dialog is removed after the current prepare call
					// finishes.
					if (handler != null)
					{
						Runnable command = new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
								Toast.makeText(Radio254916.this, com.zenlevia.newmusicshaze.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						};
						handler.post(command);
					}
				}
				break;
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackSource = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.zenlevia.newmusicshaze.audio.action.START", null,
				this, AudioService.class);
			playIntent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updateControls();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio254916_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		// A null title view makes updateControls and playTrack set the title again from the
		// service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zenlevia.newmusicshaze.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameResId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameResId = R.string.ringtone;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(nameResId);
	}
	private boolean isNonPhoneDevice()
	{
		boolean result = true;
    	TelephonyManager tm;
    	tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio254916_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long ONE_DAY_MILLIS = 86400000;
				long maxAge = ONE_DAY_MILLIS;
				loadPlaylistIfStale(maxAge);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	private static final String kTrackInfoTitle = "TrackInfoTitle";
	private static final String kTrackInfoAlbum = "TrackInfoAlbum";
	private static final String kTrackInfoArtist = "TrackInfoArtist";
	private static final String kTrackInfoYear = "TrackInfoYear";
	private static final String kTrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String kTrackInfoDescription = "TrackInfoDescription";
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(com.zenlevia.newmusicshaze.R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TrackInfoScrollY, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(kTrackInfoTitle, trackInfoTitle);
		savedInstanceState.putString(kTrackInfoAlbum, trackInfoAlbum);
		savedInstanceState.putString(kTrackInfoArtist, trackInfoArtist);
		savedInstanceState.putString(kTrackInfoYear, trackInfoYear);
		savedInstanceState.putString(kTrackInfoShoutcast, trackInfoShoutcast);
		savedInstanceState.putString(kTrackInfoDescription, trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio254916_PlaylistManager.class);
		String playlistId = "Radio254916/radio_playlist_938684_650169_254916";
		Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		String className = getClass().getName();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = playlistId;
		builder.source = source;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.id = className;
		Playlist builtPlaylist = builder.build();
		Radio254916_PlaylistManager.setCurrentPlaylist(builtPlaylist);
		int fileList = R.array.Radio254916_track_files;
		int titleList = R.array.Radio254916_track_titles;
		int descriptionList = R.array.Radio254916_track_descriptions;
		int typeList = R.array.Radio254916_track_types;
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILES_RES_ID", fileList);
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TITLES_RES_ID", titleList);
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionList);
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeList);
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254916_playlist.json");
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio254916));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0) // Asked to play track.
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (autoPlayPending) // Asked to play the first track.
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) playTrack(0);
			}
			else return;
			autoPlayPending = false;
		}
	}
	private void playTrack(int trackIndex)
	{
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				Radio254916.this, audioService.getClass());
			intent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else updateControls();
		}
	}
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, trackIndex);
						}
						else requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
					}
					break;
				}
				case CONTEXT_MENU_NOTIFICATION_SOUND:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
						}
						else requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
					}
					break;
				}
				case CONTEXT_MENU_ALARM_SOUND:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
						}
						else requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
					}
					break;
				}
				case CONTEXT_MENU_SHARE:
				{
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String nowPlaying = formatTrackText(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
										DisplayNames.getName(Radio254916.this, stationId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(Radio254916.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Radio254916.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				}
				case CONTEXT_MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						final AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							boolean isLiveStream = item2.kind.isLiveStream();
							// Stored before showDialog because onPrepareDialog reads pendingItem
							// to start the fetch.
							pendingItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_MENU_PLAY_NOW:
				case CONTEXT_MENU_PLAY_LATER:
				{
					playTrack(trackIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_PAUSE:
				case CONTEXT_MENU_STOP:
				{
					// Pause and stop act only on the current track of the active playlist; for any
					// other row nothing happens.
					if (audioService != null && playlist != null)
					{
						boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (playlistActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
		                    Intent intent = (item.getGroupId() == CONTEXT_MENU_PAUSE)
								? new Intent(audioService.getPauseAction(), null,
									Radio254916.this,
									audioService.getClass())
								: new Intent(audioService.getStopAction(), null,
									Radio254916.this,
									audioService.getClass());
		                    startService(intent);
						}
					}
					break;
				}
				// Replay resets the player when the row is the active current track and sets its
				// saved progress to 0. For other rows only the progress is reset, which needs a
				// bound cache service.
				case CONTEXT_MENU_REPLAY:
				{
					if (audioService != null && playlist != null)
					{
						boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						boolean handled = false;
						if (playlistActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
			                audioService.resetPlayback();
			                if (cacheService != null)
			                {
			                	cacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
			                }
							handled = true;
						}
						else if (cacheService != null) // Permit replay from any player if playlist is not active.
						{
		                	cacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
							handled = true;
						}
						if (handled)
						{
							RecyclerView listView = this.recyclerView;
							if (listView != null)
							{
								RecyclerView.Adapter adapter = listView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
					break;
				}
				// The play intent is wrapped in a PendingIntent with a fresh request code from
				// IdGenerator, so it does not reuse an earlier PendingIntent for the same intent.
				// It is fired when the download completes. It also carries a second PendingIntent
				// that reloads the playlist file first. Without a bound cache service the download
				// is started through a service intent.
				case CONTEXT_MENU_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.kind.isLiveStream())
						{
							int downloadedActionId = IdGenerator.next();
							Intent intent = new Intent("com.zenlevia.newmusicshaze.audio.action.PLAY",
								null, this, AudioService.class);
							intent.putExtra("com.zenlevia.newmusicshaze.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 3);
							if (playlist != null)
							{
								intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_MANAGER_PREFIX",
								Radio254916_PlaylistManager.getActionPrefix());
							String title = audioItem.title;
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.zenlevia.newmusicshaze.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Radio254916_PlaylistManager.createLoadIntent(this, "Radio254916_playlist.json");
							intent.putExtra("com.zenlevia.newmusicshaze.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
							PendingIntent downloadedAction = PendingIntent.getService(this, downloadedActionId, intent, 0);
							if (downloadedAction != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, downloadedAction);
								}
								else
								{
									Intent downloadIntent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY_INTENT", downloadedAction);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(Radio254916.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								break;
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CONTEXT_MENU_REFRESH_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.kind.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(audioItem.uri);
								break;
							}
							else
							{
								Intent intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zenlevia.newmusicshaze.extra.AUTOPLAY", false);
								startService(intent);
								break;
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; without one the action does nothing.
				case CONTEXT_MENU_CANCEL_CACHE_DOWNLOAD:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							break;
						}
					}
					break;
				}
				// Deletes through the bound cache service when present, otherwise through a DELETE
				// intent to the cache service.
				case CONTEXT_MENU_DELETE_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
								break;
							}
							else
							{
								Intent intent = new Intent("com.zenlevia.newmusicshaze.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenlevia.newmusicshaze.extra.FROM_URI", audioItem.uri);
								startService(intent);
								break;
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else return super.onContextItemSelected(item);
		return true;
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if (!isPlaylistActive()) return;
        	String purpose;
        	if ("com.zenlevia.newmusicshaze.broadcast.STATE_CHANGED".equals(action))
        	{
    			purpose = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.STATE");
    			intent.getIntExtra("com.zenlevia.newmusicshaze.extra.PLAYER_TYPE", 0);
    			switch (AudioService.PlaybackState.valueOf(purpose))
    			{
    				case Preparing:
    				{
    					if (audioService != null)
    					{
    						setTrackTitle(audioService.getNowPlayingText());
    					}
    					updatePlayPauseButtons(true);
    					if (blinker != null && currentTimeView != null)
    					{
    						blinker.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
    					if (seekBar != null)
    					{
    						seekBar.setProgress(0);
    					}
    					setTimeText("0:00");
    					break;
    				}
    				case Stopped:
    				{
    					// Clears the title unless it already shows the no-track text, so a stopped
    					// player leaves no stale track name.
    					if (seekBar == null)
    					{
    						seekBar = (SeekBar)findViewById(R.id.seekbar);
    					}
    					if (seekBar != null)
    					{
    						seekBar.setProgress(0);
    					}
    					setTimeText("0:00");
    					updatePlayPauseButtons(false);
    					if (blinker != null && currentTimeView != null)
    					{
    						blinker.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
    					if (statusText != null && !statusText
    							.equals(getString(R.string.no_track)))
    					{
    						setTrackTitle("");
    					}
    					break;
    				}
    				case Playing:
    				{
    					updateControls();
    					updatePlayPauseButtons(true);
    					if (blinker != null && currentTimeView != null)
    					{
    						blinker.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
    					break;
    				}
    				// Paused keeps the last position and makes the time text blink.
    				case Paused:
    				{
    					updatePlayPauseButtons(false);
    					if (blinker != null) blinker.start();
    					break;
    				}
    				default:
    				{
    					break;
    				}
    			}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
        	}
        	else if ("com.zenlevia.newmusicshaze.broadcast.POSITION_CHANGED".equals(action))
        	{
        		if (seekBar != null)
        		{
        			int curPos = intent.getIntExtra(
        					"com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(curPos);
        			setTimeText(TimeFormatter.format(curPos));
        		}
	        	else
	        	{
	        		int curPos = intent.getIntExtra(
	        				"com.zenlevia.newmusicshaze.extra.SEEK_POSITION", 0);
	        		setTimeText(TimeFormatter.format(curPos));
	        	}
        	}
        	else if ("com.zenlevia.newmusicshaze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		purpose = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.NOW_PLAYING_TEXT");
        		if (purpose == null || purpose.length() == 0)
        		{
        			purpose = getString(R.string.no_track);
        		}
    			else
    			{
    				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
    					&& statusText != null
    					&& !statusText.equals(getString(R.string.no_track)))
    				{
						purpose = "";
    				}
    			}
            	setTrackTitle(purpose);
        	}
        	else if ("com.zenlevia.newmusicshaze.broadcast.TRACK_CHANGED".equals(action))
        	{
        	}
        	else if ("com.zenlevia.newmusicshaze.broadcast.ERROR".equals(action))
        	{
        		// An error message replaces the title text; a null message leaves it unchanged.
        		purpose = intent.getStringExtra("com.zenlevia.newmusicshaze.extra.ERROR_MESSAGE");
        		if (purpose != null)
        		{
        			setTrackTitle(purpose);
        		}
        	}
        }
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
        		boolean playlistActive = audioService != null && (audioService.getPlaylist() == null
        			|| audioService.getPlaylist().isSameAs(playlist));
        		Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode oldShuffle = getPlaylistMode();
        		Playlist newPlaylist = Radio254916_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null)
        		{
        			playlist = newPlaylist;
        			playlist.repeatMode = oldRepeat;
        			playlist.shuffleMode = oldShuffle;
        			updateServicePlaylist(playlist);
        			refreshList();
        			// Saving right after a load writes the playlist back with the repeat and
        			// shuffle just applied.
        			savePlaylist();
        			if (playlistActive)
        			{
	    				audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
        			}
        			updateControls();
		    		if (audioService != null && Radio254916.this.isPlaylistActive()
		    			&& (audioService.getState() == AudioService.PlaybackState.Paused))
		    		{
		    			if (blinker != null) blinker.start();
		    		}
        		}
        	}
        	else if ("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
        		// Without a stored playlist, build a new one.
        		expandPlaylist();
        	}
        	else if ("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
        		boolean playlistActive = audioService != null && (audioService.getPlaylist() == null
    				|| audioService.getPlaylist().isSameAs(playlist));
        		Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode oldShuffle = getPlaylistMode();
        		Playlist newPlaylist = Radio254916_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null)
        		{
        			playlist = newPlaylist;
        			playlist.repeatMode = oldRepeat;
        			playlist.shuffleMode = oldShuffle;
        			updateServicePlaylist(playlist);
        			refreshList();
        			if (playlistActive)
        			{
	    				audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
        			}
        		}
        		stopRefreshAnimation();
        	}
        	else if ("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        	{
        	}
        	else if ("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.broadcast.ERROR".equals(action))
        	{
    			// Only an expansion error stops the spinner; an unknown status name makes valueOf
    			// throw.
    			String info = intent.getStringExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.STATUS");
    			if (info != null)
    			{
	    			PlaylistStatus status = PlaylistStatus.valueOf(info);
	    			switch (status)
	    			{
						case ERROR_EXPANDING:
		    			{
	                		stopRefreshAnimation();
	                		break;
		    			}
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
		    				break;
						}
	    			}
    			}
        	}
        }
	}
	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match ours, its current track is carried
				// over, but only if both describe the same playlist; otherwise the service keeps
				// its playlist and nothing is handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service's index is missing or points at a different item than the one
					// playing, the index is searched for again in the new playlist: first by item,
					// then by uri. Example: the playing item sits at index 2 in the new list, so
					// index 2 is selected.
					if (currentIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem oldCurrent = audioService.getCurrentItem();
						if (oldCurrent != null)
						{
							currentIndex = newPlaylist.indexOf(oldCurrent);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(oldCurrent.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes on the player's current state so the list shows the right
				// playing or paused marker.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	private void updateControls()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
	        	if (audioService.isPlaying() && currentTimeView != null)
	        	{
        			currentTimeView.postDelayed(progressUpdater, 1000);
	        	}
        	}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zenlevia.newmusicshaze.Radio254916.PlaylistManager.action.SAVE", null,
			this, Radio254916_PlaylistManager.class);
		intent.putExtra("com.zenlevia.newmusicshaze.PlaylistManager.extra.FILENAME", "Radio254916_playlist.json");
		Radio254916_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
