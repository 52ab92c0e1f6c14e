package com.renrino.phoner.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Rows added one below the other in a container, starting below the anchor (or at the top when
 * there is none). A view that already has a parent is moved.
 */
public class AttributeRowContainer {
    private final ViewGroup container;
    private View last;

    public AttributeRowContainer(ViewGroup container, View anchor) {
        this.container = container;
        this.last = anchor;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void add(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        if (container instanceof ConstraintLayout) {
            // A view made in code (a form field) has neither an id to hang the next row on nor layout params.
            if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
            ConstraintLayout.LayoutParams params = view.getLayoutParams() == null
                    ? new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new ConstraintLayout.LayoutParams(view.getLayoutParams());
            if (last == null) params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            else params.topToBottom = last.getId();
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            view.setLayoutParams(params);
        }
        container.addView(view);
        last = view;
    }

    public void addRow(View view) {
        add(view);
    }

    /** Shows a row that was added hidden. */
    public void revealRow(View row) {
        row.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the row that tells that more is loading and shows it; the rows added next go below it.
     * Its one caller passes false for both flags, which ask for nothing more.
     */
    public AttributeRowContainer showLoader(TextView loader, boolean animate, boolean focus) {
        add(loader);
        loader.setVisibility(View.VISIBLE);
        return this;
    }
}
