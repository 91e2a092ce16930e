/*
 * Callback that StreamMetadataTask calls with metadata fetched in the background.
 */
package com.velmetec.btssongsofflinemp3;

public interface OnMetadataFetchedListener
{
	void metadataFetched(TrackMetadata trackMetadata);
}
