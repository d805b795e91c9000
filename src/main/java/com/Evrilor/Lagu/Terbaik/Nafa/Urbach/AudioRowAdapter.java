package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks: title and description, the current track marked with its play state.
 * A tap reports the row; a long press opens a context menu that the listener fills.
 */
public class AudioRowAdapter extends RecyclerView.Adapter<AudioRowAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioRowAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		holder.descriptionView.setText(item != null ? item.description : "");
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
		holder.itemView.setSelected(current);
		if (current && playlist.state == AudioService.State.Playing)
		{
			holder.stateView.setImageResource(R.drawable.ic_play);
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else if (current && playlist.state == AudioService.State.Paused)
		{
			holder.stateView.setImageResource(R.drawable.ic_pause);
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else
			holder.stateView.setVisibility(View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;
		final ImageView stateView;

		RowHolder(View view)
		{
			super(view);
			titleView = view.findViewById(R.id.title);
			descriptionView = view.findViewById(R.id.description);
			stateView = view.findViewById(R.id.play_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			if (itemClickListener != null)
				itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (contextMenuListener != null)
				contextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
