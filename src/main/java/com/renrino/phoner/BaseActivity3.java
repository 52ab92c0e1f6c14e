package com.renrino.phoner;

import android.os.Bundle;
import android.view.View;

/**
 * A {@link BaseActivity2} whose header can hide its back button and offer a skip button, for the
 * screens of the onboarding flow.
 */
public class BaseActivity3 extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpHeader();
    }

    public void setUpHeader() {
        baseBinding.baseBack.setVisibility(isBackButtonVisible() ? View.VISIBLE : View.GONE);
        baseBinding.baseSkip.setOnClickListener(v -> onSkipRequested());
    }

    public boolean isOnboardingFlow() {
        return false;
    }

    public boolean isBackButtonVisible() {
        return true;
    }

    /** The skip button of the onboarding flow was pressed. */
    public void onSkipRequested() {
    }

    /** Shows the skip button, in the onboarding flow only. */
    public void setSkipLabel(String label) {
        baseBinding.baseSkip.setText(label);
        baseBinding.baseSkip.setVisibility(isOnboardingFlow() ? View.VISIBLE : View.GONE);
    }
}
