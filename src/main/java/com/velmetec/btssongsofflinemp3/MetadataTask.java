package com.velmetec.btssongsofflinemp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of a track's metadata; the screen keeps one running at a time and cancels it.
 * The result goes to the task's listener from onPostExecute, which a cancelled task skips.
 */
public abstract class MetadataTask<P>
	extends AsyncTask<P, Void, TrackMetadata>
{
	/**
	 * Artist, album and year from a retriever whose data source is set, one per line, as the
	 * subtitle; TrackMetadata.empty() when none of them is there.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever)
	{
		StringBuilder text = new StringBuilder();
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		for (int key : keys) {
			String value = retriever.extractMetadata(key);
			if (value != null && value.trim().length() > 0) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(value.trim());
			}
		}

		return text.length() > 0 ? new TrackMetadata(text.toString()) : TrackMetadata.empty();
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try {
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
