package com.renrino.phoner.controls;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.listeners.SwipeListener;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;

import java.util.List;

/** Lets the rows of a bundle list be swiped to either side; the listener gets the row's index. */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final SwipeListener listener;

    public SwipeCallback(Context context, List<UserBundle> items, SwipeListener listener) {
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
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}
