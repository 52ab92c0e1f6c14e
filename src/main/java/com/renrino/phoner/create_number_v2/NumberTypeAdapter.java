/*
 * Shows one row per number feature, titled by its number type, using the rows that RowAdapter
 * binds.
 */
package com.renrino.phoner.create_number_v2;

import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country.NumberList.NumberFeature;

/** A country's number types; a tap answers the type and whether it has area codes. */
public class NumberTypeAdapter extends RowAdapter {
    private final NumberFeature[] features;
    private final BuyClickListener listener;

    public NumberTypeAdapter(NumberFeature[] features, BuyClickListener listener) {
        this.features = features;
        this.listener = listener;
    }

    @Override
    String titleOf(int position) {
        return features[position].numberType;
    }

    @Override
    void onRowClicked(int position) {
        // The area-code flag is passed as text, so the listener gets "true" or "false" as its
        // second argument.
        listener.onBuyClick(features[position].numberType, String.valueOf(features[position].hasAreaCodes));
    }

    @Override
    public int getItemCount() {
        // There is one row per feature, so features must not be null.
        return features.length;
    }
}
