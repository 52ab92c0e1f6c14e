/*
 * Lets the user pick a saved address and returns it to the caller as an activity result. The
 * adapter receives countryCode, addressRequirement and requireRegion along with the addresses.
 * Cached addresses from AccountManager show at once and are then refreshed from the server.
 * Swiping a row asks for confirmation and then deletes the address on the server. The add button
 * opens AddAddressActivity with request code 3; an address it creates is looked up by id and
 * returned as if it had been selected.
 */
package com.renrino.phoner.create_number_v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.BaseActivity3;
import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.controls.SwipeToDeleteCallback;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.databinding.SelectAddressBinding;
import com.renrino.phoner.listeners.AddressDeleteListener;
import com.renrino.phoner.listeners.AddressSelectListener;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.responses.AddressesResponse;

public class SelectAddressActivity extends BaseActivity3 implements AddressSelectListener, AddressDeleteListener {

    private SelectAddressBinding binding = null;

    /**
     * Sets only the region flag. Callers must add countryCode, addressRequirement, addressField
     * and addressId themselves, because onCreate, initViews and loadAddresses read them from the
     * intent.
     */
    public static Intent createIntent(Context context, boolean requireRegion) {
        Intent intent = new Intent(context, SelectAddressActivity.class);
        intent.putExtra("addressRequireRegion", requireRegion);
        return intent;
    }

    /**
     * Depends on initViews having run, because it uses recyclerView, addAddressButton and
     * addressId.
     */
    private void loadAddresses() {
        addressField = getIntent().getStringExtra("addressField");
        addressAdapter = new AddressAdapter(this, this, addressField, addressId);
        recyclerView.setAdapter(addressAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(this, this));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        PhonerObject addressObject = AccountManager.getInstance().getAddresses();
        // With cached addresses, they show at once. An empty list opens the add screen
        // directly, and cancelling it closes this screen too.
        if (addressObject != null) {
            addressAdapter.setAddresses(addressObject, countryCode, addressRequirement, requireRegion);
            updateEmptyView();
            // With an empty cache, the add screen opens directly and the server fetch is skipped.
            if (addressAdapter.getItemCount() == 0){
                finishWhenCancelled = true;
                addAddressButton.performClick();
                return;
            }
        }
        binding.progressView.setVisibility(View.VISIBLE);
        ErrorHandler.getInstance().fetchAddresses(this,
                this::onAddressesLoaded,
                this::onLoadFailed);
    }

    private void onAddressesLoaded(PhonerObject addresses) {
        binding.progressView.setVisibility(View.GONE);
        addressAdapter.setAddresses(addresses, countryCode, addressRequirement, requireRegion);
        updateEmptyView();
    }

    private void onLoadFailed(PhonerError error) {
        binding.progressView.setVisibility(View.GONE);
        ErrorHandler.showError(this, error);
    }

    /**
     * Redrawing the adapter brings back the row the swipe removed.
     */
    private void onDeleteFailed(PhonerError error) {
        ErrorHandler.showError(this, error);
        addressAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void deleteAddress(int position) {
        AddressesResponse.Address address =
                addressAdapter.getAddress(position);
        // The view is refreshed before the server call completes; on success the remaining list is
        // shown, on failure the adapter is reset.
        updateEmptyView();
        ErrorHandler.getInstance().removeAddress(this,
                address.id,
                this::onAddressesLoaded,
                this::onDeleteFailed);
    }

    /**
     * Cancelling the dialog redraws the list so the swiped row returns.
     */
    private void onDeleteCancelled() {
        addressAdapter.notifyDataSetChanged();
    }

    private void updateEmptyView() {
        int size = addressAdapter.getItemCount();
        noAddressText.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        noAddressText = findViewById(R.id.noAddressText);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        addAddressButton = findViewById(R.id.addAddress);
        addAddressButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View view) {
                Intent intent = AddAddressActivity.createIntent(SelectAddressActivity.this,
                        addressRequirement, countryCode);
                // Request code 3 is the one onActivityResult handles as the add-address result.
                startActivityForResult(intent, 3);
                applyForwardTransition();
            }
        });

        addressId = getIntent().getStringExtra("addressId");
    }

    @Override
    public void onAddressSelected(AddressesResponse.Address address, String addressField) {
        Intent data = new Intent();
        data.putExtra("addressField", addressField);
        data.putExtra("address", address);
        setResult(Activity.RESULT_OK, data);
        finish();
        applyBackTransition();
    }

    @Override
    public void onDeleteRequested(int adapterPosition) {
        DialogUtils.showConfirmationDialog(this, getString(R.string.delete_generic,
                getString(R.string.address).toLowerCase()), () -> deleteAddress(adapterPosition),
                this::onDeleteCancelled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK with an id returns the new address only if PhoneFormatter.findAddress finds
        // it; otherwise the screen stays open. A cancel closes this screen only when the add
        // screen was opened automatically.
        if (requestCode != 3) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            String id = data.getStringExtra("addressId");
            if (id == null) {
                return;
            }
            AddressesResponse.Address address = PhoneFormatter.findAddress(id);
            if (address != null) {
                onAddressSelected(address, addressField);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && finishWhenCancelled) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before loadAddresses shows its progress view.
        binding = SelectAddressBinding.bind(getInnerView());
        setTitle(R.string.select_address);
        countryCode = getIntent().getStringExtra("countryCode");
        addressRequirement = getIntent().getIntExtra("addressRequirement", 0);
        requireRegion = getIntent().getBooleanExtra("addressRequireRegion", false);
        initViews();
        loadAddresses();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_address;
    }

    private TextView noAddressText;
    private RecyclerView recyclerView;
    private AddressAdapter addressAdapter;
    private TextView addAddressButton;
    private String addressField;
    private String addressId = "";
    /**
     * Set only when an empty cached list opened the add screen automatically.
     */
    private boolean finishWhenCancelled = false;

    private String countryCode = "";
    private int addressRequirement = 0;
    private boolean requireRegion = false;
}
