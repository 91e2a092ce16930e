/*
 * Drives playback through the real screen bound to the real AudioService under Robolectric, with
 * every media source reported as a 10 s track that is prepared at once. The tap, click, menu and
 * context helpers each end with deliver. deliver hands AudioService intents to the service as the
 * system would, returns the last intent meant for another component, and then runs the main
 * looper. The create listener keeps the newest MediaPlayer in player so tests can inspect it or
 * fire its events. Time moves forward with idle, so track ends and seek bar updates follow the
 * looper clock.
 */
package com.velmetec.btssongsofflinemp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback driven from the real screen, bound to the real service. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String URL = "http://127.0.0.1/remote.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Audio630250 screen;
	private ActivityController<Audio630250> controller;
	private MediaPlayer player;

	@Before
	public void setUp() throws Exception
	{
		// The default-file cache map is cleared first in case an earlier test left one behind.
		tearDown();
		AudioCacheServiceTest.newBroadcastManager();
		// Every source decodes to a 10 s track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Each new MediaPlayer replaces the field, so player holds the most recently created one.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// the screen then reaches the cache service by intents only
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(Audio630250.class).setup();
		screen = controller.get();
		idle(0);
	}

	/** Back, then a start that finds no saved playlist file: the manager expands the list. */
	private void reopen()
	{
		// The screen is torn down fully and its pending service intents are delivered before a new
		// screen is built.
		controller.pause().stop().destroy();
		deliver();
		// Without the saved playlist file, the new screen has to load and expand the list through
		// the manager, which is run by hand next.
		app.getFileStreamPath("Audio630250_playlist.json").delete();
		controller = Robolectric.buildActivity(Audio630250.class).setup();
		screen = controller.get();
		PlaylistFileTest.runManager("LOAD");
		PlaylistFileTest.runManager("EXPAND");
	}

	@After
	public void tearDown()
	{
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands the service the intents the app started, as the system would; returns the last other one. */
	private Intent deliver()
	{
		Intent other = null;
		// Intents for other components are not run; only the last one is kept for the test to
		// inspect or fire.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(i, 0, 1);
			}
			else {
				other = i;
			}
		}
		// A zero-length idle runs whatever the service posted.
		idle(0);
		return other;
	}

	private void tap(int row)
	{
		screen.onTrackClicked(row);
		deliver();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		deliver();
	}

	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		deliver();
	}

	private Intent context(int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		// The group id picks the action and the item id the row.
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		return deliver();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void assertControls(boolean playing, String title)
	{
		assertEquals(playing, service.isPlaying());
		// The pause button is shown only while playing, and the play button only while not.
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		if (title != null) {
			assertEquals(title, service.getNowPlayingText());
			assertEquals(title, text(R.id.track_title));
		}
	}

	@Test
	public void tappingRowPlaysIt()
	{
		tap(1);
		assertControls(true, "Track Two");
		// The 10000 ms duration formats as 0:10.
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(1, service.getPlaylist().currentIndex());
		assertFalse(service.isStreaming());
	}

	@Test
	public void playAndPauseButtonsPauseAndResume()
	{
		tap(0);
		MediaPlayer first = player;
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertControls(false, "Track One");
		click(R.id.play);
		assertControls(true, "Track One");
		assertSame(first, player);
		// paused before the track is prepared: it stays paused once prepared
		screen.onTrackClicked(2);
		click(R.id.pause);
		assertTrue(service.isPaused() && service.isPrepared());
		assertFalse(shadowOf(player).isReallyPlaying());
	}

	@Test
	public void stopReleasesAndPositionIsUnknown()
	{
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		tap(0);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertControls(false, null);
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
	}

	@Test
	public void previousAndNextButtons()
	{
		tap(1);
		click(R.id.next);
		assertControls(true, "Track Three");
		click(R.id.prev);
		click(R.id.prev);
		assertControls(true, "Track One");
	}

	@Test
	public void seekBarFollowsAndDragSeeks()
	{
		tap(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		idle(3000);
		// After 3 s of looper time the bar has moved to at least 2000 ms.
		assertTrue(bar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
		idle(0);
		assertEquals(7000, service.getCurrentPosition());
		assertEquals("0:07", text(R.id.time_current));
	}

	@Test
	public void endOfTrackFollowsRepeatModeAndShuffle()
	{
		tap(2);
		// Idling 10 s reaches the end of the 10 s track, and on the last row, before any repeat
		// mode is chosen, playback stops.
		idle(10000);
		assertTrue(service.isStopped());
		menu(R.id.repeat_mode_single);
		tap(1);
		idle(10000);
		assertControls(true, "Track Two");
		menu(R.id.repeat_mode_all);
		click(R.id.next);
		idle(10000);
		assertControls(true, "Track One");
		click(R.id.indicator_shuffle);
		for (int i = 0; i < 3; i++) {
			List<AudioItem> order = service.getPlaylist().shuffledItems;
			// The expected next item is the one after the current item in the shuffled order,
			// wrapping round the three items.
			AudioItem next = order.get((order.indexOf(service.getCurrentItem()) + 1) % 3);
			idle(10000);
			assertSame(next, service.getCurrentItem());
		}
	}

	@Test
	public void errorShowsMessageInTitle()
	{
		tap(0);
		// Fires an unknown error as the media player would, after which the title shows the
		// failure text.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Track One", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playForAnotherPlaylistLoadsItThenStarts() throws Exception
	{
		Playlist list = service.getPlaylist();
		list.items.set(1, remote());
		// With no playlist the service cannot start at once. Sending the autoplay intent from the
		// download request makes the service ask the playlist manager to load instead.
		service.setPlaylist(null);
		Intent download = context(11, 1);
		PendingIntent autoplay = download.getParcelableExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY_INTENT");
		autoplay.send(app, 0, null);
		Intent load = deliver();
		assertEquals(Audio630250_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
		assertTrue(service.isStopped());
		// Handing over the loaded list makes the waiting play start on it.
		AudioService.onPlaylistLoaded(list);
		idle(0);
		assertSame(list, service.getPlaylist());
		assertControls(true, "Remote");
		// a start the screen cleared is not made when the playlist arrives
		service.setPlaylist(null);
		autoplay.send(app, 0, null);
		deliver();
		tap(0);
		// The tap has already started row 0, so the list arriving afterwards must not switch
		// playback to the remote row.
		AudioService.onPlaylistLoaded(list);
		idle(0);
		assertControls(true, "Track One");
	}

	@Test
	public void remoteTrackStreamsOrPlaysDownloadedFile()
	{
		service.getPlaylist().items.set(0, remote());
		tap(0);
		assertTrue(service.isStreaming());
		// With no cached copy, the remote URL is streamed directly.
		assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
		menu(R.id.stop);
		AudioCacheMap map = new AudioCacheMap(5, null);
		map.setSaved(URL, true);
		map.setPath(URL, "/cache/remote.mp3");
		// A registered map that marks the URL as saved at a local path makes the next play use
		// that file instead.
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		tap(0);
		assertControls(true, "Remote");
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource("/cache/remote.mp3"), shadowOf(player).getDataSource());
	}

	@Test
	public void contextMenuPlaysPausesAndStops()
	{
		// Group ids are passed as they stand, and the assertions after each call check its effect
		// on row 2.
		context(14, 2);
		assertControls(true, "Track Three");
		context(16, 2);
		assertTrue(service.isPaused());
		context(15, 2);
		assertControls(true, "Track Three");
		context(17, 2);
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousAtBothEndsFollowRepeatMode()
	{
		tap(2);
		// With no repeat mode, next on the last row and prev on the first row keep the same track.
		click(R.id.next);
		assertControls(true, "Track Three");
		tap(0);
		click(R.id.prev);
		assertControls(true, "Track One");
		// Repeat all wraps in both directions.
		menu(R.id.repeat_mode_all);
		click(R.id.prev);
		assertControls(true, "Track Three");
		click(R.id.next);
		assertControls(true, "Track One");
	}

	@Test
	public void reopenedScreenShowsPlayingTrackAndKeepsStoppedOne()
	{
		tap(1);
		reopen();
		assertControls(true, "Track Two");
		assertEquals("0:10", text(R.id.time_total));
		idle(2000);
		// The reopened screen resumes position updates for the track that is still playing.
		assertNotEquals("0:00", text(R.id.time_current));
		menu(R.id.stop);
		reopen();
		// After a stop, the reopened screen still knows the last track, so play starts it again.
		click(R.id.play);
		assertControls(true, "Track Two");
	}

	@Test
	public void playWaitingForTheListStartsATrackTheExpandAdds()
	{
		Playlist full = service.getPlaylist(), shorter = new Playlist();
		// A one-track list with the same owner and folder becomes the manager's current list
		// before the service is asked to play row 2.
		shorter.ownerClassName = full.ownerClassName;
		shorter.folder = full.folder;
		shorter.items.add(full.itemAt(0));
		Audio630250_PlaylistManager.setCurrentPlaylist(shorter);
		service.setPlaylist(null);
		service.onStartCommand(new Intent("com.velmetec.btssongsofflinemp3.audio.action.PLAY")
			.putExtra("com.velmetec.btssongsofflinemp3.extra.TRACK_INDEX", 2)
			.putExtra("com.velmetec.btssongsofflinemp3.extra.PLAYLIST_ID", full.ownerClassName), 0, 1);
		// Refresh makes the manager expand the list, and once the full list arrives the pending
		// play of row 2 starts.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		PlaylistFileTest.runManager("EXPAND");
		assertSame(Audio630250_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertControls(true, "Track Three");
	}

	private static AudioItem remote()
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.url = URL;
		builder.title = "Remote";
		builder.type = AudioItem.Type.AUDIO_FILE;
		return builder.build();
	}
}
