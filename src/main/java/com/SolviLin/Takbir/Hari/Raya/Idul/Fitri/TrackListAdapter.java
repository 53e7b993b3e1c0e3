/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the current playlist, which
 * setPlaylist swaps before rebinding every row. Each holder gets its click and context-menu
 * listeners once, at creation, and looks up its position only when an event fires, so a recycled
 * holder reports the row it shows now. onBindViewHolder reads the playlist's current index and
 * playerState to mark that row.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist screen: title, description when there is one, and the playing state on the
 * playlist's current row. A row click and a row context menu go to the screen's listeners.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView indicator;
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			indicator = (ImageView) itemView.findViewById(R.id.audio_row_indicator);
			title = (TextView) itemView.findViewById(R.id.audio_row_title);
			description = (TextView) itemView.findViewById(R.id.audio_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, in which case every reader sees an empty list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The position is read when the event fires rather than captured at creation;
					// it can be RecyclerView.NO_POSITION while a change is pending.
					clickListener.onTrackClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (menuListener != null) {
					menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null item leaves the holder's previous content in place.
		if (item == null) {
			return;
		}
		holder.title.setText(item.title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE collapses an empty description so that the title sits alone.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		int icon = 0;
		// Only the current index gets an icon: play while Preparing or Playing, pause while
		// Paused, and none in any other state.
		if (position == playlist.getCurrentIndex()) {
			switch (playlist.playerState) {
			case Preparing:
			case Playing:
				icon = R.drawable.ic_play_arrow_black_24dp;
				break;
			case Paused:
				icon = R.drawable.ic_pause_black_24dp;
				break;
			default:
				break;
			}
		}
		holder.indicator.setImageResource(icon);
		// INVISIBLE, unlike GONE, keeps the indicator's space, so a row does not shift when its
		// icon comes and goes.
		holder.indicator.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
		// The current row is marked selected whatever the player state, including when stopped.
		holder.itemView.setSelected(position == playlist.getCurrentIndex());
	}
}
