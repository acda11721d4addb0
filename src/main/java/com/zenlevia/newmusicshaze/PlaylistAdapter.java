/*
 * Binds each Playlist entry to a row inflated from the layout id given at construction, putting
 * the item's title in android.R.id.text1 and its description in android.R.id.text2. A row is set
 * activated when the playlist reports its position as the current index. Each RowHolder registers
 * itself as its row's click and context-menu listener and forwards the adapter position to the two
 * listener interfaces, so the owning screen decides what each gesture does. A null playlist counts
 * as empty, and setPlaylist swaps the data and redraws every row.
 */
package com.zenlevia.newmusicshaze;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's entries in a screen's row layout (title, description), marking the current
 * one. A tap plays a row; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ItemContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Inflates the rows with the parent passed but not attached, so the row layout's own layout
     * parameters apply.
     */
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole list and redraws every row; there is no per-item change notification.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist instead of failing.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A playlist is assumed here; this holds because getItemCount returns 0 while playlist is
        // null, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated flag follows isCurrentIndex at bind time; the screen's updateControls
        // calls notifyDataSetChanged, so the flag is re-evaluated after the current index moves.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the row is tapped, not when it was bound, so it still
            // matches the entry after rows move; during an update it can be
            // RecyclerView.NO_POSITION (-1), which is passed on as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
