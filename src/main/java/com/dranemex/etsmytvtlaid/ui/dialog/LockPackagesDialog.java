/*
 * Shows a dialog listing packages from ContentManager, each with a checkbox marking it locked.
 * Lock state lives in shared preferences as a string set of package ids under
 * "SP_VAR_LOCKED_PACKAGES_SET". Binding a row reads that set to tick its checkbox, and every
 * toggle copies the set, adds or removes the id and writes it back at once. The list starts empty
 * and is swapped for the loaded one when the callback arrives. OK only notifies the listener,
 * since changes are already saved.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.etsmytvtlaid.AppPrefs;
import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.data.ContentManager;
import com.dranemex.etsmytvtlaid.data.model.Category;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockPackagesDialog extends DialogFragment {

  private RecyclerView packageList;
  private List<Category> packages;

  private PackageAdapter adapter;

  private ConfirmListener listener;

  public void setListener(ConfirmListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.fragment_lock_packages, null);

    packageList = view.findViewById(R.id.rv_categories);
    // Starts empty so the adapter can count items before the load finishes.
    packages = new ArrayList<>();

    packageList.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapter = new PackageAdapter();
    packageList.setAdapter(adapter);


    // On success the whole list is replaced and redrawn; on error a toast shows and the list stays
    // empty.
    ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
      @Override
      public void onLoaded(List<Category> packages) {
        // The adapter reads this field directly, so swapping the reference and notifying is enough
        // to redraw.
        LockPackagesDialog.this.packages = packages;
        adapter.notifyDataSetChanged();
      }

      @Override
      public void onError(Exception e) {
        Toast.makeText(getActivity(), R.string.txt_error, Toast.LENGTH_SHORT).show();
      }
    }, false);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(view)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // setListener must have been called before OK is tapped, as there is no null check
            // here.
            listener.onConfirmed();
          }
        });
    builder.setTitle(R.string.txt_lock_packages);

    return builder.create();
  }


  public interface ConfirmListener {

    public void onConfirmed();
  }

  class PackageAdapter extends RecyclerView.Adapter<PackageViewHolder> {

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = ((LayoutInflater) LockPackagesDialog.this.getActivity()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.lock_packages_list_item, parent, false);

      return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
      holder.bind(position);
    }

    @Override
    public int getItemCount() {
      return packages.size();
    }
  }

  private class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout holder;
    private TextView nameView;
    private CheckBox checkBox;

    /**
     * Set in bind and read by the checkbox listener to find which package was toggled.
     */
    private int position;

    public PackageViewHolder(View itemView) {
      super(itemView);

      holder = itemView.findViewById(R.id.holder);
      nameView = itemView.findViewById(R.id.txt_package_name);
      checkBox = itemView.findViewById(R.id.cbx_locked);

      // This also fires when bind calls setChecked with a changed state. In that case it re-adds
      // or removes the same id, so the saved set ends up unchanged.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          // Work on a copy: the set returned by SharedPreferences must not be modified
          Set<String> lockedIds = new HashSet<String>(AppPrefs.getPrefs(LockPackagesDialog.this.getContext())
              .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>()));

          // Ids are stored as strings, so package id 7 is saved as "7".
          if (isChecked) lockedIds.add(packages.get(position).id + "");
          else {
            lockedIds.remove(packages.get(position).id + "");
          }


          // apply updates the in-memory preferences at once, so the next bind's isLocked already
          // sees the change.
          AppPrefs.getPrefs(LockPackagesDialog.this.getContext()).edit()
              .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", lockedIds)
              .apply();
        }
      });
      holder.setOnClickListener(this);
    }

    /**
     * Matches the id's string form against each stored entry, e.g. 7 matches "7"; an empty or
     * missing set gives false.
     */
    private boolean isLocked(int id) {
      Set<String> lockedIds = AppPrefs.getPrefs(LockPackagesDialog.this.getContext())
          .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

      for (String item : lockedIds) {
        if (item.equals(id + "")) return true;
      }

      return false;
    }

    /**
     * position must be stored before setChecked, because setChecked can fire the change listener,
     * which reads it.
     */
    public void bind(int position) {
      this.position = position;

      checkBox.setChecked(isLocked(packages.get(position).id));
      nameView.setText(packages.get(position).name);
    }

    /**
     * Tapping anywhere on the row flips the checkbox, which saves the change through the same
     * listener.
     */
    @Override
    public void onClick(View view) {
      if (view == holder) {
        checkBox.setChecked(!checkBox.isChecked());
      }
    }
  }

}
