/*
 * Adapts a Playlist to a RecyclerView list of rows, each showing an item's title and description.
 * Rows are inflated once per view holder and then rebound as they scroll. A tap and a long press
 * are sent to the two listeners given at construction, with the row's position at the moment of
 * the event. A null playlist is allowed and shows no rows. setPlaylist swaps the data and redraws
 * every row.
 */
package com.mivorio.dev137436.app255810;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item, its title and description. A tap plays the row, a long press
 * opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<BindingViewHolder> {

  /**
   * Receives the adapter position of a tapped row.
   */
  public interface OnTrackClickListener {
    void onTrackClicked(int trackIndex);
  }

  /**
   * Lets the caller fill the context menu of a long-pressed row, given that row's adapter
   * position.
   */
  public interface OnTrackMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackMenuListener menuListener;
  /**
   * May be null; getItemCount then reports 0, so no row is ever bound against it.
   */
  private Playlist playlist;

  TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
      Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds every visible row, since the adapter cannot tell which positions changed between the
    // two playlists.
    notifyDataSetChanged();
  }

  Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row = inflater.inflate(R.layout.audio_track_item, parent, false);
    // The holder is final so both listeners can read its position when the event happens. A
    // recycled holder's position at creation would name the wrong item.
    final BindingViewHolder holder = new BindingViewHolder(new ViewDataBinding(row));
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getAdapterPosition is read at tap time and handed over unchecked.
        clickListener.onTrackClicked(holder.getAdapterPosition());
      }
    });
    row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(BindingViewHolder holder, int position) {
    // No null check is needed here: with a null playlist getItemCount is 0, so binding never
    // happens.
    AudioItem item = playlist.getItem(position);
    View row = holder.binding.getRoot();
    ((TextView) row.findViewById(R.id.track_item_title)).setText(item.title);
    ((TextView) row.findViewById(R.id.track_item_description)).setText(item.description);
  }
}
