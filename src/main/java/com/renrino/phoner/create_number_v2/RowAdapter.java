/*
 * Base for the picker lists. Subclasses supply titleOf, optionally subtitleOf, onRowClicked and
 * getItemCount. onBindViewHolder fills each ListRowBinding row from them and routes a tap back by
 * position.
 */
package com.renrino.phoner.create_number_v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.databinding.ListRowBinding;

/** A picker list: one row a title (and a subtitle when there is one); a tap goes to onRowClicked. */
abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.Row> {
    static class Row extends RecyclerView.ViewHolder {
        final ListRowBinding binding;

        Row(ListRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    abstract String titleOf(int position);

    /**
     * Returns null by default, which hides the subtitle view in every row.
     */
    String subtitleOf(int position) {
        return null;
    }

    abstract void onRowClicked(int position);

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(ListRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(Row holder, int position) {
        holder.binding.rowTitle.setText(titleOf(position));
        String subtitle = subtitleOf(position);
        // The text is set even when it is null, so a recycled row does not keep an older subtitle.
        holder.binding.rowSubtitle.setText(subtitle);
        // A row with a subtitle is made visible again here, because a recycled holder may have
        // been hidden by an earlier bind.
        holder.binding.rowSubtitle.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        // The position is read from the holder at click time, not captured at bind time, so a row
        // that has moved since binding reports its current place.
        holder.binding.rowRoot.setOnClickListener(v -> onRowClicked(holder.getBindingAdapterPosition()));
    }
}
