package com.renrino.phoner.helpers;

import android.view.View;

/** Shows the views of a container once its content is loaded: the body, then a footer. */
public class ViewRevealer {
    public ViewRevealer(View container, View anchor) {
    }

    public void reveal(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void revealFooter(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
