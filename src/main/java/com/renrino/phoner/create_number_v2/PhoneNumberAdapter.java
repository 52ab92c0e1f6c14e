/*
 * Shows the offered numbers as rows. Each row is titled by PhoneFormatter's form of the number,
 * and a tap hands the raw, unformatted number to the buy listener.
 */
package com.renrino.phoner.create_number_v2;

import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.utils.PhoneFormatter;

/** The numbers on offer, formatted; a tap answers the number. */
public class PhoneNumberAdapter extends RowAdapter {
    private final String[] numbers;
    private final BuyClickListener listener;

    public PhoneNumberAdapter(String[] numbers, BuyClickListener listener, String countryCode) {
        this.numbers = numbers;
        this.listener = listener;
    }

    @Override
    String titleOf(int position) {
        // Formatting is for display only; numbers keeps the raw strings that onRowClicked passes
        // on.
        return PhoneFormatter.formatNumber(numbers[position]);
    }

    @Override
    void onRowClicked(int position) {
        listener.onBuyClick(numbers[position]);
    }

    @Override
    public int getItemCount() {
        return numbers.length;
    }
}
