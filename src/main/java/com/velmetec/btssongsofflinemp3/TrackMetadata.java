package com.velmetec.btssongsofflinemp3;

/**
 * What a metadata task found for a track: the tags' text as a subtitle, and for a live stream the
 * figures of its status page. empty() is the one "nothing found" instance the screen compares by
 * identity.
 */
public class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	public int online;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String subtitle;

	TrackMetadata(String subtitle)
	{
		this.subtitle = subtitle != null ? subtitle : "";
	}

	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	public String getSubtitle()
	{
		return subtitle;
	}
}
