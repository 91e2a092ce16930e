package com.velmetec.btssongsofflinemp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name inside the playlist's asset folder for bundled
 * tracks, or an http(s) address for remote files and live streams.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		AUDIO_FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type = Type.AUDIO_FILE;

	public AudioItem()
	{
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		// A null url is neither an asset nor remote.
		return url != null && !url.contains("://");
	}

	public boolean isRemote()
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean hasPublicUrl()
	{
		return isRemote();
	}

	/**
	 * The last path segment: "http://host/a/b.mp3" gives "b.mp3".
	 */
	public static String baseName(String url)
	{
		// A url without a slash is returned whole, because lastIndexOf gives -1 and the substring
		// starts at 0.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return ObjectUtils.equal(a, b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem)) {
			return false;
		}

		AudioItem other = (AudioItem) o;
		// artist, album and year take no part, so items that differ only in those tags count as
		// equal.
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
			&& ObjectUtils.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type goes by its enum name, and createFromParcel reads the fields back in this same
		// order. Changing one order without the other mixes up the fields.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.url = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static class Builder
	{
		public String url;
		public String title;
		public String description;
		public Type type = Type.AUDIO_FILE;

		/**
		 * artist, album and year stay null in a built item.
		 */
		public AudioItem build()
		{
			AudioItem item = new AudioItem();
			item.url = url;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}
}
