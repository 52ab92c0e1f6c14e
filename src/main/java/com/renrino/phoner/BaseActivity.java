package com.renrino.phoner;

import android.os.Bundle;
import android.view.View;

/** A {@link BaseActivity2} that may hide the header's back button. */
public class BaseActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseBinding.baseBack.setVisibility(showsNavigationUp() ? View.VISIBLE : View.GONE);
    }

    public boolean showsNavigationUp() {
        return true;
    }
}
