package com.renrino.phoner;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.renrino.phoner.databinding.ActivityBaseSettingsBinding;

/** A screen that is a list of settings rows (see {@link com.renrino.phoner.adapters.SettingsAdapter}). */
public class BaseSettingsActivity extends BaseActivity3 {
    private ActivityBaseSettingsBinding binding;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_base_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBaseSettingsBinding.bind(getInnerView());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    public ActivityBaseSettingsBinding getBinding() {
        return binding;
    }
}
