/*
 * Binds each row to the track at the same index of the Playlist it holds, reading items from the
 * list on every bind and keeping no copy. A change to a shared list therefore shows only after
 * setPlaylist or another notify call. RowHolder caches each row's three views and passes taps and
 * context-menu requests, with the row's adapter position, to the two listeners given at
 * construction.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the given layout (ids item_title, item_description and
 * item_state); the current track's row shows the state mark, play or pause after the list's
 * playback state. A tap goes to the ItemClickListener;
 * a long press opens the row's context menu, which the ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the count is then 0, so rows are never bound against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or the same one changed) and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which is needed even for the same instance, because the adapter has
        // no earlier copy to compare against.
        notifyDataSetChanged();
    }

    /** The item at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here; RecyclerView adds it to the parent itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is hidden with GONE, so the title has the row to itself.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the mark's space on every row, so titles line up
        // whether or not a row is current.
        holder.state.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
        // Every state other than Paused, Stopped included, shows the play icon; the icon is set
        // even on rows where it is hidden.
        holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.item_title);
            description = (TextView) row.findViewById(R.id.item_description);
            state = (ImageView) row.findViewById(R.id.item_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the rows are being
            // updated; the listener gets it as it is, and getItem(-1) returns null.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Called from a long press; the listener adds the menu entries for the track at this
            // position, which can likewise be -1.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
