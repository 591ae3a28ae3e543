/*
 * A RecyclerView adapter with one TextView row per playlist item, so a holder's adapter position
 * equals the track index passed to the listeners. The highlight comes from isCurrentIndex at bind
 * time. When the current track changes, the caller must notify the adapter before rows restyle;
 * setPlaylist swaps the whole list and redraws every row.
 */
package com.ZalreRix.betaku;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track with its title; the current track stands out. A tap selects a track
 * and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface TrackMenuListener {
		void onTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	private final int currentTrackColor;
	/**
	 * May be null; getItemCount then returns 0, so onBindViewHolder never sees a null playlist.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectListener selectListener,
			TrackMenuListener menuListener, Playlist playlist){
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		// The colour is read once; a theme change later does not affect it.
		this.currentTrackColor = context.getResources().getColor(R.color.current_track);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist){
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount(){
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		return new TrackViewHolder((TextView) this.inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position){
		boolean current = this.playlist.isCurrentIndex(position);
		holder.title.setText(this.playlist.getItem(position).title);
		// Typeface and background are both set on every bind, because recycled holders would
		// otherwise keep another row's styling.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.title.setBackgroundColor(current ? this.currentTrackColor : Color.TRANSPARENT);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackViewHolder(TextView title){
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			title.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view){
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
			// and that value is passed on as it is.
			selectListener.onTrackSelected(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
			menuListener.onTrackContextMenu(menu, this.getAdapterPosition());
		}
	}
}
