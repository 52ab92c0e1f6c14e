/*
 * onCreate finds the shared views of the verification list layout by id and gives the list a
 * LinearLayoutManager. It also fills bundles from the response that BundleCache holds, so
 * subclasses start with the bundles of the last load. Opening uses the forward transition, and the
 * back key adds the back transition after the default back handling.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.BaseActivity;
import com.renrino.phoner.R;
import com.renrino.phoner.cache.BundleCache;
import com.renrino.phoner.responses.GetBundlesResponse;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the verification status lists: a list, its empty text, a progress view and an info
 * button; starts with the bundles of the last load (BundleCache).
 */
public class VerificationBaseActivity extends BaseActivity {
    protected View progressView;
    protected View infoButton;
    protected View contentView;
    protected View emptyView;
    protected RecyclerView recyclerView;
    /**
     * Empty, not null, when the cache holds nothing, so subclasses can iterate it straight away.
     */
    protected ArrayList<UserBundle> bundles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById returns null for an id the layout lacks. recyclerView in particular must
        // exist, because setLayoutManager is called on it below.
        progressView = findViewById(R.id.progressView);
        infoButton = findViewById(R.id.infoButton);
        contentView = findViewById(R.id.contentView);
        emptyView = findViewById(R.id.emptyView);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (BundleCache.getInstance().getBundlesResponse() != null) {
            // The cached array is put into a new ArrayList because Arrays.asList alone gives a
            // fixed-size list. This lets subclasses add or remove bundles.
            bundles = new ArrayList<>(Arrays.asList(new GetBundlesResponse(BundleCache.getInstance().getBundlesResponse()).bundles));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_verification_list;
    }

    protected Intent createIntent(Class<?> screen) {
        return new Intent(this, screen);
    }

    protected void playOpenTransition() {
        applyForwardTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }
}
