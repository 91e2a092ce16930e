/*
 * Feeds a RecyclerView from a Playlist: the row count and each row's title come from the playlist,
 * and the row at the playlist's current index is drawn in bold. Each ViewHolder registers itself
 * as its row's click and context-menu listener and passes the adapter position on to the two
 * callbacks given to the constructor. setPlaylist swaps the list and redraws every row, and a null
 * playlist shows no rows.
 */
package com.velmetec.btssongsofflinemp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, the current track in bold. A tap plays the row's track and
 * a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClicked(int position);
	}

	public interface OnTrackMenuListener
	{
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn because the new list may differ in size and in current index.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// There is no null check here because RecyclerView only binds positions below
		// getItemCount, and that count is 0 while the playlist is null.
		holder.title.setText(playlist.itemAt(position).title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be NO_POSITION (-1) while the list is being updated, and that
			// value is passed on to the listener unchanged.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
