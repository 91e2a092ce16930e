package com.velmetec.btssongsofflinemp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class UriMetadataTask
	extends MetadataTask<String>
{
	private final OnTrackInfoFetchedListener listener;

	public UriMetadataTask(OnTrackInfoFetchedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that takes http(s) URLs.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return TrackMetadata.empty();
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata)
	{
		listener.trackInfoFetched(trackMetadata);
	}
}
