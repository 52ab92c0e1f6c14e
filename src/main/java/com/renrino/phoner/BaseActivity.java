package com.renrino.phoner;

import android.os.Bundle;
import android.view.View;

/** A {@link BaseActivity2} that may hide the header's back button. */
public class BaseActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (baseBinding != null) baseBinding.baseBack.setVisibility(showsNavigationUp() ? View.VISIBLE : View.GONE);
    }

    public boolean showsNavigationUp() {
        return true;
    }

    /** Whether the screen shows the ad banner (this build shows no ads). */
    public boolean shouldShowBanner() {
        return true;
    }

    /** This screen started another one over it. */
    public void onChildActivityStarted() {
        applyForwardTransition();
    }
}
