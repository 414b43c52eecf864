/*
 * Shows a Playlist in a RecyclerView. onCreateViewHolder inflates the configured row layout into a
 * TrackViewHolder, and onBindViewHolder fills that holder's title, description and play marker
 * from the playlist item at its position. The holder forwards clicks and context-menu requests to
 * the listeners given to the constructor. A null playlist gives an empty list, and setPlaylist
 * swaps the playlist and redraws every row.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    private Playlist playlist;
    private final int itemLayoutId;
    private LayoutInflater inflater;
    private String trackNumberFormat;
    /**
     * When true, descriptions are parsed as HTML and shown as plain text with the markup removed.
     */
    private boolean htmlDescriptions;

    private OnItemClickListener itemClickListener;
    private OnItemContextMenuListener contextMenuListener;

    /**
     * Holds one row; any of its three views is null when the layout lacks that id, and binding
     * skips such views.
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null, descriptionView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            playMarker = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            // Passes the raw adapter position, which RecyclerView reports as NO_POSITION while a
            // row is being removed; the click listener must be non-null.
            itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // The same position rule as onClick applies; the context-menu listener must be
            // non-null once a menu is requested.
            contextMenuListener.onItemContextMenu(menu, position);
        }
    }

    public PlaylistAdapter(Context context, final OnItemClickListener itemClickListener, final OnItemContextMenuListener contextMenuListener,
                           Playlist playlist, int itemLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.itemLayoutId = itemLayoutId;
        Resources res = context.getResources();
        // Format with one integer placeholder, filled with the 1-based track number for untitled
        // items.
        this.trackNumberFormat = res.getString(R.string.track_n);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public Object getItem(int position) {
        if (this.playlist != null) {
            return this.playlist.getItem(position);
        } else {
            return null;
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items move and do not follow a track.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder h = (TrackViewHolder) holder;

        if (this.playlist != null && h != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                if (h.titleView != null) {
                    String title = item.title;
                    // An untitled item at position 2 in a three-item list shows the track format
                    // with 3; a lone untitled item gets the single-track title instead.
                    if (title != null && title.length() > 0) {
                        h.titleView.setText(title);
                    } else if (getItemCount() > 1) {
                        // "Track %d" is used only when the resource string is null.
                        h.titleView.setText(String.format((trackNumberFormat != null ? trackNumberFormat : "Track %d"), position + 1));
                    } else {
                        h.titleView.setText(R.string.single_track_default_title);
                    }
                }
                if (h.descriptionView != null) {
                    if (htmlDescriptions) {
                        if (item.description != null && item.description.length() > 0) {
                            // Html.fromHtml parses the markup and toString drops its styling,
                            // leaving plain text.
                            h.descriptionView.setText(Html.fromHtml(item.description).toString());
                            h.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // Rows are recycled, so an empty description clears the old text and
                            // collapses the view with GONE.
                            h.descriptionView.setText("");
                            h.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            h.descriptionView.setText(item.description);
                            h.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            h.descriptionView.setText("");
                            h.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                if (h.playMarker != null) {
                    // Only the current item shows a marker, with its icon taken from
                    // playbackState: Stopped, Paused, or any other state shown as playing.
                    if (this.playlist.isCurrent(position)) {
                        if (this.playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            h.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (this.playlist.playbackState == AudioService.PlaybackState.Paused) {
                            h.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            h.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        h.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the marker's space reserved, unlike GONE.
                        h.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (h.titleView != null) {
                    // A null item still overwrites the row's text, so no stale text from a
                    // recycled row remains.
                    h.titleView.setText("Error: item " + position + " is null");
                }
                if (h.descriptionView != null) {
                    h.descriptionView.setText("");
                }
            }
        }
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, because RecyclerView adds the
        // view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutId, parent, false);
        return new TrackViewHolder(view);
    }
}
