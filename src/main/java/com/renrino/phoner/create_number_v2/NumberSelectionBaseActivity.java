/*
 * Gives the number picker screens one shared list screen. onCreate binds the layout that
 * getLayoutResId names, hands its RecyclerView to subclasses, shows the search box only when
 * isSearchEnabled returns true, and reads the two free-number flags from the intent. Subclasses
 * fill the list and switch the loading bar with showLoading and hideLoading. onActivityResult
 * passes result code 21012 back down the stack of pickers.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.BaseActivity3;
import com.renrino.phoner.R;
import com.renrino.phoner.databinding.ActivityNumberSelectionBinding;
import com.renrino.phoner.responses.GetCountriesResponse;

/** Base of the number picker screens: one list with its loading state. */
public class NumberSelectionBaseActivity extends BaseActivity3 {
    /**
     * Only declared here; this class never sets it.
     */
    protected GetCountriesResponse.Countries.Country selectedCountry;
    protected RecyclerView recyclerView;
    protected boolean freeNumberOfferPopup;
    protected boolean onlyGetFreeNumbers;
    private ActivityNumberSelectionBinding binding;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_number_selection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding wraps the inner view that the base class built from getLayoutResId, so this
        // must come after super.onCreate.
        binding = ActivityNumberSelectionBinding.bind(getInnerView());
        recyclerView = binding.recyclerView;
        binding.searchText.setVisibility(isSearchEnabled() ? View.VISIBLE : View.GONE);
        // Both flags are false when the intent lacks them.
        freeNumberOfferPopup = getIntent().getBooleanExtra("freeNumberOfferPopup", false);
        onlyGetFreeNumbers = getIntent().getBooleanExtra("onlyGetFreeNumbers", false);
    }

    protected boolean isSearchEnabled() {
        return false;
    }

    public void showLoading() {
        binding.loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        binding.loadingBar.setVisibility(View.GONE);
    }

    public void applyEnterTransition() {
        applyForwardTransition();
    }

    /** A number obtained on a later screen (21012) closes each picker on the way back, handing the result on. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code goes only to the base class, and the picker stays open.
        if (resultCode == 21012) {
            setResult(resultCode, data);
            finish();
        }
    }
}
