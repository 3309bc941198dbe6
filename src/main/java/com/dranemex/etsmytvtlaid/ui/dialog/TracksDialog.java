/*
 * Shows a list of tracks given through setTracks, under a title from the "TITLE" argument, with a
 * tick on each checked track. Tapping a row passes its index and track to the listener, if one is
 * set, and closes the dialog. Cancel only closes it. Tracks and listener live only in fields, so
 * they must be set on the instance before it is shown.
 */
package com.dranemex.etsmytvtlaid.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.model.ContentItem;

import java.util.List;

public class TracksDialog extends DialogFragment {

  private RecyclerView tracksView;

  private TrackAdapter adapter;

  //Data
  private List<ContentItem> tracks;

  //Listener
  private TrackListener listener;

  public void setListener(TrackListener listener) {
    this.listener = listener;
  }

  /**
   * Keeps the caller's list reference; rows read it directly when bound and clicked.
   */
  public void setTracks(List<ContentItem> tracks) {
    this.tracks = tracks;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.fragment_tracks, null, false);

    tracksView = view.findViewById(R.id.rv_tracks);
    tracksView.setLayoutManager(new LinearLayoutManager(getContext()));

    adapter = new TrackAdapter();
    tracksView.setAdapter(adapter);

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setView(view)
        .setTitle(getArguments().getString("TITLE"))
        .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dismiss();
          }
        });

    return builder.create();
  }

  public interface TrackListener {

    public void onTrackSelected(int index, ContentItem track);
  }

  class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = ((LayoutInflater) TracksDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.list_item_tracks, parent, false);
      return new TrackViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
      holder.bind(position);
    }

    @Override
    public int getItemCount() {
      // A dialog the system recreated has lost its tracks and lists none.
      return tracks == null ? 0 : tracks.size();
    }
  }

  class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout holder;
    private TextView nameView;
    private ImageView checkedIcon;

    /**
     * Set by bind so onClick reports the index of the row currently shown by this recycled holder.
     */
    private int position;

    public TrackViewHolder(View itemView) {
      super(itemView);

      holder = itemView.findViewById(R.id.holder);
      nameView = itemView.findViewById(R.id.txt_name);
      checkedIcon = itemView.findViewById(R.id.img_checked);

      holder.setOnClickListener(this);
    }

    public void bind(int position) {
      this.position = position;

      ContentItem track = tracks.get(position);
      // Appending "" turns the name into text; a null name is shown as "null".
      nameView.setText(track.name + "");
      // Resource id 0 clears the image, so unchecked tracks show no icon rather than a stale tick
      // from a recycled row.
      checkedIcon.setImageResource(track.checked ? R.drawable.ic_check_black_24dp : 0);
    }

    @Override
    public void onClick(View view) {
      // The listener is optional here; the dialog closes whether or not one is set.
      if (listener != null) listener.onTrackSelected(position, tracks.get(position));
      TracksDialog.this.dismiss();
    }

  }
}
