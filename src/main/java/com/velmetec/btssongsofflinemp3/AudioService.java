/*
 * Keeps one MediaPlayer per track. startTrack releases the previous player, picks a data source
 * and prepares asynchronously, and onPrepared starts playback only if the state is still
 * Preparing. Each state change is copied into the playlist and broadcast. Remote tracks play from
 * their file when the cache map named CACHE_FILE_NAME has them cached, and otherwise stream from
 * their url. A PLAY for a playlist that is not loaded is parked in the pending fields until the
 * playlist manager reports a matching playlist, and it is then started on the main thread.
 */
package com.velmetec.btssongsofflinemp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state and
 * send it the actions below with startService; it tells them of changes by local broadcasts.
 */
public class AudioService extends Service
	implements
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.velmetec.btssongsofflinemp3.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

	/**
	 * The running service, for the playlist manager's static calls, which come from its worker
	 * thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Reset to 0 by the screens on each user action.
	 */
	public int retryCount;

	/**
	 * Moves the static playlist callbacks, which arrive on the manager's thread, onto the main
	 * thread where the service's own callbacks run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only from onPrepared until the next release. The position, duration and seek calls
	 * check it because the player cannot answer before then.
	 */
	private boolean prepared;
	/**
	 * Set when the track plays from its url instead of an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * A PLAY waiting for its playlist. It is set in play and cleared when startPending starts the
	 * track or when the load intent turns out to be cancelled.
	 */
	private boolean pendingStart;
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published so the static startPending can reach this service. onDestroy clears it only if
		// it still points here.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is treated as carrying no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			// previous() and advance() move the playlist's index and tell whether there is a track
			// to go to. Only then is that track started.
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.currentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.currentIndex());
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, until
		// the next command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for another screen's playlist asks that screen's manager to load it; the track starts
	 * when onPlaylistLoaded hands it over. A PLAY for the track already loaded resumes it.
	 */
	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A null id means the playlist already held here. Otherwise the id is compared with
		// ownerClassName to see whether that playlist is the loaded one.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerClassName))) {
			pendingStart = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request just waits, and a later load of that playlist
			// still starts it.
			if (loadIntent != null) {
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					pendingStart = false;
				}
			}
			return;
		}

		if (playlist == null) {
			return;
		}

		// A missing index (-1) or an out-of-range one plays the first track.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}

		// For example, when paused on track 2, a PLAY with index 2 resumes at the current
		// position. A PLAY with index 3, or any PLAY while stopped, starts that track from its
		// beginning.
		if (state != PlaybackState.Stopped && AudioItem.isSameItem(playlist.itemAt(index), currentItem)) {
			playlist.setCurrentIndex(index);
			resume();
		}
		else {
			startTrack(index);
		}
	}

	private void startTrack(int index)
	{
		// Releasing first also clears prepared, streaming and currentItem, so nothing from the
		// previous track carries over.
		releasePlayer();
		AudioItem item = playlist.itemAt(index);
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}

		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.url;
				// Asset urls are relative to the playlist's folder. For example, folder "songs"
				// and url "a.mp3" open "songs/a.mp3".
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + item.url;
				}

				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player needs the descriptor only for the setDataSource call, so it is closed
				// at once.
				afd.close();
			}
			else {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
				// A cached remote track plays from its downloaded file. Anything else streams,
				// which sets the streaming flag.
				if (cacheMap != null && cacheMap.isCached(item.url)) {
					player.setDataSource(cacheMap.getPath(item.url));
				}
				else {
					player.setDataSource(item.url);
					streaming = true;
				}
			}

			player.prepareAsync();
		}
		catch (IOException e) {
			fail();
			return;
		}

		// onPrepared runs later on the main thread, so the state is already Preparing when it
		// checks.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void resume()
	{
		// Only a paused service resumes. If the track is not yet prepared, it goes back to
		// Preparing so that onPrepared will start it.
		if (state == PlaybackState.Paused) {
			if (prepared) {
				player.start();
				setState(PlaybackState.Playing);
			}
			else {
				setState(PlaybackState.Preparing);
			}
		}
	}

	/**
	 * A pause while the track is still preparing keeps it from starting once it is prepared.
	 */
	private void pause()
	{
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the service only once no screen is still bound to it.
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// At the end of a track the playlist picks the next one. When there is none, the service
		// stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(playlist.currentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so onCompletion is not called as well.
		return true;
	}

	/**
	 * The ERROR broadcast follows STATE_CHANGED, so the screen's title shows the message last.
	 */
	private void fail()
	{
		// The title is read before stop() clears currentItem.
		String title = getNowPlayingText();
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
		streaming = false;
		currentItem = null;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}

		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent)
	{
		// These broadcasts match only receivers whose filters include the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called by the playlist manager, on its worker thread, with a playlist it has loaded.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		startPending(playlist);
	}

	/**
	 * Called by the playlist manager, on its worker thread, with the playlist it has expanded.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		startPending(playlist);
	}

	private static void startPending(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The check is repeated on the main thread. A load of another playlist, or an
					// index the loaded playlist lacks, leaves the request pending.
					if (service.pendingStart && service.pendingPlaylistId.equals(loaded.ownerClassName)
						&& loaded.isValidIndex(service.pendingIndex)) {
						service.pendingStart = false;
						service.playlist = loaded;
						service.startTrack(service.pendingIndex);
					}
				}
			});
		}
	}

	public PlaybackState getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setPendingStart(boolean pendingStart)
	{
		this.pendingStart = pendingStart;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public int getCurrentPosition()
	{
		// Returns -1 before onPrepared, while the player cannot report a position.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * The position is broadcast, so the screens' seek bars follow a seek made elsewhere.
	 */
	public void seekTo(int msec)
	{
		if (prepared) {
			player.seekTo(msec);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", msec));
		}
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public String getNowPlayingText()
	{
		// Falls back to the no_track string when nothing is loaded.
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, the defaults OFF and SEQUENTIAL are reported.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
