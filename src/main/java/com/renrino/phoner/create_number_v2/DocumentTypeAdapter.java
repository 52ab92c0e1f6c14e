/*
 * Lists document types as rows for the user to choose from. Each row shows the document's name. A
 * "recommended" note appears when the document's type is in the recommended list, and the row is
 * marked selected when its type equals the current one. Null lists become empty at construction,
 * so binding and counting need no null checks. A tap passes only the type string to the listener.
 */
package com.renrino.phoner.create_number_v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.R;
import com.renrino.phoner.databinding.ListRowBinding;
import com.renrino.phoner.listeners.BuyClickListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The document types to choose from, one row a document (its name); the recommended ones say so and
 * the current one shows as selected. A tap hands the document's type to the listener.
 */
public class DocumentTypeAdapter extends RecyclerView.Adapter<DocumentTypeAdapter.Row> {
    private final ArrayList<? extends DocumentGeneric> documents;
    private final BuyClickListener listener;
    private final String currentType;
    private final String[] recommendedTypes;

    static class Row extends RecyclerView.ViewHolder {
        final ListRowBinding binding;

        Row(ListRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public DocumentTypeAdapter(ArrayList<? extends DocumentGeneric> documents, BuyClickListener listener, String currentType,
                               String[] recommendedTypes) {
        // A null list shows no rows.
        this.documents = documents == null ? new ArrayList<>() : documents;
        this.listener = listener;
        this.currentType = currentType;
        // A null array means no row is marked recommended.
        this.recommendedTypes = recommendedTypes == null ? new String[0] : recommendedTypes;
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(ListRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        DocumentGeneric document = documents.get(position);
        String type = document.getType();
        row.binding.rowTitle.setText(document.getName());
        // An exact, case-sensitive match against each recommended type.
        boolean recommended = Arrays.asList(recommendedTypes).contains(type);
        // The text is set on every row and only its visibility changes, so recycled rows never
        // keep a stale state.
        row.binding.rowSubtitle.setText(R.string.recommended);
        row.binding.rowSubtitle.setVisibility(recommended ? View.VISIBLE : View.GONE);
        // A null currentType leaves every row unselected, while a null type on a document would
        // throw here.
        row.binding.getRoot().setSelected(type.equals(currentType));
        // The listener receives the type, not the document, so callers map it back themselves.
        row.binding.getRoot().setOnClickListener(v -> listener.onBuyClick(type));
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }
}
