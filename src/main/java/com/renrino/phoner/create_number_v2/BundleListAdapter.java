/*
 * Lists the bundles of one country as rows. The constructor keeps only the bundles whose country
 * matches the code it is given. Each row shows the bundle's description and a status label taken
 * from a fixed table. A tap hands the row's bundle to the listener. Callers can drop a row with
 * removeItem or redraw rows through the notify wrappers.
 */
package com.renrino.phoner.create_number_v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.R;
import com.renrino.phoner.databinding.VerificationRowBinding;
import com.renrino.phoner.listeners.BundleClickListener;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;

import java.util.ArrayList;
import java.util.List;

/** The bundles of one country: name and status; a tap hands the bundle to the listener. */
public class BundleListAdapter extends RecyclerView.Adapter<BundleListAdapter.Row> {
    /**
     * Indexed by the bundle's status: 0, 1 and 2 all read as processing, 3 approved, 4 rejected, 5
     * expired; a status outside 0 to 5 throws when its row is bound.
     */
    private static final int[] STATUS_NAMES = {R.string.processing, R.string.processing, R.string.processing,
            R.string.approved, R.string.rejected, R.string.expired};
    private final List<UserBundle> items = new ArrayList<>();
    private final BundleClickListener listener;

    static class Row extends RecyclerView.ViewHolder {
        final VerificationRowBinding binding;

        Row(VerificationRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public BundleListAdapter(String countryCode, ArrayList<UserBundle> bundles, BundleClickListener listener) {
        // A null countryCode matches no bundle and leaves the list empty; the bundles list itself
        // must not be null.
        for (UserBundle bundle : bundles) if (bundle.country.equals(countryCode)) items.add(bundle);
        this.listener = listener;
    }

    public List<UserBundle> getItems() {
        return items;
    }

    /**
     * The index is a position in the filtered list, not in the list given to the constructor.
     */
    public void removeItem(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(int index) {
        notifyItemChanged(index);
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(VerificationRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        UserBundle bundle = items.get(position);
        row.binding.rowTitle.setText(bundle.description);
        // Set visible on every bind because a recycled row may come in with the subtitle hidden.
        row.binding.rowSubtitle.setVisibility(View.VISIBLE);
        row.binding.rowSubtitle.setText(STATUS_NAMES[bundle.status]);
        // The lambda captures the bundle bound at this position, so the listener gets that object
        // even after later removals shift positions.
        row.binding.getRoot().setOnClickListener(v -> listener.onBundleClicked(bundle));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
