/*
 * Binds each track of the current Playlist into a row inflated from the layout given to the
 * constructor. Rows read the playlist's current index and player state when they are bound, so
 * after those change a caller must call setPlaylist or a notify method for the rows to repaint.
 * Taps and context-menu creation are forwarded to the two listener interfaces with the row's
 * adapter position.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist. The current track's title is bold, with an icon when it is
 * playing or paused. A tap selects a track; a long press opens its context menu, whose items
 * reach Activity.onContextItemSelected.
 */
final class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    interface ItemClickListener {
        void onTrackSelected(int position);
    }

    interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null shows an empty list.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since every row may differ under the new playlist.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout params of the row's root apply.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Only positions below getItemCount are bound, so playlist is non-null here. The item may
        // still be null, and then the title is blank.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText((item != null) ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // The description and state views are optional in the row layout; findViewById gives null
        // when a layout lacks them.
        if (holder.description != null) {
            String description = (item != null) ? item.description : null;
            holder.description.setText(description);
            // A missing or empty description is hidden instead of leaving a blank line.
            holder.description.setVisibility((description == null || description.length() == 0)
                    ? View.GONE : View.VISIBLE);
        }

        if (holder.state != null) {
            // Only the current row shows an icon; Preparing and Stopped show none, even on the
            // current track.
            if (current && playlist.playerState == AudioService.PlayerState.Playing) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because a recycled row may still show an icon from its
                // previous position.
                holder.state.setVisibility(View.GONE);
            }
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the adapter is updating; the
            // listener receives it unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
