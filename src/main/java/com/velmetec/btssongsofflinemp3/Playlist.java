/*
 * Holds a track list with its play order and current position. PlaylistExpander builds one from
 * parallel arrays, and PlaylistLoader reads or writes one as a JSON file. advance and previous
 * walk the play order, which is shuffledItems only in SHUFFLE mode and only while it has as many
 * entries as items, and then turn the result back into an index into items. save writes the
 * shuffled order as indexes into items, and load rebuilds it from those indexes after all items
 * are read. The Playlist(PlaylistLoader, Context) constructor needs a loader that holds a
 * playlist, either from a finished load or from its constructor.
 */
package com.velmetec.btssongsofflinemp3;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play order, modes and current position. position indexes
 * items; in SHUFFLE mode the play order is shuffledItems.
 */
public class Playlist
{
	/**
	 * Written with name() and read back with valueOf, so renaming a constant breaks files that
	 * were already saved.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * ONE_TRACK repeats only on COMPLETED advances, while ALL_TRACKS wraps at both ends in advance
	 * and previous.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum SourceType { AUTOMATIC, MANUAL }

	/**
	 * Only COMPLETED together with ONE_TRACK behaves differently; MANUAL always moves along the
	 * play order.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Numbers the playlists built without an id. */
	private static int counter;

	/**
	 * size() treats null as empty, because this public field can be reassigned.
	 */
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Holds the same AudioItem objects as items in another order; it stays null until shuffle()
	 * runs or a load finds a "shuffled" array.
	 */
	public List<AudioItem> shuffledItems;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String folder;
	public String ownerClassName;
	public String name;
	public String id;
	public String title;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public SourceType sourceType = SourceType.AUTOMATIC;
	public long expandedTime;
	/**
	 * -1 means there is no current track; from there both advance and previous go to the first
	 * track of the play order.
	 */
	public int position = -1;
	/**
	 * save does not write this and the loader constructor does not copy it, so after a reload it
	 * starts as Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	public Playlist()
	{
	}

	/**
	 * The playlist a loader has read.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// The lists are shared with the loaded playlist, not copied, and playerState is the only
		// field not taken over.
		Playlist loaded = loader.playlist;
		items = loaded.items;
		shuffledItems = loaded.shuffledItems;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		folder = loaded.folder;
		ownerClassName = loaded.ownerClassName;
		name = loaded.name;
		id = loaded.id;
		title = loaded.title;
		description = loaded.description;
		author = loaded.author;
		link = loaded.link;
		imageUrl = loaded.imageUrl;
		sourceType = loaded.sourceType;
		expandedTime = loaded.expandedTime;
		position = loaded.position;
	}

	/**
	 * A screen has saved state once it has stored its player state in its own preferences.
	 */
	public static boolean hasSavedState(Context context)
	{
		// Uses the activity's own preferences file, so a Context that is not an Activity always
		// gives false.
		return context instanceof Activity
			&& ((Activity) context).getPreferences(Context.MODE_PRIVATE).contains("playerState");
	}

	public static void resetCounter()
	{
		// Restarts the ids from PlaylistExpander(Context) at playlist_0, so ids built afterwards
		// can repeat earlier ones.
		counter = 0;
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index)
	{
		// False for -1 even while position is -1, so it picks out only a real track.
		return index == position && isValidIndex(index);
	}

	public AudioItem itemAt(int index)
	{
		// An out-of-range index gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String keyAt(int index)
	{
		AudioItem item = itemAt(index);
		// The track's url serves as its key, and a bad index gives null.
		return item != null ? item.url : null;
	}

	public AudioItem currentItem()
	{
		return itemAt(position);
	}

	public int currentIndex()
	{
		return position;
	}

	public void setCurrentIndex(int index)
	{
		// There is no range check; an out-of-range index makes currentItem() null and makes
		// advance start from the first track.
		position = index;
	}

	/**
	 * Same screen's playlist: same owner and same asset folder.
	 */
	public boolean matches(Playlist other)
	{
		// ObjectUtils.equal lets two null owners or two null folders match.
		return other != null && ObjectUtils.equal(ownerClassName, other.ownerClassName)
			&& ObjectUtils.equal(folder, other.folder);
	}

	public void shuffle()
	{
		// Works on a copy so the listed order stays intact; call it again after items change, or
		// playOrder falls back to items once the sizes differ.
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems);
	}

	private List<AudioItem> playOrder()
	{
		// A shuffled list whose size differs from items is ignored in favour of items.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == size()) {
			return shuffledItems;
		}

		return items;
	}

	/**
	 * Moves to the next track in play order. A finished track is played again with ONE_TRACK;
	 * past the last track only ALL_TRACKS goes on, from the first. Returns false when there is no
	 * track to play, leaving the position as it was.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (size() == 0) {
			return false;
		}

		// Repeating one track leaves position unchanged but still returns true, so the caller
		// plays the same item again.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
			return true;
		}

		List<AudioItem> order = playOrder();
		// Finds the current item in the play order: for items [A,B,C] shuffled as [C,A,B] with
		// position 0 (A), the order index is 1 and next is 2, which is B, so position becomes 1.
		int next = isValidIndex(position) ? order.indexOf(items.get(position)) + 1 : 0;
		// Past the end, OFF and ONE_TRACK stop here (ONE_TRACK reaches this point on MANUAL
		// advances) and ALL_TRACKS wraps to order index 0.
		if (next >= size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}

			next = 0;
		}

		// Converts back to an index into items, because position always indexes items and never
		// the shuffled list.
		position = items.indexOf(order.get(next));
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the
	 * last. Returns false when the position stays.
	 */
	public boolean previous()
	{
		if (size() == 0) {
			return false;
		}

		List<AudioItem> order = playOrder();
		// With no current track, previous goes to the first track of the play order, not the last.
		int prev = isValidIndex(position) ? order.indexOf(items.get(position)) - 1 : 0;
		if (prev < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}

			// Wraps to the end: with size 3 this gives order index 2, the last track in play
			// order.
			prev = size() - 1;
		}

		position = items.indexOf(order.get(prev));
		return true;
	}

	/**
	 * Builds a playlist from a screen's track arrays.
	 */
	public static class PlaylistExpander
	{
		/**
		 * build does not check this state, so a cancelled expansion still builds with the items
		 * added so far.
		 */
		public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

		private final String id;
		private final String title;
		public String folder;
		public String ownerClassName;
		public String description;
		public String author;
		public String link;
		public String imageUrl;
		public List<AudioItem> items;
		/**
		 * volatile so that a cancel() from another thread is seen by the loop in addTracks.
		 */
		public volatile ExpandState state = ExpandState.PENDING;
		/**
		 * Set only when addTracks finishes, so it stays 0 after a cancel; build copies it into
		 * expandedTime.
		 */
		public long timestamp;
		public SourceType source = SourceType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context)
		{
			// Each call takes the next number, for example playlist_0 and then playlist_1, and
			// leaves the title null.
			this("playlist_" + counter++, null);
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per index of the four arrays, which must have the same length. A cancel
		 * stops the loop and leaves the state CANCELLED.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Replaces any earlier list, so calling this twice does not append.
			state = ExpandState.RUNNING;
			items = new ArrayList<>();
			// Arrays of unequal length add nothing, but the state still ends as FINISHED with an
			// empty list.
			if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) {
						return this;
					}

					AudioItem.Builder builder = new AudioItem.Builder();
					builder.url = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					// A type name must match an AudioItem.Type constant exactly; otherwise valueOf
					// throws out of this method and the state stays RUNNING.
					builder.type = AudioItem.Type.valueOf(types[i]);
					items.add(builder.build());
				}
			}

			timestamp = System.currentTimeMillis();
			state = ExpandState.FINISHED;
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			// Without addTracks, items is null and the playlist keeps its own empty list.
			if (items != null) {
				playlist.items = items;
			}

			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.sourceType = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandedTime = timestamp;
			// The shuffle is drawn again here, so each build in SHUFFLE mode gives a new order.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

			return playlist;
		}

		public void cancel()
		{
			// Only marks the state; addTracks checks it before each track.
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		/**
		 * A caller on another thread cancels by setting CANCELLED here, and volatile makes load
		 * see the change.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * Time of the last save, or the savedTime that load read back.
		 */
		public long savedTimeMillis;
		/**
		 * Null until a load finishes or the constructor supplies one; save needs it to be
		 * non-null.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when the file
		 * holds no playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Stops at end of file or once cancelled, so a cancel leaves the bytes only partly
				// read.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}

			// A cancelled load returns without throwing and without setting playlist, so the
			// caller must check the state.
			if (isCancelled()) {
				return;
			}

			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist();
				// save omits null fields because org.json's put with a null value removes the key,
				// so optional fields are read with a null default.
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.name = json.optString("name", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.link = json.optString("link", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.folder = json.optString("folder", null);
				// These fields are required: a missing one or an unknown enum name throws, and the
				// catch below turns it into an IOException.
				loaded.ownerClassName = json.getString("ownerClassName");
				loaded.sourceType = SourceType.valueOf(json.getString("sourceType"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.expandedTime = json.getLong("expandedTime");
				// position is not checked against the items read here; an out-of-range value just
				// means there is no current item.
				loaded.position = json.getInt("position");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.url = entry.getString("url");
					item.title = entry.optString("title", null);
					item.description = entry.optString("description", null);
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					item.type = AudioItem.Type.valueOf(entry.getString("type"));
					loaded.items.add(item);
				}

				JSONArray order = json.optJSONArray("shuffled");
				if (order != null) {
					loaded.shuffledItems = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						// Rebuilds the shuffled order from indexes into items, so it holds the
						// very same objects; an index such as -1 throws IndexOutOfBoundsException
						// and fails the load.
						loaded.shuffledItems.add(loaded.items.get(order.getInt(i)));
					}
				}

				// playlist is set only after everything has parsed, so a failed load keeps any
				// earlier playlist.
				savedTimeMillis = json.getLong("savedTime");
				playlist = loaded;
				state = LoadState.FINISHED;
			}
			catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
				state = LoadState.FAILED;
				throw new IOException(filename + " holds no playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("imageUrl", playlist.imageUrl);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				// Enums are written by name to match the valueOf calls in load.
				json.put("sourceType", playlist.sourceType.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("expandedTime", playlist.expandedTime);
				json.put("position", playlist.position);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}

				json.put("items", array);
				if (playlist.shuffledItems != null) {
					JSONArray order = new JSONArray();
					for (AudioItem item : playlist.shuffledItems) {
						// Each shuffled item is written as its index into items: items [A,B,C]
						// shuffled as [C,A,B] are saved as [2,0,1].
						order.put(playlist.items.indexOf(item));
					}

					json.put("shuffled", order);
				}

				// The same timestamp goes into both the file and savedTimeMillis, so a later load
				// reads back this value.
				savedTimeMillis = System.currentTimeMillis();
				json.put("savedTime", savedTimeMillis);
				// MODE_PRIVATE replaces the whole file; an IOException while opening or writing
				// passes through uncaught and leaves the state RUNNING.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}

				state = LoadState.FINISHED;
			}
			catch (JSONException e) {
				// Only JSONException from building the object sets FAILED here.
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
