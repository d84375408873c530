/*
 * Binds a Playlist to a RecyclerView: onBindViewHolder reads each row's track through getItem and
 * marks the row for which isCurrentIndex holds. The adapter keeps the playlist reference itself,
 * so a change to its items or current index appears only after the caller calls a notify method.
 * setPlaylist notifies for the whole list. Taps and context menus are forwarded by the ViewHolder,
 * an inner class that reaches the adapter's listeners.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap on a row and the
 * row's long-press context menu are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface MenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        /**
         * The playlist position last bound to this row, since rows are reused for other positions.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            descriptionView = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the position stored at bind time, and needs a non-null itemClickListener.
            itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final MenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, MenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored before anything else so the tap and menu handlers report this row's position.
        holder.position = position;

        // getItem returns null for an index outside the list, so such a row is bound blank instead
        // of failing.
        AudioItem item = playlist.getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;

        holder.titleView.setText(title);
        // Rows are reused, so the description is hidden explicitly when empty; otherwise an
        // earlier row's text and visibility would stay.
        if (description != null && description.length() > 0) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // The current track's row is drawn activated (see audio_list_item_background) and bold.
        boolean current = playlist.isCurrentIndex(position);
        // Both are set on every bind for the same reason: a reused row that was current must be
        // reset.
        holder.itemView.setActivated(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }
}
