/*
 * Filters a list of address nodes into the rows of a RecyclerView and checks the row whose id
 * matches addressId. setAddresses clears and refills the list on each call, so it must run before
 * any rows appear and again whenever the country or the rules change. A tap passes the address to
 * the listener, along with the addressField given at construction.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.databinding.AddressRowBinding;
import com.renrino.phoner.listeners.AddressSelectListener;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.responses.AddressesResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved addresses that fit the number: with requirement 2 only those in the number's country,
 * with 3 only those outside it; requireRegion leaves out addresses without a region. The address
 * with the given id shows as chosen; a tap hands the address to the listener.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.Row> {
    private final Context context;
    private final AddressSelectListener listener;
    private final String addressField;
    private final String addressId;
    private final List<AddressesResponse.Address> addresses = new ArrayList<>();

    static class Row extends RecyclerView.ViewHolder {
        final AddressRowBinding binding;

        Row(AddressRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public AddressAdapter(Context context, AddressSelectListener listener, String addressField, String addressId) {
        this.context = context;
        this.listener = listener;
        this.addressField = addressField;
        this.addressId = addressId;
    }

    public void setAddresses(PhonerObject list, String countryCode, int addressRequirement, boolean requireRegion) {
        // An address counts as in the country if its country matches either the looked-up name or
        // the code itself, ignoring case. For example, with code DE and a looked-up name of
        // Germany, an address reading germany or de both count.
        String countryName = countryCode == null ? "" : CountryUtils.countryName(countryCode);
        addresses.clear();
        for (PhonerObject node : list) {
            AddressesResponse.Address address = new AddressesResponse.Address(node);
            boolean inCountry = address.country.equalsIgnoreCase(countryName) || address.country.equalsIgnoreCase(countryCode);
            // Requirement 2 keeps only in-country addresses and 3 only foreign ones, while any
            // other value keeps both. Because && binds tighter than ||, each requirement is paired
            // with its own test.
            if (addressRequirement == 2 && !inCountry || addressRequirement == 3 && inCountry) continue;
            if (requireRegion && address.region.isEmpty()) continue;
            addresses.add(address);
        }
        notifyDataSetChanged();
    }

    public AddressesResponse.Address getAddress(int position) {
        return addresses.get(position);
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(AddressRowBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        AddressesResponse.Address address = addresses.get(position);
        row.binding.addressName.setText(address.name);
        // The text has three lines: the street, then the city, region and postal code separated by
        // spaces, then the country.
        row.binding.addressLines.setText(address.street + "\n" + address.city + " " + address.region + " "
                + address.postalCode + "\n" + address.country);
        // The check is set on every bind, so a recycled row never keeps an earlier row's check.
        row.binding.addressCheck.setChecked(address.id.equals(addressId));
        row.binding.getRoot().setOnClickListener(v -> listener.onAddressSelected(address, addressField));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
