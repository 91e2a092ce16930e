/*
 * Callback that receives fetched information about a track as TrackMetadata.
 */
package com.velmetec.btssongsofflinemp3;

public interface OnTrackInfoFetchedListener
{
	void trackInfoFetched(TrackMetadata trackMetadata);
}
