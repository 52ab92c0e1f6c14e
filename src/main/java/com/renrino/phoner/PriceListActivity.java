/*
 * Lists calling rates in a RecyclerView, showing cached rates at once and then loading fresh
 * pricing through PhonerClient. With no cache, a progress indicator shows and the list stays at
 * alpha 0 until the response is applied, then it fades in with a layout animation. Two tabs switch
 * the adapter between mobile and non-mobile rates. Tapping a rate returns its dialing code and
 * country code to the caller as RESULT_OK and finishes, which PhoneDialFragment reads under
 * request code 20135.
 */
package com.renrino.phoner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.renrino.phoner.adapters.RatesAdapter;
import com.renrino.phoner.controls.SpacingItemDecoration;
import com.renrino.phoner.databinding.PriceListBinding;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.models.RateInfo;
import com.renrino.phoner.utils.ColorUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.HashMap;

public class PriceListActivity extends BaseActivity3 implements BuyClickListener {
    /**
     * Resolved once in setupViews and reused by updateTabColors on every tab switch.
     */
    int primaryTextColor;
    int whiteColor;
    int accentColor;

    /**
     * True means the mobile tab is selected; it is the starting tab.
     */
    boolean firstTabSelected = true;
    RatesAdapter ratesAdapter;
    PriceListBinding binding;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = PriceListBinding.bind(getInnerView());

        analytics.logEvent("InternationalRatesShown", null);

        // setupViews runs first so the layout manager, spacing and colors exist before the adapter
        // is attached.
        setupViews();
        loadCachedRates();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.price_list;
    }

    void loadCachedRates() {
        HashMap<String, RateInfo> cachedRates = AccountManager.getInstance().getCachedRates();
        // A null map and an empty map both count as having no cache.
        boolean hasCachedRates = cachedRates != null && cachedRates.size() > 0;

        // Show loader only and if we have no persisted rates
        if (!hasCachedRates) {
            showProgress(true);
            binding.rateList.setAlpha(0);
        }

        // The adapter is built even without cached rates, and the pricing response fills it later.
        ratesAdapter = new RatesAdapter(cachedRates, this);
        binding.rateList.setAdapter(ratesAdapter);

        // The flag travels through the request so the response handler knows whether to reveal and
        // animate the list.
        loadPricing(hasCachedRates);
    }

    void setupViews() {
        binding.rateList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.rateList.setLayoutManager(layoutManager);

        SpacingItemDecoration spacing = new SpacingItemDecoration(
                binding.rateList.getContext(), layoutManager.getOrientation(), PhoneFormatter.getDimenPx(R.dimen.large_padding), true);
        binding.rateList.addItemDecoration(spacing);

        binding.rateList.setItemAnimator(null);

        primaryTextColor = getResources().getColor(R.color.primary_text);
        whiteColor = getResources().getColor(R.color.white);
        accentColor = ColorUtils.getAccentColor(this);

        binding.firstTab.setOnClickListener(v -> onFirstTabClick(v));

        binding.secondTab.setOnClickListener(v -> onSecondTabClick(v));
    }

    void updateTabColors() {
        binding.descriptionText.setText(R.string.price_desc);

        // Set background and text color for first tab
        binding.firstTab.setCardBackgroundColor(firstTabSelected ? accentColor : Color.TRANSPARENT);
        // The selected tab gets white text on the accent color, and the other gets primary text on
        // a transparent background.
        binding.firstTabText.setTextColor(!firstTabSelected ? primaryTextColor : whiteColor);

        // Set background and text color for second tab
        binding.secondTab.setCardBackgroundColor(firstTabSelected ? Color.TRANSPARENT : accentColor);
        binding.secondTabText.setTextColor(firstTabSelected ? primaryTextColor : whiteColor);
    }

    private void onFirstTabClick(View v) {
        selectFirstTab(true);
    }

    private void onSecondTabClick(View v) {
        selectFirstTab(false);
    }

    void selectFirstTab(boolean mobileSelected) {
        // Taps before the adapter exists, or on the tab that is already selected, do nothing.
        if (ratesAdapter == null) {
            return;
        }

        if (firstTabSelected == mobileSelected) {
            return;
        }

        firstTabSelected = mobileSelected;

        updateTabColors();

        ratesAdapter.showMobileRates(firstTabSelected);
    }

    private void postAnimateRateList(boolean hasCachedRates) {
        // Posted to the UI thread because hiding the progress and animating the list both touch
        // views.
        runOnUiThread(() -> {
            animateRateList(hasCachedRates);
        });
    }

    private void animateRateList(boolean hasCachedRates) {
        hideProgress();

        // Only animate if we didn't have cached rates
        if (!hasCachedRates) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(binding.rateList.getContext(), R.anim.recyc_view_item_animation);

            binding.rateList.setAlpha(1);
            binding.rateList.setLayoutAnimation(controller);
            binding.rateList.startLayoutAnimation();
        }
    }

    private void loadPricing(boolean hasCachedRates) {
        PhonerClient.getInstance().getPricing
                (
                        this,
                        response -> onPricingLoaded(hasCachedRates, response),
                        error -> onPricingError(error)
                );
    }

    private void onPricingLoaded(boolean hasCachedRates, PhonerObject response) {
        // The completion callback ends loading through postAnimateRateList, carrying the original
        // cache flag.
        ratesAdapter.setRates(response, !hasCachedRates, () -> postAnimateRateList(hasCachedRates));
    }

    private void onPricingError(PhonerError phonerError) {
        DialogUtils.showErrorDialog(this, R.string.error_getting_pricing, null);
    }

    @Override
    public void onBuyClick(String... arguments) {
        if (arguments == null) return;
        // The first argument is the dialing code and the second the country code; fewer than two
        // are ignored, and any extra ones are unused.
        if (arguments.length < 2) return;

        // Create a new Intent to send data back to the caller
        Intent intent = new Intent();

        String dialingCode = arguments[0];
        String countryCode = arguments[1];
        intent.putExtra("DialingCode", dialingCode);
        intent.putExtra("CountryCode", countryCode);

        // Set the result code and the intent to be returned to the caller
        setResult(Activity.RESULT_OK, intent);

        // Finish this activity and remove it from the stack
        finish();
    }
}
