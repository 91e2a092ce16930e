package com.velmetec.btssongsofflinemp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to MediaStore as
 * that kind of sound and makes it the default of that type. The result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.velmetec.btssongsofflinemp3.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.velmetec.btssongsofflinemp3.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.velmetec.btssongsofflinemp3.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.velmetec.btssongsofflinemp3.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.velmetec.btssongsofflinemp3.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean done = false;
		if (intent != null) {
			AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
			try {
				done = audioItem != null && setAsSound(audioItem, folder, type);
			}
			catch (IOException | RuntimeException e) {
				// a failed copy, insert or setting is broadcast as ERROR below
			}
		}

		Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setAsSound(AudioItem audioItem, String folder, int type)
		throws IOException
	{
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			default:
				return false;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		String name = AudioItem.baseName(audioItem.url);
		File file = new File(dir, name);
		// A row left by an earlier copy to the same path goes first; the media store may delete
		// that row's file with it.
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		copyTrack(audioItem, folder, file);

		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			mimeType = "audio/mpeg";
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri = resolver.insert(contentUri, values);
		if (uri == null) {
			return false;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * Bundled tracks come from the assets under the playlist folder, remote ones from the audio
	 * cache when it holds a copy, or else straight from their URL. A failed copy leaves no file.
	 */
	private void copyTrack(AudioItem audioItem, String folder, File file)
		throws IOException
	{
		InputStream source;
		if (audioItem.isAsset()) {
			source = getAssets().open(folder + "/" + audioItem.url);
		}
		else {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
			if (cacheMap != null && cacheMap.isCached(audioItem.url)) {
				source = new FileInputStream(cacheMap.getPath(audioItem.url));
			}
			else {
				source = new URL(audioItem.url).openStream();
			}
		}

		try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		catch (IOException e) {
			file.delete();
			throw e;
		}
	}
}
