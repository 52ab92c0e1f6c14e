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

    /** Shows the floating button with this icon; it saves the screen's recording to the device. */
    public void setFabIcon(int iconId) {
        baseBinding.baseFab.setImageResource(iconId);
        baseBinding.baseFab.setVisibility(View.VISIBLE);
        baseBinding.baseFab.setOnClickListener(v -> {
            if (hasRecording()) showSaveToDeviceDialog();
        });
    }

    public boolean hasRecording() {
        return false;
    }

    protected void showSaveToDeviceDialog() {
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
