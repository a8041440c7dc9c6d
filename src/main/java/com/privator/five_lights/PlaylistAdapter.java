/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. The screen passes the
 * playlist and row layout to the constructor and may swap the playlist later with setPlaylist.
 * Item count, binding and menus all read that one field, so a null playlist shows no rows. Each
 * RowHolder is an inner class, so it reaches the adapter's listeners and playlist. A tap forwards
 * the adapter position. A long press first lets the screen add its items, then appends row
 * commands whose group id names the command and whose item id is the row position.
 */
package com.privator.five_lights;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's items in a RecyclerView, one row each: title, description and, on the
 * current row, a play or pause indicator. Taps and context menus go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** A row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * A row's context menu is being built; the screen adds its items with item id = position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /*
     * The row commands that every screen handles in onContextItemSelected, by group id.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_DOWNLOADED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final: setPlaylist replaces it and may set it to null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * @return the item at the position, or null.
     */
    public AudioItem getItem(int position) {
        // A null playlist gives null for every position; otherwise the playlist's own getItem
        // decides what an out-of-range position gives.
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since nothing here tracks which items differ between the old and the
        // new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params resolve against it.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row shows the playback state; every other row counts as Stopped,
        // whatever the player is doing.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Preparing shows the play icon too, so a track that is still starting already looks
        // started.
        if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // Every branch sets the visibility because holders are recycled, and a reused row
            // would otherwise keep the previous row's icon. INVISIBLE, unlike GONE, keeps the
            // space the icon takes in the row.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One row. A tap goes to the ItemClickListener; a long press builds the row's context menu:
     * the screen's own items, then the row commands that fit the item.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            indicator = (ImageView) row.findViewById(R.id.play_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position rather than the layout position, so it names the item in
            // the adapter's current data.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The screen's items are added first, so they come before the row commands. Every item
            // has order 0, so the menu keeps the order in which items were added.
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // Live sources get no download commands even when cacheable. Play is always offered.
            // Pause, stop and restart appear only on the current row, whatever its playback state.
            boolean downloadable = item.isCacheable() && !item.source.isLive();
            if (downloadable) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            if (downloadable) {
                menu.add(GROUP_PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_play_downloaded);
            }
            if (playlist.isCurrentIndex(position)) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
            }
            if (downloadable) {
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
