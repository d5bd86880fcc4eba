/*
 * Shows the tracks of one Playlist as RecyclerView rows. Each row reports clicks and long-press
 * menus to its listener with its adapter position; onBindViewHolder reads the playlist's cursor
 * and playback state to bold the current title and pick its icon. A playlist swapped in with
 * setPlaylist redraws all rows at once, while changes to the same playlist's cursor or state show
 * only after the owner notifies the adapter.
 */
package qq.abc4apps.tupac;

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
 * The rows of the audio screen's track list. The current track's title is bold, and its icon
 * shows the playlist's playback state; the screen redraws the list after each state change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null; getItemCount then gives zero rows, so onBindViewHolder is never called against
     * it.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener, final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists can differ in any row.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row that is being
                // removed, and the listener gets that value unchanged.
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press shows this row's context menu through the window, so the chosen item
        // reaches the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // position is below getItemCount, so the item is never null here.
        final AudioItem item = this.playlist.getItemAt(position);
        holder.title.setText(item.title);
        final boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // GONE removes the empty line, so rows without a description are shorter.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        final boolean current = position == this.playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the current row gets a state; every other row gets null, which hides its icon.
        final AudioService.PlaybackState state = current ? this.playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Clearing the image matters because holders are recycled and may still show a
            // previous row's icon.
            holder.state.setImageDrawable(null);
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks the row's views up once, when the holder is created, instead of on every bind.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(final View view) {
            super(view);
            this.title = view.findViewById(R.id.row_title);
            this.description = view.findViewById(R.id.row_description);
            this.state = view.findViewById(R.id.row_state);
        }
    }
}
