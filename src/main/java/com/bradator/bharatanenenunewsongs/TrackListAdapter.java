/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read straight from the
 * playlist, which setPlaylist swaps before redrawing every row. Each holder gets its click and
 * context-menu listeners once, at creation, and asks for its adapter position only when an event
 * fires, so a recycled row reports the track it shows now. The current track's row shows
 * playlist.playerState as text, and every other row hides its state view.
 */
package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks with the row layout it is given: each row shows its track's title and
 * description, and the current track's row its play state. A tap selects a track; a long press
 * opens the row's context menu, whose items reach the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Gets the adapter position of a tapped row, which can be RecyclerView.NO_POSITION if the data
     * changed before the next layout.
     */
    interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain the row_title, row_description and row_state
     * TextViews.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports zero tracks and getItem null.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, TrackSelectListener selectListener, TrackContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies its layout params.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, since the holder has none yet when it is
                // created and its position changes as rows move.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Assumes the playlist is not null, which holds because getItemCount reports zero without
        // one and no row is then bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A rebound row must hide its state view again, or a recycled row would keep another
        // track's state.
        if (playlist.isCurrentIndex(position)) {
            holder.state.setText(stateText(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    private static int stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.state_preparing;
            case Playing:
                return R.string.state_playing;
            case Paused:
                return R.string.state_paused;
            default:
                // Every state other than the three above shows as stopped.
                return R.string.state_stopped;
        }
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }
}
