/*
 * Tests the "Track info" item of the track long-press menu: a progress dialog, a metadata task,
 * then an info dialog. setUp sends every AsyncTask's background work to a list instead of running
 * it, so a test sees the progress dialog first. finish later runs that work and idles the main
 * looper to deliver the results. load replaces the screen's list with chosen items, and trackInfo
 * performs the long-press and the pick. Other tests call the stream status parser and the stream
 * task directly. One of them recreates the screen to check that the info dialog is shown again.
 */
package com.velmetec.btssongsofflinemp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Track info: the long-press item, the metadata tasks and the dialogs they lead to. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Background work queued by AsyncTask; it runs only when finish is called.
	 */
	private final List<Runnable> background = new ArrayList<>();
	private ActivityController<Audio630250> controller;
	private Audio630250 screen;

	@Before
	public void setUp()
	{
		// AsyncTask work waits here until finish, so the dialog shown while loading can be
		// checked.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Application app = RuntimeEnvironment.getApplication();
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		// Only the player is bound; the cache service is unbindable.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(Audio630250.class).setup();
		screen = controller.get();
		idle();
	}

	@Test
	public void bundledTrackShowsTagsAndDescription()
	{
		// Every file descriptor stands for the bundled track here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Data source the metadata is keyed by; with the transform above, the bundled track's file
		// resolves to it.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2020");
		Dialog progress = trackInfo(0);
		// While the task is queued a progress dialog shows; once results arrive it closes and the
		// info dialog replaces it.
		assertTrue(progress instanceof ProgressDialog);
		Dialog info = finish();
		assertFalse(progress.isShowing());
		// The title comes first, then a blank line, then one line each for artist, album and year.
		assertEquals("Track One\n\nBand\nAlbum\n2020", text(info, R.id.title_text));
		assertEquals("The first bundled track", text(info, R.id.description_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
	}

	@Test
	public void remoteFileTagsAreReadFromItsUrl()
	{
		String url = "http://127.0.0.1:1/song.mp3";
		// Remote file metadata is keyed by its URL string; with only an artist set, one line
		// follows the title.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Singer");
		load(item(url, "Remote", AudioItem.Type.AUDIO_FILE));
		trackInfo(0);
		Dialog info = finish();
		assertEquals("Remote\n\nSinger", text(info, R.id.title_text));
		// This item has no description, so the description heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.description_heading).getVisibility());
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Comma-separated status fields; the seventh field onward is the song title, commas
			// included.
			byte[] page = "<html><body>5,1,9,100,42,128,Artist - Song, live</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			load(item("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", AudioItem.Type.LIVE_STREAM));
			trackInfo(0);
			Dialog info = finish();
			assertEquals("Radio\n\nArtist - Song, live", text(info, R.id.title_text));
			String status = text(info, R.id.shoutcast_text);
			assertTrue(status.contains(screen.getString(R.string.metadata_status_online)));
			// The current listeners line uses fields 1 and 5 (5 and 42); the peak, max and bitrate
			// lines use 9, 100 and 128.
			assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 5, 42)));
			assertTrue(status.contains(screen.getString(R.string.metadata_peak_listeners, 9)));
			assertTrue(status.contains(screen.getString(R.string.metadata_max_listeners, 100)));
			assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void cancellingProgressCancelsTheTask()
	{
		Dialog progress = trackInfo(0);
		MetadataTask task = screen.trackInfoTask;
		// Cancelling the progress dialog cancels the task; running its queued work afterwards
		// shows no info dialog and clears showingTrackInfo.
		progress.cancel();
		idle();
		assertTrue(task.isCancelled());
		finish();
		assertFalse(screen.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void bundledTrackWithoutFileStillShowsInfo()
	{
		load(item("missing.wav", "Lost", AudioItem.Type.AUDIO_FILE));
		// With no file to read, the dialog returned right after the pick already has the title,
		// though no queued work has run.
		assertEquals("Lost", text(trackInfo(0), R.id.title_text));
	}

	@Test
	public void infoDialogIsShownAgainAfterRecreation()
	{
		trackInfo(1);
		Dialog before = finish();
		// Recreation shows a new instance of the info dialog with the same track.
		controller.recreate();
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertNotSame(before, info);
		assertTrue(info.isShowing());
		assertEquals("Track Two", text(info, R.id.title_text));
	}

	@Test
	public void statusPageFieldsAreParsed()
	{
		TrackMetadata m = StreamMetadataTask.parse("<html><head></head><body>3,0,7,50,11,64,A, B</body></html>");
		// Fields map in order to current listeners, online, peak, max, total and bitrate; the
		// rest, "A, B", is the subtitle.
		assertEquals(Arrays.asList(3, 0, 7, 50, 11, 64, "A, B"), Arrays.asList(m.currentListeners, m.online, m.peakListeners, m.maxListeners, m.totalListeners, m.bitrate, m.getSubtitle()));
		// Too few fields or non-numeric ones both give the shared empty metadata.
		assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("<html><body>Not found</body></html>"));
		assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
	}

	@Test
	public void serverNotAnsweringGivesEmptyMetadata() throws Exception
	{
		int port;
		// The socket is closed once the port is read, so nothing listens there and the connection
		// fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		TrackMetadata[] result = new TrackMetadata[1];
		new StreamMetadataTask(m -> result[0] = m).execute("http://127.0.0.1:" + port + "/stream");
		finish();
		// A failed connection still calls the callback, with the shared empty metadata.
		assertSame(TrackMetadata.empty(), result[0]);
	}

	/** Runs the background work queued so far, then delivers its results; returns the latest dialog. */
	private Dialog finish()
	{
		for (Runnable r : background) {
			r.run();
		}
		// Clearing the list after running it keeps a later finish from running the same work
		// twice.
		background.clear();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	private static AudioItem item(String url, String title, AudioItem.Type type)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.url = url;
		builder.title = title;
		builder.type = type;
		return builder.build();
	}

	/** Puts the items in the screen's playlist the way the playlist manager hands over a loaded one. */
	private void load(AudioItem... items)
	{
		// Builds the list as the manager would, with the screen's folder and owner class, then
		// broadcasts PLAYLIST_LOADED so the screen shows it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
		expander.folder = "Audio630250/playlist_0";
		expander.ownerClassName = Audio630250.class.getName();
		expander.items = new ArrayList<>(Arrays.asList(items));
		Audio630250_PlaylistManager.setCurrentPlaylist(expander.build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Audio630250_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
		idle();
	}

	/** Long-presses the row, picks "Track info" and returns the dialog then showing. */
	private Dialog trackInfo(int position)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		idle();
		// Item 0 of the long-press menu is "Track info".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
