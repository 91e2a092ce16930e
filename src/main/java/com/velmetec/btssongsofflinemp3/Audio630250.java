/*
 * Shows a playlist of tracks built from string-array resources, plays them through a bound
 * AudioService and manages their downloads through a bound AudioCacheService. onCreate builds the
 * playlist directly from the four track arrays, or asks Audio630250_PlaylistManager to load a
 * saved copy. The manager answers with local broadcasts that PlaylistManagerReceiver handles by
 * installing the playlist, syncing it into the audio service and refreshing the RecyclerView.
 * onStart binds both services and registers the receivers, and onStop undoes all of it and saves
 * the playlist. Playback commands go to the service as startService intents, and the service
 * reports back through AudioServiceReceiver, which drives the seek bar, title and play/pause
 * buttons. Track details come from a metadata task started under progress dialog 3 and are shown
 * in dialog 2.
 */
package com.velmetec.btssongsofflinemp3;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity itself is the click listener for the control bar and, through refreshList, both the
 * row-click and the context-menu listener of the TrackListAdapter.
 */
public class Audio630250 extends AndromoActivity
	implements
	View.OnClickListener,
	TrackListAdapter.OnTrackClickListener,
	TrackListAdapter.OnTrackMenuListener
{
	private static boolean sFirstUse = true;
	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set only from onToolbarSwatchReady and used there to paint the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists yet. It is
	 * saved in instance state, and several handlers compare it with the no_track string before
	 * overwriting the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder when the connection is made and cleared in onDestroy. Almost every
	 * method checks it for null before sending the service a command.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time, because startCacheSync creates a task only while this is
	 * null. onStop cancels the task and clears the field.
	 */
	private Audio630250.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the contents of dialog 2. setTrackInfo fills them,
	 * onPrepareDialog shows one section per non-empty string, and they survive recreation through
	 * the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog to pick the metadata task, and cleared when the result arrives or the fetch
	 * is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy, so that a late result is
	 * not delivered for a dialog that is gone.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared with an item's URL by isNewHtml to decide whether a live stream's metadata must be
	 * fetched again. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastHtml;
	/**
	 * True when Playlist.hasSavedState reports a saved playlist. It decides whether onStop saves
	 * the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the playlist and the audio service are available.
	 * onCreate sets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for before the refresh menu item existed, so that
	 * onCreateOptionsMenu can start it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set only when the playlist comes from a
	 * saved or expandable source.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. Either dialog button clears it, and onCreate
	 * restores it to decide the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheClient cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no application name has been chosen yet. onCreate replaces it with
	 * AppNames.getDefault, and the share fallbacks use it.
	 */
	int appNameID = -1;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission dialog or the
	 * write-settings screen is open, and -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row position that goes with pendingRequestCode. Both are reset to -1 together on every
	 * outcome, so a stale request is never replayed.
	 */
	private int pendingItemPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so rapid mode changes replace the visible message
	 * instead of queueing new ones.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tint, replaced by applyTheme, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound reflects the live connection. bindRequested stops onStart and playTrackAt from
	 * binding again while a bind is still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu entries onTrackContextMenu adds, and which of the
	 * matching actions onContextItemSelected will carry out.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Blink phase. Each run of the blink runnable applies it to the current-time view and then
	 * inverts it.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity and used to post dialog switches from metadata callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" launch extra. -1 means none, and it is reset to
	 * -1 as soon as one of the autoplay paths consumes it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service, so audioService can still come out
			// null here. The code below checks for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes the seek bar, times and buttons from the service's current state before
			// the playlists are reconciled.
			updateNowPlaying();
			// A service that is already paused on this list resumes the blinking clock.
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinkDelayed();
			}

			// If the service holds a non-empty playlist that matches ours, the activity adopts the
			// service's instance so that index and shuffle order come from the service. A
			// non-empty playlist that does not match is left alone, and an empty or missing one is
			// replaced with ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setPendingStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setPendingStart(false);
				}

				// A track from the launch intent takes precedence over pendingAutoPlay. Both are
				// cleared here, so autoplay happens at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Runs after the playlist may have been swapped, so the shuffle and repeat indicators
			// show the modes now in effect.
			updateModes();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Takes the cache service from the binder. The code below moves it onto the shared
			// "audio_cache.dat" file.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			AudioCacheService cacheService = audioCacheService;
			// If no map is loaded, the service switches straight to the shared file. If the map
			// belongs to another named file, that map is registered and saved under its own name
			// before the switch. An empty file name switches with the second argument true.
			if (cacheService.cacheMap != null) {
				if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
					if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
						cacheService.switchCacheFile("audio_cache.dat", true);
					} else {
						AudioCacheService.putCacheMap(cacheService.currentFileName, cacheService.cacheMap);
						cacheService.saveCache(cacheService.currentFileName);
						cacheService.switchCacheFile("audio_cache.dat", false);
					}
				}
			} else {
				cacheService.switchCacheFile("audio_cache.dat", false);
			}

			// Unless the service reports "Audio630250_cache.dat" as not found, or is already using
			// it, AudioCacheLoader is started to merge that file in with MERGE_AND_DELETE set.
			if (!AudioCacheService.wasNotFound(cacheService, "Audio630250_cache.dat")
				&& !"Audio630250_cache.dat".equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", "Audio630250_cache.dat");
				intent.putExtra("com.velmetec.btssongsofflinemp3.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Needs both the playlist and a finished cache load. If either is missing,
			// AudioCacheServiceReceiver or a playlist broadcast retries later.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Drops the cache client together with the bound flag.
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	// Blinks the current time while playback is paused
	private DelayedBlinker blinkRunner = new DelayedBlinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until setCurrentTimeText has located the view. Each tick shows or hides
			// the current time according to titleVisible and then flips it, giving an on/off
			// blink.
			if (currentTimeView != null) {
				int visibility;
				if (titleVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				titleVisible = !titleVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service once per second. It reschedules itself only while isPlaying is
			// true, so pausing or stopping ends the loop, and updateNowPlaying starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as "0:00" rather than formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * A color of -1 asks for the contrast color of the toolbar theme. If the theme attribute
	 * resolves to 0, activeColor keeps its previous value.
	 */
	private void applyTheme(int color)
	{
		if (color == -1) {
			int themeID = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				Context context = ThemeUtils.getThemedContext(this, themeID);
				activeColor = ThemeUtils.getContrastColor(context);
				color = activeColor;
			}
		}
		else {
			activeColor = color;
		}

		// Shuffle and repeat indicators use the theme's accent color, derived from activeColor,
		// and fall back to activeColor itself when there is no toolbar theme.
		inactiveColor = activeColor;
		int themeID = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			Context context = ThemeUtils.getThemedContext(this, themeID);
			inactiveColor = ThemeUtils.getAccentColor(context, activeColor);
		}

		// Each control is tinted only if it exists in the inflated layout. Transport buttons and
		// time texts get activeColor, and the two indicators get inactiveColor until updateModes
		// recolors them.
		ImageView v = findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) { tv.setTextColor(activeColor); }

		tv = findViewById(R.id.time_current);
		if (tv != null) { tv.setTextColor(activeColor); }

		v = findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) { tv.setTextColor(activeColor); }
	}

	/**
	 * Before Android 6.0 there is no runtime check for writing system settings, so the method
	 * reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the URL after a
	 * space when the item has a public URL. For example, title "Song", no artist, album "B" and
	 * year "2001" give "Song (B, 2001)". With only a year the result is "Song (2001)".
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String name = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String infoStr = title;
				if (hasArtist || hasAlbum || hasYear) {
					infoStr = title + " (";
					if (hasArtist) {
						infoStr += artist;
						if (hasAlbum) {
							infoStr += ", " + album;
						}
						if (hasYear) {
							infoStr += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							infoStr += album;
							if (hasYear) {
								infoStr += ", " + year;
							}
						}
						else {
							if (hasYear) {
								infoStr += year;
							}
						}
					}

					infoStr += ")";
				}

				boolean appendUrl = audioItem.hasPublicUrl();
				name = infoStr;
				if (appendUrl) {
					if (name.length() > 0) {
						name += " ";
					}

					name += audioItem.url;
				}
			}
			else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					name = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, name);
	}

	/**
	 * Entry point for the ringtone, notification and alarm actions. The request is stored first,
	 * because both the rationale dialog and the system permission callback complete it later from
	 * the fields.
	 */
	private void requestSetAsSound(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		// Without storage permission the method either shows a rationale whose OK requests the
		// permission with the stored code, or requests it directly. onRequestPermissionsResult
		// then finishes the job.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener;
				clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog,
						int which)
					{
						// showConfirmDialog gives this listener to both buttons, so the positive
						// case requests the permission and every other button drops the pending
						// request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio630250.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener;
				onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// The permission is already granted, so codes 1, 2 and 3 map straight to the
			// RingtoneManager types, and the pending request is cleared because nothing is waiting
			// any more.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system screen for this package with
	 * request code 50, and onActivityResult re-enters requestSetAsSound if the permission was
	 * granted.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		DialogInterface.OnClickListener clickListener;
		clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog,
				int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.velmetec.btssongsofflinemp3"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener;
		onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, onCancelListener);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The caller picks the maximum age:
	 * one day, and onCreate passes 0 while track info is shown or pending.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver rebuild the list by expansion.
		Intent intent = new Intent("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.action.LOAD", null, this, Audio630250_PlaylistManager.class);
		intent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.FILENAME", "Audio630250_playlist.json");
		intent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds the fields that dialog 2 shows. When real metadata is present, its subtitle is added
	 * under the title after a blank line, and five status lines are built for the shoutcast
	 * section.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
	{
		String shoutcastInfo = "";
		// Metadata that is null or identical to the TrackMetadata.empty() instance yields a plain
		// title and an empty shoutcast section.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			String n = System.getProperty("line.separator");
			if (trackMetadata.getSubtitle().length() > 0) {
				trackInfoTitle = audioItem.title + n + n + trackMetadata.getSubtitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}

			shoutcastInfo = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.totalListeners) + n + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + n + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + n + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared, so those sections stay hidden in onPrepareDialog for
		// every fetched track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from metadata callbacks. The task and pending item are cleared at once, and the
	 * dialog switch is posted to the handler so it runs on the thread that owns the dialogs.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog discards progress dialog 3 so it is rebuilt next time, and
					// showDialog(2) triggers onPrepareDialog, which reads the fields just set.
					Audio630250.this.removeDialog(3);
					setTrackInfo(audioItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode restore the plain shuffle icon in inactiveColor. SHUFFLE
	 * changes only the tint to activeColor and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and, when SHUFFLE is chosen, reshuffles it before the
	 * service's playlist is considered.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// When shuffling, the service's list copies the local shuffled order if its item count
		// equals the local shuffled size, or if it has no items, so both lists play the same
		// order. Otherwise it shuffles on its own.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean restoreOrder = false;
				if (playlist != null) {
					if (playlist.shuffledItems != null) {
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0) {
							restoreOrder = true;
						}
						else {
							int thisShuffledSize = playlist.shuffledItems.size();
							int thatItemsSize = servicePlaylist.items.size();
							if (thisShuffledSize == thatItemsSize) {
								restoreOrder = true;
							}
						}
					}
				}

				if (restoreOrder) {
					servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// The mode name is stored under PLAYLIST_MODE in the shared preferences file, where
		// getSavedShuffleMode reads it back.
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast. The indicator button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in inactiveColor. ONE_TRACK switches to the
	 * repeat-one icon. Both ONE_TRACK and ALL_TRACKS end up tinted with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
	 * preference, so getRepeatMode returns it on the next launch.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the "which" argument. The cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while the service is playing and holds a playlist matching ours. In
	 * every other case Play is shown. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the local current index first, then fetches the item through the adapter. Nothing is
	 * sent unless both the item and the service exist.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setPendingStart(false);
			// The play intent carries the index, and the service receives the playlist just set.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes the next updateNowPlaying rewrite the title
			// from the service.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected performs the refresh. Otherwise the display is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * The three setters look up their view on first use. setTrackTitle also records the text in
	 * statusText when the view is missing.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If the
		// permission was granted, the stored request goes on to the storage permission check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemPosition != -1) {
					requestSetAsSound(pendingRequestCode, pendingItemPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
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
		if (view != null) {
			int id = view.getId();
			// Play sends the whole local playlist and its current index to the service, or index 0
			// when there is no playlist. Without a bound service the click does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.currentIndex() : 0;
					playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio630250");
				}
			}
			else {
				Intent intent;
				if (id == R.id.pause) {
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else if (id == R.id.stop) {
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else if (id == R.id.prev) {
					// When the service is on this list, previous and next are delegated to it.
					// Otherwise only the local index moves and the rows are redrawn, so the
					// highlight shifts without starting playback.
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.indicator_shuffle) {
					// The shuffle button toggles between the two modes and announces the new one
					// with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else if (id == R.id.indicator_repeat) {
					// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
					// OFF.
					Playlist.RepeatMode repeat = getRepeatMode();
					switch (repeat) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items built by onTrackContextMenu carry the row position as item ID and the action as
		// group ID. An ID of -1 belongs to another menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupID = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3, and onPrepareDialog then starts the
		// matching metadata task.
		if (groupID == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(position);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		boolean sendPlayEvent = false;
		switch (groupID) {
			// For groups 1 to 3, if system settings cannot be written, the write-settings detour
			// runs first. Otherwise the storage permission check runs directly.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;

			// Share uses describeTrack for the chosen row and falls back to the application name
			// when that yields an empty string.
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								String appName = AppNames.get(this, appNameID);
								shareText = getString(R.string.listening_to, appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Download-and-play applies only to remote, non-live items. It builds a PendingIntent
			// that will replay this track once the download finishes.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Android treats PendingIntents that differ only in extras as the same
						// one, so each PendingIntent gets its own request code from
						// PendingIntentNegativeIds.next().
						int requestCode = PendingIntentNegativeIds.next();
						Playlist currentPlaylist = this.playlist;
						String audioItemTitle = audioItem.title;
						Intent playIntent = new Intent("com.velmetec.btssongsofflinemp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYLIST_ID", currentPlaylist.ownerClassName);
						}

						String actionPrefix = Audio630250_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
						if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
							playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.TITLE", audioItemTitle);
						}

						// A second PendingIntent lets the service reload
						// "Audio630250_playlist.json" through the playlist manager when it replays
						// the track.
						Intent loadIntent = Audio630250_PlaylistManager.createLoadIntent(this, "Audio630250_playlist.json");
						playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentNegativeIds.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY set carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.velmetec.btssongsofflinemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}

							sendPlayEvent = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only: the same remote, non-live check applies, and AUTOPLAY is false. A
			// bound service uses downloadIfAbsent instead.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent prefetchIntent = new Intent("com.velmetec.btssongsofflinemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							prefetchIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", audioItem.url);
							prefetchIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY", false);
							startService(prefetchIntent);
						}
						else {
							audioCacheService.downloadIfAbsent(audioItem.url);
						}
					}
				}
				break;

			// Cancel needs the bound cache service and applies only to entries that are QUEUED or
			// DOWNLOADING. FileDownloader receives the URL, a timestamp and the current cache file
			// name.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String url = audioItem.url;
						if (cacheService.cacheMap != null && url != null && url.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(url);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.velmetec.btssongsofflinemp3.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", url);
								cancelIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;

			// Groups 14 and 15 both start the chosen row and count as a play event.
			case 14:
			case 15:
				playTrackAt(position);
				sendPlayEvent = true;
				break;

			// Pause and stop act only when the row is the current track of the list the service is
			// playing, matching when onTrackContextMenu offers them.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setPendingStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setPendingStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// For the current track this seeks the service to 0. For any row it resets the
			// position saved in the cache service. Playback is not started, and the rows are
			// redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setPendingStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.keyAt(position), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.keyAt(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete goes to the bound cache service directly, or as a DELETE intent when the
			// service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.velmetec.btssongsofflinemp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// One analytics event is sent for groups 11, 14 and 15, after the switch.
		if (sendPlayEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Audio", "Play", "Audio630250");
		}

		return true;
	}

	private static String getAnalyticsEventName()
	{
		// Produces "audio_event". The callers discard the result.
		String name = "Audio".toLowerCase();
		return name += "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean trackInfoPending;
		// Setup order: the controls, the list, restored state, the launch extras, then the
		// playlist. Theming comes last so it can tint the controls inflated at the start.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio630250_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		// The music control bar is inflated from a stub. NO_ID leaves the inflated root with the
		// ID from its own layout, and a failed inflate hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameID == -1) {
			appNameID = AppNames.getDefault(this);
		}

		// trackInfoPending is true when dialog 2 was showing or a fetch was in progress. Either
		// case makes the saved playlist load with a maximum age of 0 below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the extra is absent. The service connection or refreshList consumes it.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// A load or expansion already in progress is not restarted. Otherwise a saved playlist is
		// loaded through the manager, or a fresh one is built right here.
		if (!Audio630250_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSavedState(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillis;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else {
				// Builds the playlist synchronously. The four arrays are read by index, so they
				// must have equal lengths, and a mismatch leaves the items null while the expander
				// still finishes.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio630250/playlist_0";
				playlistExpander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Audio630250_track_files);
				String[] titles = resources.getStringArray(R.array.Audio630250_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio630250_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio630250_track_types);
				playlistExpander.items = null;
				playlistExpander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

				expand:
				{
					if (filenames != null && titles != null && descriptions != null
						&& types != null && filenames.length == titles.length
						&& filenames.length == descriptions.length
						&& filenames.length == types.length) {
						playlistExpander.items = new ArrayList<>(filenames.length);
						for (int i = 0, cnt = filenames.length; i < cnt; i++) {
							// a cancelled expansion leaves timestamp and state untouched
							if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
								break expand;
							}

							String fileName = filenames[i];
							// Enum.valueOf throws IllegalArgumentException if a types entry is not
							// an AudioItem.Type constant name.
							AudioItem.Type itemType = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.url = fileName;
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = itemType;
							AudioItem audioItem = itemBuilder.build();
							playlistExpander.items.add(audioItem);
						}
					}

					playlistExpander.timestamp = System.currentTimeMillis();
					playlistExpander.state = Playlist.PlaylistExpander.ExpandState.FINISHED;
				}

				// Modes come from the saved preferences, and the owner class name lets other code
				// tell this activity's playlist apart.
				playlistExpander.source = Playlist.SourceType.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start while the manager is busy, only the flags are set.
			// PlaylistManagerReceiver installs the playlist when the broadcast arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedState(this);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner while an expansion is running, or defers it until the menu
			// exists.
			if (Audio630250_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog and
		// onSaveInstanceState can reach its text and scroll views.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
			// metadata task and removes the dialog, so a later request builds a new one.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar with its own icon, or removed when showShareAction is
		// false.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and stored for the spinner methods. A spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled so its callback cannot post dialogs after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		int menuID = item.getItemId();
		switch (menuID) {
			// Always shows the no_current_track toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The scroll position is saved before expansion, because refreshList restores it when
			// the expanded list arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio630250");
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.share:
				// A prepared service supplies the now-playing text, unless it is the no_track
				// string, plus the public URL of its current item. Otherwise the local current
				// item is described.
				String description = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasPublicUrl()) {
						if (description.length() > 0) {
							description += " ";
						}

						description += audioItem.url;
					}
				}
				else {
					if (playlist != null && playlist.currentIndex() != -1) {
						description = describeTrack(playlist.currentItem());
					}
				}

				if (description.length() == 0) {
					String appName = AppNames.get(this, appNameID);
					description = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				result = true;
				break;

			// The shuffle items leave result false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}

				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the first fully visible row, the player state and the current track every time the
		// activity leaves the foreground.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each of the five sections shows its heading, divider and text only when
		// its string is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
				View sectionLine = trackInfoView.findViewById(R.id.artist_line);
				TextView sectionText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}

					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}

					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.album_heading);
				sectionLine = trackInfoView.findViewById(R.id.album_line);
				sectionText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}

					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}

					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.year_heading);
				sectionLine = trackInfoView.findViewById(R.id.year_line);
				sectionText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}

					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}

					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}

					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}

					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.description_heading);
				sectionLine = trackInfoView.findViewById(R.id.description_line);
				sectionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}

					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the description text has
						// been laid out. It happens only when a description exists.
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable()
							{
								@Override
								public final void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}

					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}

					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// For dialog 3, the item stored by onContextItemSelected chooses one of three metadata
			// tasks: live stream, asset or URI.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// A live stream's metadata is fetched only when its URL differs from lastHtml.
				// Otherwise the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						OnMetadataFetchedListener metadataListener = new OnMetadataFetchedListener()
						{
							@Override
							public final void metadataFetched(TrackMetadata trackMetadata)
							{
								showTrackInfo(audioItem, trackMetadata);
							}
						};

						StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.url});
					}
					else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = audioItem;
					OnTrackInfoFetchedListener trackInfoListener = new OnTrackInfoFetchedListener()
					{
						@Override
						public final void trackInfoFetched(TrackMetadata trackMetadata)
						{
							showTrackInfo(audioItem, trackMetadata);
						}
					};

					// Asset tracks are opened relative to the playlist folder. For example, folder
					// "Audio630250/playlist_0" and url "a.mp3" open
					// "Audio630250/playlist_0/a.mp3".
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String audioPath = audioItem.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								audioPath = folder + "/" + audioItem.url;
							}

							AssetManager assetManager = getAssets();
							AssetFileDescriptor sampleAfd = assetManager.openFd(audioPath);
							assetTask.execute(new AssetFileDescriptor[]{sampleAfd});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										Audio630250.this.removeDialog(3);
										setTrackInfo(audioItem, TrackMetadata.empty());
										Audio630250.this.showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						UriMetadataTask uriTask = new UriMetadataTask(trackInfoListener);
						trackInfoTask = uriTask;
						uriTask.execute(new String[]{audioItem.url});
					}
				}
			}
			else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed again.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Audio630250.this.removeDialog(3);
							if (trackInfoView != null) {
								trackInfoView.invalidate();
							}
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// Shuffle modes
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Checks the radio item of the current shuffle mode and repeat mode each time the
				// menu opens. Any unknown repeat mode checks "off".
				Playlist.ShuffleMode mode = getShuffleMode();
				int resID = mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem radioItem = submenu.findItem(resID);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}

		// Repeat modes
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resID;
				switch (mode) {
					case OFF:
						resID = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resID = R.id.repeat_mode_all;
						break;

					default:
						resID = R.id.repeat_mode_off;
						break;
				}

				MenuItem radioItem = submenu.findItem(resID);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Codes 1 to 3 come from requestSetAsSound. The stored position is used because this
		// callback does not carry it. Denial simply drops the request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}

		// Cleared for every request code, including ones passed on to super.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * On return, follow the manager's last status. EXPANDED re-expands; SAVED reloads with a
	 * maximum age of one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The restart handling runs only for expandable playlists. Any other status from the
		// manager does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio630250_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as being retained across a configuration change before the call
		// passes to super.
		configChanging = true;
		// noinspection deprecation
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Keys pair with the reads in onCreate. The scroll offset is read from the live view only
		// while dialog 2 is showing, and otherwise the last stored value is kept.
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Each start binds the audio service unless a bind is active or pending. The START action
		// travels with the bind intent, and the cache service is bound separately.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.velmetec.btssongsofflinemp3.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls all four, so repeated starts never register twice.
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.velmetec.btssongsofflinemp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter("com.velmetec.btssongsofflinemp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null) {
			intentFilter = new IntentFilter("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Refreshes the controls at once, before the service connection completes, so they show
		// the stopped state until it does.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Expandable playlists are saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio630250_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// A running cache sync is cancelled, because it reads the cache service that is about to
		// be unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears bindRequested too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The cached title and seek bar references are dropped. updateNowPlaying and setTrackTitle
		// look them up again on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio630250_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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
		// Checked against "material" by the shared static helper.
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the controls' background is set from backgroundColor; -1 means no swatch color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color)
	{
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controller = findViewById(R.id.music_controls);
			if (controller != null) {
				controller.setBackgroundColor(toolbarColor);
			}
		}

		// applyTheme treats a color of -1 as "use the toolbar theme's contrast color".
		applyTheme(color);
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

	@Override
	public void onTrackClicked(int position)
	{
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio630250");
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		// Group IDs here must match the cases in onContextItemSelected, and each item ID carries
		// the row position. An invalid position produces an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.itemAt(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Playback and download items, each only where its handler would act on this row
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
				// Pause and stop appear only for the row the service is currently playing from
				// this list.
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}

				// Both download entries are limited to remote tracks that are not live streams,
				// the same test the handlers repeat.
				if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}

				// Cancel and delete depend on the live cache map, so they appear only while the
				// cache service is bound and loaded.
				if (audioCacheService != null && audioCacheService.cacheMap != null) {
					CacheItem.Status status = audioCacheService.cacheMap.getStatus(audioItem.url);
					if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					if (audioCacheService.isItemCached(audioItem.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
				}
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only allow setting tracks as ringtone if the device has a phone
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void expandPlaylist()
	{
		// Expansion runs in the manager service. A playlist shell with folder, modes and owner is
		// handed over through setCurrentPlaylist, together with the IDs of the four track arrays.
		Intent expandIntent = new Intent("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio630250_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio630250/playlist_0";
		expander.source = Playlist.SourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio630250_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		expandIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio630250_track_files);
		expandIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio630250_track_titles);
		expandIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio630250_track_descriptions);
		expandIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio630250_track_types);
		expandIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.FILENAME", "Audio630250_playlist.json");
		// The manager saves the result itself, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist. The spinner runs until that broadcast or an ERROR_EXPANDING status.
		expandIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpin();
	}

	private void refreshList()
	{
		if (recyclerView != null) {
			// The adapter is created once, with this activity as context and as both listeners.
			// Later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreScrollPosition();
			// Autoplay interrupts nothing: it fires only when the service is stopped, or is paused
			// on a different list. For example, a service paused on this same list keeps its
			// track.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsMatch) {
						playTrackAt(autoPlayTrack);
					}

					// The launch track is consumed whether or not it played, so a later refresh
					// will not start it.
					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsMatch) {
						playTrackAt(0);
					}
				} else {
					// Without a pending autoplay, pendingAutoPlay is left untouched.
					return;
				}

				pendingAutoPlay = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Modes live in this named file. Scroll position and current track use getPreferences,
		// which is private to this activity.
		return getSharedPreferences("com.velmetec.btssongsofflinemp3.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode defaults to OFF when nothing is stored, so the fallbacks apply only
		// if getPrefs returns null. An unrecognised stored name throws from valueOf.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat mode, the saved preference wins and defaults to SEQUENTIAL, so the
		// playlist and service values are consulted only without a preferences object.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreScrollPosition()
	{
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Defaults to row 0 when nothing has been saved yet.
			int savedIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0.
			if (firstCompletelyVisibleIndex == -1) { firstCompletelyVisibleIndex = 0; }
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleIndex);
					// currentTrack is read back by the PLAYLIST_EXPANDED handler when a rebuilt
					// list has no valid current index.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Runs the cache check once the playlist is there and the cache service's map has loaded. onStop
	 * cancels it, so it runs again on the next start.
	 */
	private void startCacheSync()
	{
		// The sync waits while the cache service is still loading a file. The LOADED broadcast
		// calls this method again afterwards.
		if (cacheSyncTask == null && playlist != null && audioCacheService != null
			&& (audioCacheService.loadingFileName == null || audioCacheService.loadingFileName.length() == 0)) {
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and services through owner rather than through captured
			// state.
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with the playback state,
	 * counting each entry it changes. onPostExecute redraws the list when the count is above zero.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio630250 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only media counts as mounted, since the check only needs to see files.
				// Unmounted storage makes every cached file count as missing.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean wifiOn = ConnectivityUtil.isWifiConnected();
				if (owner.audioService != null) {
					int cnt = 0;
					// The service's current item is used only when it plays this list. Otherwise
					// AudioItem.empty() stands in and no row counts as the current one.
					boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (sameList) {
						currentItem = owner.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.itemAt(i);
						if (audioItem != null) {
							String key = audioItem.url;
							boolean sameMedia = false;
							if (currentItem != null && audioItem.url != null && currentItem.url != null) {
								// The current row is recognised by comparing the two URLs' base
								// names, ignoring case.
								sameMedia = AudioItem.baseName(audioItem.url).equalsIgnoreCase(AudioItem.baseName(currentItem.url));
							}

							if (owner.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								// An entry marked cached whose file is gone loses its saved flag.
								// A DOWNLOADED entry becomes saved if its file exists and NONE if
								// it does not.
								if (cacheItem.cached) {
									boolean cachedFileExists = mounted && owner.hasCachedFile(key);

									if (!cachedFileExists) {
										owner.audioCacheService.setItemSaved(key, false);
										cnt++;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean cachedFileExists = mounted && owner.hasCachedFile(key);

									if (cachedFileExists) {
										owner.audioCacheService.setItemSaved(key, true);
									}
									else {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}

									cnt++;
								}

								CacheItem.Status status = cacheItem.status;
								// On Wi-Fi, queued remote tracks that are not live streams are
								// asked to download.
								if (wifiOn && status == CacheItem.Status.QUEUED) {
									if (audioItem.isRemote()) {
										if (!audioItem.type.isLiveStream()) {
											owner.audioCacheService.downloadIfAbsent(audioItem.url);
										}
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)) {
									if (!sameList || !sameMedia) {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
										cnt++;
									}
								}
							}

							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service state. A stopped service leaves it unchanged and
							// uncounted.
							if (sameList && sameMedia) {
								CacheItem.Status status;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									}
									else {
										status = CacheItem.Status.PLAYING;
									}
								}
								else if (owner.audioService.isPaused()) {
									status = CacheItem.Status.PAUSED;
								}
								else {
									continue;
								}

								owner.audioCacheService.setItemStatus(key, status);
								cnt++;
							}
						}
					}

					updated = cnt > 0;
				}
				else {
					// Without the audio service only the file checks run. Playback statuses are
					// left as they are.
					int cnt = 0;
					for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.itemAt(i);
						if (audioItem != null) {
							String key = audioItem.url;
							if (owner.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									boolean cachedFileExists = mounted && owner.hasCachedFile(key);

									if (!cachedFileExists) {
										owner.audioCacheService.setItemSaved(key, false);
										cnt++;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean cachedFileExists = mounted && owner.hasCachedFile(key);

									if (cachedFileExists) {
										owner.audioCacheService.setItemSaved(key, true);
									}
									else {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}

									cnt++;
								}
							}
						}
					}

					updated = cnt > 0;
				}
			}

			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// Rows are redrawn only for a run that was not cancelled and changed at least one
			// entry, and only while the list view exists.
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The argument is the item's cache key, resolved to the file's full path by the cache service.
	 */
	private boolean hasCachedFile(String uriString)
	{
		// An unbound cache service or an empty key reports that no file exists.
		boolean result = false;
		if (audioCacheService != null && uriString != null && uriString.length() > 0) {
			String filepath = audioCacheService.getItemPath(uriString);
			File file = new File(filepath);
			result = file.exists();
		}

		return result;
	}

	private boolean isNewHtml(String url)
	{
		// A null URL is never new. Any other URL is new unless it equals lastHtml exactly.
		return url != null && !url.equals(lastHtml);
	}

	private void showToast(String message)
	{
		// Empty messages are skipped. The shared Toast has its text replaced and is shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void syncPlaylist(Playlist remotePlaylist)
	{
		// Installs a freshly loaded playlist in the service, keeping the track the service is on.
		if (audioService != null && remotePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetCounter();
				boolean equal = true;
				// The playlists count as equal when they are the same object or agree on every
				// listed field. When they differ, nothing is synced unless the service's playlist
				// matches the remote one.
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						Playlist other = playlist;
						if (!ObjectUtils.equal(servicePlaylist.name, other.name)
							|| !ObjectUtils.equal(servicePlaylist.ownerClassName, other.ownerClassName)
							|| !ObjectUtils.equal(servicePlaylist.sourceType, other.sourceType)
							|| !ObjectUtils.equal(servicePlaylist.folder, other.folder)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
							|| !ObjectUtils.equal(servicePlaylist.expandedTime, other.expandedTime)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.position, other.position)
							|| !ObjectUtils.equal(servicePlaylist.items, other.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffledItems, other.shuffledItems)) {
							equal = false;
						}
					}
					else {
						equal = false;
					}
				}

				if (!equal) {
					if (!servicePlaylist.matches(remotePlaylist)) {
						return;
					}

					// If the service's index does not point at the item it is playing, that item
					// is looked up in the remote list by equality. For example, a current item
					// equal to remote entry 4 makes index 4 current.
					int currentIndex = servicePlaylist.currentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.itemAt(
							currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							if (remotePlaylist.items != null) {
								for (int i = 0, count = remotePlaylist.items.size(); i < count; i++) {
									if (currentItem.equals(remotePlaylist.items.get(i))) {
										currentIndex = i;
										break;
									}
								}
							}

							// Fall back to matching the media URL
							if (currentIndex == -1) {
								String currentMedia = currentItem.url;
								if (remotePlaylist.items != null && currentMedia != null) {
									for (int i = 0, count = remotePlaylist.items.size(); i < count; i++) {
										if (currentMedia.equalsIgnoreCase(remotePlaylist.items.get(i).url)) {
											currentIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					// An index that was not found stays -1 and is not applied.
					if (remotePlaylist.isValidIndex(currentIndex)) {
						remotePlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The remote playlist takes over the service's playback state before it replaces
				// the service's playlist. The retry counter is reset.
				remotePlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(remotePlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setAsSound(int position, int type)
	{
		// Unmounted storage, an invalid row, live streams and a ringtone request on a device
		// without a phone each end in a toast. Otherwise SetRingtoneService receives the item,
		// folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.itemAt(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.velmetec.btssongsofflinemp3.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.velmetec.btssongsofflinemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.velmetec.btssongsofflinemp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}

				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type.
	 * setAsSound, the only caller, passes only those three.
	 */
	private String getSoundTypeName(int type)
	{
		int resID;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resID);
	}

	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone being present. Only PHONE_TYPE_NONE
		// counts as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinkDelayed()
	{
		if (blinkRunner != null) {
			DelayedBlinker blinker = blinkRunner;
			// The running flag keeps repeated Paused events from posting the blink more than once,
			// and resetBlink stops it.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
				blinker.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpin()
	{
		// If the refresh item exists, a ProgressBar replaces its icon. If not,
		// startProgressWhenReady makes onCreateOptionsMenu start the spinner later.
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			startProgress = false;
		}

		startProgressWhenReady = startProgress;
	}

	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	private void updateNowPlaying()
	{
		// The seek bar is looked up again on every call because onStop clears the cached
		// reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();

			if (isPlayingCurrentPlaylist) {
				seekBar.setEnabled(true);
				// For a prepared service on this list: max is the track duration, the title is
				// filled in if missing or showing no_track, and the current and total times are
				// set. The progress loop starts if the service is playing.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					position = audioService.getDuration();
					if (position != -1) {
						String timeText = TimeFormatter.format(position);
						setTotalTimeText(timeText);
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. User drags seek only while the service
				// plays this list, but the time text follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When the service plays another list or none, the controls reset to zero, show
				// no_track, stop blinking and redraw the rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through its static setter and is written to the same
		// JSON file that loadPlaylist reads.
		Intent savePlaylistIntent = new Intent("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.action.SAVE", null, this, Audio630250_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.FILENAME", "Audio630250_playlist.json");
		Audio630250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void updateModes()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void resetBlink()
	{
		// Stopping the blink also forces the time visible, so it is never left hidden mid-blink.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both outcomes of SetRingtoneService are recognised, and neither changes the screen.
			if ("com.velmetec.btssongsofflinemp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velmetec.btssongsofflinemp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			// playlistsMatch is computed before the playlist is replaced: it is true when the
			// service has no playlist or plays the old one, and only then is the new playlist
			// pushed to the service.
			if ("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistsMatch = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio630250_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist takes the modes from preferences. It is then synced,
					// shown, checked against the cache and saved again before the controls
					// refresh.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateModes();
					startCacheSync();
					savePlaylist();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinkDelayed();
					}
				}
			}
			else if ("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the list from the resources.
				expandPlaylist();
			}
			else if ("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio630250_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Handled like a load, except there is no save, since the manager saved after
					// expanding. The spinner stops even when the manager returned no playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The rebuilt list has no current track: take back the one saved on leaving.
					if (!playlist.isValidIndex(playlist.currentIndex())) {
						playlist.setCurrentIndex(getPreferences(MODE_PRIVATE).getInt("currentTrack", -1));
					}

					syncPlaylist(playlist);
					refreshList();
					updateModes();
					startCacheSync();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinkDelayed();
					}
				}

				stopRefreshSpin();
			}
			else if ("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name that is not a PlaylistStatus
					// constant. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					// Other error statuses are ignored.
					switch (managerStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every cache LOADED broadcast retries the sync that startCacheSync skipped while the
			// cache file was loading.
			startCacheSync();
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist matches ours, so another list's
			// playback never moves these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.velmetec.btssongsofflinemp3.broadcast.STATE_CHANGED".equals(action)) {
				String playState = intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.STATE");
				intent.getIntExtra("com.velmetec.btssongsofflinemp3.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playState);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// On Stopped the seek bar and time reset. The title is blanked unless it
					// already shows no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						}
						else {
							setTrackTitle("");
						}
						break;

					// On Playing, updateNowPlaying also restarts the one-second progress loop.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinkDelayed();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the highlight on the current track
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velmetec.btssongsofflinemp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velmetec.btssongsofflinemp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.velmetec.btssongsofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text blanks the
				// title unless it already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.velmetec.btssongsofflinemp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.velmetec.btssongsofflinemp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.ERROR_MESSAGE");
				// Errors replace the title text, and a missing message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
