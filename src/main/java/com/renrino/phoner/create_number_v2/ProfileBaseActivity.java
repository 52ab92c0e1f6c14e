package com.renrino.phoner.create_number_v2;

import com.renrino.phoner.BaseActivity2;

/** A screen of the compliance flow that may leave out the header, and leaves with the back slide. */
public class ProfileBaseActivity extends BaseActivity2 {

    protected boolean shouldShowToolbar() {
        return true;
    }

    @Override
    protected boolean hasToolbar() {
        return shouldShowToolbar();
    }

    public void applyExitTransition() {
        applyBackTransition();
    }
}
