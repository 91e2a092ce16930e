/*
 * Tests the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL actions. Each test
 * checks the local broadcasts it sends, the status it stores and the playlist file it leaves.
 * setUp records every manager broadcast, in order, as a short "NAME" or "NAME:STATUS" string, so
 * tests check them by index. runManager and run act for the system: they build the service, call
 * onHandleIntent on the test thread, then idle the main looper so the queued broadcasts arrive.
 * Tests that open the screen depend on it asking for LOAD and EXPAND, which runManager picks up in
 * turn.
 */
package com.velmetec.btssongsofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest
{
	/**
	 * Shared start of the manager's action and broadcast names; setUp cuts it off, with the
	 * "broadcast." that follows, to get the short names.
	 */
	private static final String PREFIX = "com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.";
	/**
	 * Name of the playlist file in the app's private files directory; ageSavedFile and the save
	 * tests read and rewrite it there.
	 */
	private static final String FILE = "Audio630250_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Short broadcast names in the order they arrived; tests compare against fixed indexes, and
	 * some clear it before the part they check.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		// The current playlist is static, so without this reset a list from one test would carry
		// into the next.
		Audio630250_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter lists only these five broadcasts, so the indexes the tests check count only
		// them.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.STATUS");
				// The offset also skips the 10 characters of "broadcast.", so a full action ending
				// in "broadcast.ERROR" with status ERROR_EXPANDING is recorded as
				// "ERROR:ERROR_EXPANDING".
				broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
			}
		}, filter);
		// the screen has been left once, so later starts go through the manager
		app.getSharedPreferences("Audio630250", Context.MODE_PRIVATE).edit().putString("playerState", "Stopped").commit();
	}

	/** Runs the manager on the next intent the app started for it, as the system would. */
	static void runManager(String action)
	{
		// The app may have started other services first; any started intent whose action is not
		// the wanted one is dropped until a match turns up.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!(PREFIX + "action." + action).equals(intent.getAction()));
		run(intent);
	}

	private static void run(Intent intent)
	{
		// onHandleIntent runs right here on the test thread; the idle that follows delivers the
		// broadcasts and the screen updates posted to the main looper.
		Robolectric.buildService(Audio630250_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent load(String file, long maxAge)
	{
		// Builds a LOAD request aimed at the manager, with the file name and the largest file age,
		// in milliseconds, that the load will accept.
		return new Intent(PREFIX + "action.LOAD", null, app, Audio630250_PlaylistManager.class)
			.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.FILENAME", file)
			.putExtra("com.velmetec.btssongsofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	private PlaylistStatus status()
	{
		return Audio630250_PlaylistManager.readStatus(app);
	}

	private void ageSavedFile(long ageMillis) throws Exception
	{
		File file = app.getFileStreamPath(FILE);
		// Rewrites only savedTime in the stored JSON to now minus the given age, so a load sees
		// the file as that old; the rest of the playlist is kept.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("savedTime", System.currentTimeMillis() - ageMillis);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void missingFileIsExpandedSavedAndLoadedOnTheNextStart() throws Exception
	{
		ActivityController<Audio630250> first = ScreenOpeningTest.launch();
		// No saved file exists yet, so the first broadcast is a not-loaded one with status
		// NOT_FOUND.
		runManager("LOAD");
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts.get(0));
		// Expanding builds the list, then saves it, so both broadcasts appear and the stored
		// status becomes SAVED.
		runManager("EXPAND");
		assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertTrue(broadcasts.contains("PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED, status());
		// Three rows on the screen that asked for the expansion.
		assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		first.pause().stop().destroy();

		// shuffle chosen meanwhile: the loaded list takes the saved modes
		app.getSharedPreferences("com.velmetec.btssongsofflinemp3.AudioActivity", Context.MODE_PRIVATE)
			.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		broadcasts.clear();
		Audio630250 second = ScreenOpeningTest.launch().get();
		runManager("LOAD");
		// On the second start the saved file loads, so no expansion is needed.
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		Playlist loaded = Audio630250_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		// Folder and shuffle mode come back with the loaded list; the mode comes from the
		// preference changed in between.
		assertEquals("Audio630250/playlist_0", loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void leavingTheScreenSavesThePlaylist()
	{
		ActivityController<Audio630250> screen = ScreenOpeningTest.launch();
		runManager("LOAD");
		runManager("EXPAND");
		broadcasts.clear();
		// The file is deleted first, so its existence afterwards proves that leaving the screen
		// wrote it again.
		app.getFileStreamPath(FILE).delete();
		screen.pause().stop();
		runManager("SAVE");
		assertEquals("PLAYLIST_SAVED", broadcasts.get(0));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void refreshSpinsUntilExpandedAndKeepsFolderAndOwner()
	{
		Audio630250 screen = ScreenOpeningTest.launch().get();
		runManager("LOAD");
		runManager("EXPAND");
		Playlist before = Audio630250_PlaylistManager.getCurrentPlaylist();
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		// Picking refresh is handled and puts a spinning action view on the menu item until the
		// EXPAND it requested finishes.
		assertTrue(screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh)));
		assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
		runManager("EXPAND");
		assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
		Playlist after = Audio630250_PlaylistManager.getCurrentPlaylist();
		// Refresh replaces the list with a new object that still matches the old one, and the
		// owner stays the screen's class.
		assertTrue(after != before && after.matches(before));
		assertEquals(getClass().getPackage().getName() + ".Audio630250", after.ownerClassName);
	}

	@Test
	public void expandErrorStopsTheSpinAndRestartFollowsTheStatus()
	{
		ActivityController<Audio630250> controller = ScreenOpeningTest.launch();
		runManager("LOAD");
		Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
		// the screen's expand request met a manager with no playlist to extend
		Audio630250_PlaylistManager.setCurrentPlaylist(null);
		// With no playlist to extend, expanding ends in ERROR with status ERROR_EXPANDING, and the
		// spinner is cleared just as on success.
		runManager("EXPAND");
		assertEquals("ERROR:ERROR_EXPANDING", broadcasts.get(broadcasts.size() - 1));
		assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());

		controller.pause().stop();
		// Empties the queue of started services, so the LOAD found below must have come from the
		// restart.
		while (shadowOf(app).getNextStartedService() != null) { }
		// The manager's preference file is named by the prefix without its trailing dot; a STATUS
		// of SAVED is the state the restarted screen reads.
		app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "SAVED").commit();
		controller.restart();
		// Passes only if the restart, going by the SAVED status, asks for a LOAD.
		runManager("LOAD");
	}

	@Test
	public void ageLimitBadFileMissingNameAndCancel() throws Exception
	{
		// A one-item playlist written straight to the file, with no screen involved.
		Playlist playlist = new Playlist();
		playlist.ownerClassName = "Owner";
		AudioItem.Builder item = new AudioItem.Builder();
		item.url = "a.wav";
		playlist.items.add(item.build());
		new Playlist.PlaylistLoader(playlist).save(app, FILE);

		// 86400000 ms is one day: a file one minute younger than the limit loads as FRESH (index
		// 0), one minute older is refused as STALE (index 1).
		ageSavedFile(86400000L - 60000L);
		run(load(FILE, 86400000L));
		assertEquals(PlaylistStatus.FRESH, status());
		ageSavedFile(86400000L + 60000L);
		run(load(FILE, 86400000L));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts.get(1));
		// A max age of 0 loads the day-old file anyway, as the FRESH status shows (index 2).
		run(load(FILE, 0L));
		assertEquals(PlaylistStatus.FRESH, status());

		// Valid JSON but an array rather than the expected object, so the load fails with
		// ERROR_LOADING (index 3).
		Files.write(app.getFileStreamPath(FILE).toPath(), "[1, 2]".getBytes(StandardCharsets.UTF_8));
		run(load(FILE, 0L));
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts.get(3));
		// A missing file name gives an ERROR broadcast rather than a not-loaded one (index 4).
		run(load(null, 0L));
		assertEquals("ERROR:ERROR_LOADING", broadcasts.get(4));

		Audio630250_PlaylistManager manager = Robolectric.buildService(Audio630250_PlaylistManager.class).create().get();
		// The CANCEL start reaches the manager before the load is handled, so that load ends as
		// CANCELLED_LOADING and leaves no loading or expanding state behind.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load(FILE, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR:CANCELLED_LOADING", broadcasts.get(5));
		assertFalse(Audio630250_PlaylistManager.isLoadingOrExpanding(app));
	}
}
