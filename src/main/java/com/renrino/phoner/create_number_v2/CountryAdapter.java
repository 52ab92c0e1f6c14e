/*
 * Shows each country's name as a row and passes the tapped country to the selection listener.
 * RowAdapter drives the rows through titleOf and onRowClicked.
 */
package com.renrino.phoner.create_number_v2;

import com.renrino.phoner.listeners.CountrySelectionListener;
import com.renrino.phoner.responses.GetCountriesResponse;

import java.util.ArrayList;

/** The countries that sell numbers. */
public class CountryAdapter extends RowAdapter {
    /**
     * Kept as given, not copied; row positions index straight into it.
     */
    private final ArrayList<GetCountriesResponse.Countries.Country> countries;
    private final CountrySelectionListener listener;

    public CountryAdapter(ArrayList<GetCountriesResponse.Countries.Country> countries, CountrySelectionListener listener) {
        this.countries = countries;
        this.listener = listener;
    }

    @Override
    String titleOf(int position) {
        return countries.get(position).countryName;
    }

    @Override
    void onRowClicked(int position) {
        // The position must still be valid in the list at tap time.
        listener.onCountrySelected(countries.get(position));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
