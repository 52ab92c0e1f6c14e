package com.renrino.phoner.helpers;

import android.view.View;
import android.view.ViewGroup;

/** The rows of a form, in the order they are added, in a container inside the screen's root view. */
public class AttributeRowContainer {
    private final ViewGroup container;

    public AttributeRowContainer(ViewGroup container, View root) {
        this.container = container;
    }

    /** Adds a row at the end; a view that sits elsewhere (or already in the container) is moved there. */
    public void add(View row) {
        if (row.getParent() instanceof ViewGroup) ((ViewGroup) row.getParent()).removeView(row);
        container.addView(row);
    }
}
