/*
 * Binds a Playlist to list rows and builds each row's context menu from the playlist's state and
 * the player cache. Each row is drawn in onBindViewHolder from the playlist and from
 * AudioCacheService's player cache. While attached to a RecyclerView, the adapter listens for
 * local cache broadcasts and redraws every row on each one. Taps and menu creation go through the
 * ViewHolder to the two listeners; the menu listener runs before the adapter appends its own cache
 * and playback actions. setPlaylist swaps the data and redraws, and a null playlist gives an empty
 * list.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of the player screen's list: one a track, the current one marked with its state, a
// cacheable one with its cache state.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the row's adapter position, which can be RecyclerView.NO_POSITION for a row that
     * has no current position.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Called before addItemActions, so any items it adds come first in the menu.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports 0 and no row is bound.
     */
    private Playlist playlist;
    // Redraws the rows when the audio cache changes.
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-binds every row, so cacheStateText is read afresh for each visible track.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Needs no null check: rows are bound only for positions below getItemCount, which is 0
        // without a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Both cases are set because holders are reused, so a row that stops being current must
        // lose the colour; 0 is fully transparent.
        holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.row_current) : 0);
        String state = current ? context.getString(stateText(playlist.state)) : "";
        int cacheState = item.isCacheable() ? cacheStateText(item.uri) : 0;
        if (cacheState != 0) {
            // Example: the current row, while Playing and with its download queued, shows the
            // row_playing text, then " · ", then the cache_row_queued text; a downloaded row that
            // is not current shows only the downloaded text.
            state = (state.length() > 0 ? state + " · " : "") + context.getString(cacheState);
        }
        // Visibility is reset on every bind so a reused holder does not keep an old state line.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        holder.state.setText(state);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.LOADED");
        // Broadcasts sent with CATEGORY_DEFAULT match only because the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on attach and removed in onDetachedFromRecyclerView, so the receiver lives
        // only while a list shows this adapter.
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    // The player screen's cache, as AudioCacheService holds it; null before it is set up.
    private static AudioCacheMap cache() {
        return AudioCacheService.getCache(AudioCacheMap.PLAYER_CACHE);
    }

    /**
     * Gives a string resource id, with 0 meaning no cache text. A cached uri shows the downloaded
     * text whatever its status. QUEUED and DOWNLOADING show their own text. A uri not in the
     * cache, or in any other status, gives 0.
     */
    private static int cacheStateText(String uri) {
        AudioCacheMap cache = cache();
        if (cache == null || !cache.contains(uri)) {
            return 0;
        }
        if (cache.isCached(uri)) {
            return R.string.cache_row_downloaded;
        }
        switch (cache.getStatus(uri)) {
            case QUEUED:
                return R.string.cache_row_queued;
            case DOWNLOADING:
                return R.string.cache_row_downloading;
            default:
                return 0;
        }
    }

    // The actions that the activity's onContextItemSelected handles in groups 11 to 19, each
    // offered where it acts; the item id is the position.
    private void addItemActions(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Live streams never get download actions, even when the item counts as cacheable.
        boolean cacheable = item.isCacheable() && !item.trackType.isLiveStream();
        AudioCacheMap cache = cache();
        boolean cached = cacheable && cache != null && cache.isCached(item.uri);
        // The status is read even for items that cannot be cached, but it is only used together
        // with cacheable.
        CacheItem.CacheState status = (cache != null) ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        boolean downloading = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        // Example: a cached track gets groups 11, 14, 18 and 19. An uncached one with no download
        // under way gets 12, 14 and 18. One that is queued or downloading gets 13, 14 and 18.
        if (cached) {
            menu.add(11, position, 0, R.string.cache_menu_play_downloaded);
        } else if (cacheable && !downloading) {
            menu.add(12, position, 0, R.string.cache_menu_download);
        }
        if (cacheable && downloading) {
            menu.add(13, position, 0, R.string.cache_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.cache_menu_play);
        // Pause and stop are offered only on the current row and only while Playing, not while
        // Paused or Preparing.
        if (playlist.isCurrentIndex(position) && playlist.state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.cache_menu_pause);
            menu.add(17, position, 0, R.string.cache_menu_stop);
        }
        menu.add(18, position, 0, R.string.cache_menu_reset_position);
        if (cached) {
            menu.add(19, position, 0, R.string.cache_menu_delete_download);
        }
    }

    /**
     * Any state besides the three named ones shows the plain current-row text.
     */
    private int stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return R.string.row_playing;
            case Paused:
                return R.string.row_paused;
            case Preparing:
                return R.string.row_preparing;
            default:
                return R.string.row_current;
        }
    }

    /**
     * Inner rather than static, so its handlers can reach the adapter's listeners and
     * addItemActions.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            state = (TextView) view.findViewById(R.id.item_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Both calls get the same position, and the listener's items are added first.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addItemActions(menu, getAdapterPosition());
        }
    }
}
