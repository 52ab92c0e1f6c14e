package com.renrino.phoner.controls;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.listeners.AddressDeleteListener;

/** Lets the rows of a list be swiped away to either side; the listener is asked to delete the row's item. */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final AddressDeleteListener listener;

    public SwipeToDeleteCallback(Context context, AddressDeleteListener listener) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onDeleteRequested(viewHolder.getAdapterPosition());
    }
}
