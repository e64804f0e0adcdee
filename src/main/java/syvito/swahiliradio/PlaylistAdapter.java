/*
 * Binds each position of the held Playlist to a row inflated from layoutResId, and RowHolder finds
 * the row's title, description and optional status views once per row. A tap or long press is
 * passed on with the holder's position as read at that moment. The playlist and cache notifier can
 * be replaced later, and each replacement redraws every row. The status text is filled in only
 * when the layout has a row_status view. It comes from the cache notifier, or reads NONE when
 * there is no notifier.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout: the title, the description, and for the
 * podcast lists the cache state. The current track's row is marked activated. A tap on a row
 * goes to the ItemClickListener, a long press builds the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutResId;
    private Playlist playlist;
    /**
     * May stay null. Rows then show the NONE state, so layouts without a status column can skip
     * it.
     */
    private AudioCacheNotifier cacheNotifier;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int layoutResId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    /**
     * For layouts with a status column, where each row shows the cache state of its track.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, AudioCacheNotifier cacheNotifier, int layoutResId)
    {
        this(context, clickListener, menuListener, playlist, layoutResId);
        this.cacheNotifier = cacheNotifier;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws all rows, because the new list can differ at every position and no per-item diff
        // is made.
        notifyDataSetChanged();
    }

    public void setCacheNotifier(AudioCacheNotifier cacheNotifier)
    {
        this.cacheNotifier = cacheNotifier;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Null when there is no playlist. onBindViewHolder is not reached in that case, because
        // getItemCount then returns 0.
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows are recycled, so visibility is set both ways on every bind. A null or empty
        // description hides the view instead of leaving a blank line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // findViewById gives null when the layout has no row_status view, so only status layouts
        // get a cache label.
        if (holder.status != null)
        {
            CacheItem.CacheState state = (cacheNotifier != null ? cacheNotifier.getItemStatus(item.uri) : CacheItem.CacheState.NONE);
            holder.status.setText(state.getLabel(context));
        }
        // Set to true or false on every bind, so a recycled row doesn't keep the mark from the
        // track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            status = (TextView)row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read when the tap happens, not when the row was bound, so it follows
            // any moves made since binding.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            if (menuListener != null) menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
