/*
 * Binds a Playlist to RecyclerView rows and reads each item through the playlist by position at
 * bind time. Rows change only when the screen calls setPlaylist or another notify method. Taps and
 * context-menu requests go to the two optional listeners with the holder's adapter position at
 * that moment.
 */
package com.mivorio.dev542547.app943782;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist with the screen's row layout: each row has a title (the url when the title is
 * empty) in row_title and the description in row_description. The current row is activated and
 * its title bold. A tap and a long press are passed to the screen with the adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/** Fills a row's context menu: the group id selects the action, the item id is the position. */
	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * Kept by reference and may be null; a null playlist shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context ctx, OnItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(ctx);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist, which may be null. */
	public void setPlaylist(Playlist p) {
		playlist = p;
		// Every row is rebound, since the new playlist may differ in size and current index.
		notifyDataSetChanged();
	}

	/** The item at i, or null for a bad index or no playlist. */
	public AudioItem getItem(int i) {
		return playlist != null ? playlist.getItem(i) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// current is worked out again on each bind. When currentIndex moves, the old and new rows
		// need a notify to update their bold and activated state.
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		String title = item != null ? item.title : null;
		// For example, an item with title "" and url "a.mp3" shows "a.mp3". A missing item shows
		// an empty title.
		if (title == null || title.length() == 0) {
			title = item != null ? item.url : "";
		}
		String description = item != null ? item.description : null;
		holder.titleView.setText(title);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(description);
		// GONE rather than INVISIBLE, so a row without a description shrinks to its title.
		holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// The activated state lets the row layout's background selector mark the current track.
		holder.itemView.setActivated(current);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		RowHolder(View row) {
			super(row);
			titleView = row.findViewById(R.id.row_title);
			descriptionView = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// getAdapterPosition returns NO_POSITION (-1) while a layout is pending or after
				// the row is removed, and the listener receives -1 then.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuCreator != null) {
				// The position passed here is the same one the adapter bound to this row.
				menuCreator.onCreateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
