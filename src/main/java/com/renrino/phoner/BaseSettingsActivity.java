/*
 * Settings screens inflate activity_base_settings inside the base header and bind it in onCreate,
 * where the list gets a vertical layout manager and the bottom button calls onLogoutClick.
 * onResume applies the button's label and visibility, so changes to logoutButtonText or
 * shouldShowLogout show on the next resume.
 */
package com.renrino.phoner;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.renrino.phoner.databinding.ActivityBaseSettingsBinding;

/** A screen that is a list of settings rows (see {@link com.renrino.phoner.adapters.SettingsAdapter}). */
public class BaseSettingsActivity extends BaseActivity3 {
    private ActivityBaseSettingsBinding binding;
    /** The label of the button below the list, shown when {@link #shouldShowLogout()}. */
    protected String logoutButtonText = "";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_base_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInnerView is set by super.onCreate because getLayoutResId names a layout; binding
        // before that call would find no view.
        binding = ActivityBaseSettingsBinding.bind(getInnerView());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.logoutButton.setOnClickListener(v -> onLogoutClick());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, so a label set after onCreate still reaches the button.
        binding.logoutButton.setText(logoutButtonText);
        binding.logoutButton.setVisibility(shouldShowLogout() ? View.VISIBLE : View.GONE);
    }

    public boolean shouldShowLogout() {
        return false;
    }

    public void onLogoutClick() {
    }

    public void finishWithAnimation() {
        finish();
        // The transition is overridden after finish so it applies to this screen's exit.
        applyForwardTransition();
    }

    public ActivityBaseSettingsBinding getBinding() {
        return binding;
    }
}
