/*
 * Fetches a bundled track's tags with a MediaMetadataRetriever and hands them to the listener
 * given at construction. A RuntimeException from the retriever yields empty metadata rather than
 * an error, so the listener always gets a result.
 */
package com.velmetec.btssongsofflinemp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it then closes. */
public class AssetMetadataTask
	extends MetadataTask<AssetFileDescriptor>
{
	private final OnTrackInfoFetchedListener listener;

	public AssetMetadataTask(OnTrackInfoFetchedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are needed because an asset's descriptor can point into a larger
			// file, and the track is only that slice of it.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return TrackMetadata.empty();
		}
		finally {
			release(retriever);
			try {
				afd.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata)
	{
		listener.trackInfoFetched(trackMetadata);
	}
}
