/*
 * Tests the track context menu actions for ringtone, notification and alarm sounds, and sharing,
 * from the screen's first start. A local HTTP server provides downloadable tracks, and MediaStore
 * inserts are recorded instead of stored. select fires a context item whose group id is the action
 * (1 ringtone, 2 notification, 3 alarm, 4 share) and whose item id is the row. Permission and
 * write-settings steps are driven by hand through confirm, results and grants. runService then
 * runs the SetRingtoneService start the screen recorded, checks the one broadcast it sends and
 * returns the inserted row. assertSoundSet checks the copied file, the row's flags and the new
 * default sound.
 */
package com.velmetec.btssongsofflinemp3;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneAndShareTest
{
	static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	static final String SET = "com.velmetec.btssongsofflinemp3.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.velmetec.btssongsofflinemp3.SetRingtoneService.ERROR";
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> results = new ArrayList<>();
	Audio630250 activity;
	HttpServer server;
	String base;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 takes any free port; base is built from the port the server actually got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/song.wav");
			// Only /song.wav answers, with the 8 bytes of "RIFFsong"; every other path is a 404
			// with -1, meaning no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? 8 : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? "RIFFsong".getBytes() : new byte[0]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's fake media store refuses _data as scoped storage does; at the app's target
		// (API 28) a copied file joins MediaStore by its path, so inserts are recorded instead.
		ShadowContentResolver.registerProviderInternal("media", null);
		// the screen runs with no player or cache service bound
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
		// Both services are unbindable, so the screen runs with neither connected.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		activity = Robolectric.buildActivity(Audio630250.class).setup().get();
		// Clears the starts the screen made while opening, so runService sees only the
		// SetRingtoneService start.
		shadowOf(app).clearStartedServices();
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// The cache map and current playlist are static, so both are reset to keep tests apart.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		Audio630250_PlaylistManager.setCurrentPlaylist(null);
	}

	void writeSettings(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the WRITE_SETTINGS app-op for this app; MODE_ERRORED makes the screen ask for the
		// settings page, MODE_ALLOWED lets it go on.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	void select(int action, int position)
	{
		// The item id holds the row position and the group id the action, which is how the screen
		// reads a context choice.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(action);
		activity.onContextItemSelected(item);
		shadowOf(getMainLooper()).idle();
	}

	void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Puts tracks on the screen the way the playlist manager delivers an expanded list. */
	void deliver(AudioItem... items)
	{
		// Builds the list as an expansion would, then broadcasts PLAYLIST_EXPANDED so the screen
		// loads it; the idle lets the broadcast arrive.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.items = new ArrayList<>(Arrays.asList(items));
		Audio630250_PlaylistManager.setCurrentPlaylist(expander.build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		shadowOf(getMainLooper()).idle();
	}

	static AudioItem item(String url, AudioItem.Type type)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.url = url;
		builder.title = "Song";
		builder.type = type;
		return builder.build();
	}

	/** Runs the service the screen started; returns the MediaStore row it added, or null. */
	ContentValues runService(String result)
	{
		results.clear();
		Intent intent = shadowOf(app).getNextStartedService();
		// The next started service must be SetRingtoneService; it is run in place of the system.
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(getMainLooper()).idle();
		// Exactly one broadcast, the expected one, must arrive; a failed run records none of the
		// SET kind.
		assertEquals(Arrays.asList(result), results);
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
		// The last recorded insert is the row for this run; null when nothing was inserted, as on
		// a failed download.
		return rows.isEmpty() ? null : rows.get(rows.size() - 1).getContentValues();
	}

	void assertSoundSet(ContentValues row, int type, String dir, String flag, String name, byte[] content) throws Exception
	{
		// The copy is expected in the public directory for the sound type, under the track's file
		// name.
		File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		assertTrue(row.getAsBoolean(flag));
		assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		// The new default sound for the type must point at an audio row in the external
		// MediaStore.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void ringtoneAfterWriteSettingsAndStoragePermission() throws Exception
	{
		// Write-settings denied and a storage rationale due, so both explanations appear before
		// anything runs.
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		select(1, 0);
		confirm();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		// Request code 50 is the one the screen uses for the write-settings page.
		assertEquals(50, settings.requestCode);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		shadowOf(getMainLooper()).idle();
		confirm();
		// The storage request's code matches the action: 1 for ringtone here, 2 for notification
		// in the test further down.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(WRITE);
		activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PERMISSION_GRANTED});
		ContentValues row = runService(SET);
		assertEquals("Track One", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertSoundSet(row, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
			MediaStore.Audio.AudioColumns.IS_RINGTONE, "track_1.wav", Files.readAllBytes(Paths.get("src/main/assets/Audio630250/playlist_0/track_1.wav")));
	}

	@Test
	public void remoteTrackIsDownloadedOrTakenFromTheCache() throws Exception
	{
		shadowOf(app).grantPermissions(WRITE);
		File cached = new File(app.getCacheDir(), "c.wav");
		// The cached copy holds "RIFFkept" while the server has no cached.wav, so matching bytes
		// prove the cache was used rather than a download.
		Files.write(cached.toPath(), "RIFFkept".getBytes());
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath(base + "cached.wav", cached.getPath());
		map.setSaved(base + "cached.wav", true);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		deliver(item(base + "song.wav", AudioItem.Type.AUDIO_FILE), item(base + "cached.wav", AudioItem.Type.AUDIO_FILE));

		select(2, 0);
		// Row 0 is downloaded from the server and becomes the notification sound.
		assertSoundSet(runService(SET), RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
			MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "song.wav", "RIFFsong".getBytes());
		select(3, 1);
		assertSoundSet(runService(SET), RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
			MediaStore.Audio.AudioColumns.IS_ALARM, "cached.wav", "RIFFkept".getBytes());
	}

	@Test
	public void failedDownloadBroadcastsErrorAndLeavesNothing()
	{
		shadowOf(app).grantPermissions(WRITE);
		deliver(item(base + "gone.wav", AudioItem.Type.AUDIO_FILE));
		select(3, 0);
		// The 404 gives the ERROR broadcast; no row, no file and no default alarm are left.
		assertNull(runService(ERROR));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.wav").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusalsToastAndStartNothing()
	{
		shadowOf(app).grantPermissions(WRITE);
		// Row 0 is a live stream and row 1 a normal file; each refusal shows a toast and starts no
		// service.
		deliver(item(base + "live", AudioItem.Type.LIVE_STREAM), item(base + "song.wav", AudioItem.Type.AUDIO_FILE));
		select(2, 0);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		// No phone type, so a ringtone is refused even for a normal file.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 1);
		assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
		// With storage unmounted the alarm sound is refused too.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(3, 1);
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deniedStoragePermissionLeavesNothingPending()
	{
		select(2, 0);
		// Without the storage permission the screen asks for it, using the notification action's
		// code 2.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PERMISSION_DENIED});
		shadowOf(app).grantPermissions(WRITE);
		// After the denial, a later grant and a write-settings result still start nothing, so no
		// request is left pending.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(app).getNextStartedService());
	}

	String shared()
	{
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Returns the shared text after checking the next started activity is a plain-text
		// ACTION_SEND.
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTrackMenuAndOptionsMenu()
	{
		shadowOf(activity).clickMenuItem(R.id.share);
		// With no current track the options-menu share sends only the player's name; the row 1
		// share uses that track's title.
		assertEquals("Listening to Audio Player", shared());
		select(4, 1);
		assertEquals("Listening to Track Two", shared());

		AudioItem song = item(base + "song.wav", AudioItem.Type.AUDIO_FILE);
		song.artist = "Band";
		song.year = "2001";
		deliver(song);
		// Making the song current switches the options-menu share to title, artist and year in
		// parentheses, then the URL.
		Audio630250_PlaylistManager.getCurrentPlaylist().setCurrentIndex(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Song (Band, 2001) " + base + "song.wav", shared());
	}
}
