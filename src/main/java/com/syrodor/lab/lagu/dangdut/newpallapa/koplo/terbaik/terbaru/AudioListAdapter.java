package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a player screen: a row per track showing its title, the current track in
 * bold. A tap on a row goes to the TrackClickListener. A long press opens the row's context menu,
 * built by the ContextMenuBuilder; for a remote file (not a live stream) it also offers the cache
 * actions: download and play (menu group 11), download (12), cancel the download (13) and delete
 * the downloaded file (19). Item ids are track indexes.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuBuilder {
        void buildContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuBuilder menuBuilder,
                            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the row count and every row may change.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public int getItemCount() {
        // With no playlist there are no rows, so an adapter created before the playlist loads
        // shows an empty list.
        return (playlist != null) ? playlist.size() : 0;
    }

    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    /**
     * The listeners keep this bind's position and item until the row is bound again.
     */
    public void onBindViewHolder(RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            // A missing item leaves the row as it was last bound.
            return;
        }
        // A null or empty title shows the URL instead.
        holder.title.setText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.url);
        // playlist is non-null here because the item came from it.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The builder's items come first. The cache items follow, with the track index as
                // item id and the group ids the menu handler must check.
                menuBuilder.buildContextMenu(menu, position);
                // Live streams get no cache items, even over http.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        });
    }
}
