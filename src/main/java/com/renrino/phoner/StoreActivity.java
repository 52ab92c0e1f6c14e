/*
 * Shows the credit store. On creation the saved TrialState decides whether to first offer a
 * subscription or go straight to the product list. If the offer flag is on, the screen fetches
 * subscriptions, launches the subscription screen with request code 500, and loads the products
 * only if the fetch fails or the user declines. The product list is sorted by credit cost, gets a
 * subheader row and a header view with a buy-credits button, and fades in. subscriptionState is
 * saved and restored under "triedSubscription", so a recreated activity continues from where it
 * was.
 */
package com.renrino.phoner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.adapters.ProductAdapter;
import com.renrino.phoner.adapters.ProductItemMapper;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.databinding.BuyCreditsBinding;
import com.renrino.phoner.databinding.TopupHeaderBinding;
import com.renrino.phoner.library.BillingAvailability;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.models.HeaderItem;
import com.renrino.phoner.models.SettingsRow;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.phonerengine.TrialState;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.Collections;

public class StoreActivity extends BaseActivity {
    private BuyCreditsBinding binding;
    private TopupHeaderBinding headerBinding;
    /**
     * Starts as NOT_TRIED and becomes TRIED once the offer or the product list has been requested.
     */
    private TrialState subscriptionState = TrialState.NOT_TRIED;
    private ProductAdapter adapter;

    private ArrayList<SettingsRow> buildItems(ArrayList<PhonerObject> products) {
        ArrayList<SettingsRow> items = ProductItemMapper.toItems(products);
        // Inserted at index 0 so the subheader sits above every product row.
        items.add(0, new HeaderItem(R.string.topup_subheader));
        return items;
    }

    private void onProductsLoaded(PhonerObject productsJson) {
        ArrayList<PhonerObject> products = new ArrayList<>();
        if (productsJson != null) {
            for (int i = 0; i < productsJson.length(); i++) {
                products.add(productsJson.get(i));
            }
        }

        // Ascending by credit cost, with a missing cost counted as 0. For example, costs 500, none
        // and 100 end up in the order none, 100, 500.
        Collections.sort(products, (one, other) -> Integer.compare(
                one.getInt("creditCost", 0),
                other.getInt("creditCost", 0)
        ));
        // The adapter is assigned before addTopupHeader, whose refreshItems call reloads it only
        // when it is non-null.
        adapter = new ProductAdapter(this, null, buildItems(products));
        // The header view is added before setAdapter, as ListView on older Android versions
        // requires.
        addTopupHeader();
        binding.productList.setAdapter(adapter);
        // Starts fully transparent and fades to opaque over 150 ms.
        binding.productList.setAlpha(0.0f);
        binding.productList.animate()
           .alpha(1.0f)
           .setDuration(150);
    }

    private void onProductsError(PhonerError error) {
        ErrorHandler.showError(this, error);
    }

    public void addTopupHeader() {
        View root = getLayoutInflater().inflate(R.layout.topup_header, binding.productList, false);
        binding.productList.addHeaderView(root);
        headerBinding = TopupHeaderBinding.bind(root);
        refreshItems();
        headerBinding.buyCreditsButton
                .setOnClickListener(new AbstractClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Intent intent = new Intent(StoreActivity.this, BuyCreditsActivity.class);
                        // Tells BuyCreditsActivity to hide its exchange-credits option when opened
                        // from this screen.
                        intent.putExtra("buyCreditsHideExchangeCredits", true);
                        startActivity(intent);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BuyCreditsBinding.bind(getInnerView());
        // The saved state is read here too, as onRestoreInstanceState comes only after this dispatch.
        if (savedInstanceState != null) {
            subscriptionState = TrialState.valueOf(savedInstanceState.getString("triedSubscription", TrialState.NOT_TRIED.name()));
        }
        subscriptionState.handle(new TrialState.TrialCallback() {
            @Override
            public void onTrialRequested() {
                // With the flag off, no offer is made and the products load straight away.
                if (!FeatureFlags.isEnabled("show_package_subscription")) {
                    loadProductList();
                    return;
                }

                // Marks the offer as made before the fetch starts, so a state saved while loading
                // will not offer it again.
                subscriptionState = TrialState.TRIED;
                setTitle("Loading ...");
                showLoadingBar();
                BillingAvailability ba = new BillingAvailability();
                ba.fetchSubscriptions(
                        StoreActivity.this, null, null, new BillingAvailability.SubscriptionFetchCallback() {
                            @Override
                            public void onLoaded(int slot, ArrayList<PhonerProduct> items) {
                                // The loading bar is hidden on both the success and the failure
                                // path.
                                StoreActivity.this.findViewById(R.id.mainLoadingBar)
                                                  .setVisibility(View.INVISIBLE);
                                Intent intent = BuySubsActivity.createIntent(StoreActivity.this, slot, items);
                                StoreActivity.this.startActivityForResult(intent, 500);
                            }

                            @Override
                            public void onFailed() {
                                StoreActivity.this.findViewById(R.id.mainLoadingBar)
                                                  .setVisibility(View.INVISIBLE);
                                loadProductList();
                            }
                        }
                );
            }

            @Override
            public void onTrialSkipped() {
                loadProductList();
            }

            @Override
            public void onTrialDismissed() {
                // no-op
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        String s = savedState.getString("triedSubscription", TrialState.NOT_TRIED.name());
        subscriptionState = TrialState.valueOf(s);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate and onRestoreInstanceState read back.
        outState.putString("triedSubscription", subscriptionState.name());
        super.onSaveInstanceState(outState);
    }

    public void refreshItems() {
        if (adapter != null) {
            // Reloads the adapter's own data before notifying the list; before products arrive
            // there is no adapter and nothing happens.
            adapter.reload();
            adapter.notifyDataSetChanged();
        }
    }

    public void loadProductList() {
        // Reaching the product list also counts as having passed the offer.
        subscriptionState = TrialState.TRIED;
        setTitle(getString(R.string.increase_balance_title));
        PhonerClient.store()
                    .getProducts(this, null, "", this::onProductsLoaded, this::onProductsError);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.buy_credits;
    }

    private void showLoadingBar() {
        findViewById(R.id.mainLoadingBar).setVisibility(View.VISIBLE);
    }

    /** The subscription offer's answer: bought (1) ends here too, "no thanks" (2) shows the products. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 500) return;
        // Any code other than 2, including a cancelled result, is passed back to this activity's
        // caller before finishing.
        if (resultCode == 2) {
            loadProductList();
        } else {
            setResult(resultCode);
            finish();
        }
    }
}
