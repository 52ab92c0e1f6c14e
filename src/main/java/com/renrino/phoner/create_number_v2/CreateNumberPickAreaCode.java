/*
 * Lists the area-code prefixes belonging to the state passed in the "area" extra and opens
 * CreateNumberPickNumber for the one chosen. The prefixes come from the AreaCodesResponse passed
 * by the previous screen, so no request is made, and shouldLoadRequirements tells the base class
 * to skip loading requirements. When the state has only one prefix it is picked automatically, and
 * autoSelected makes a cancel from the number screen close this screen too, instead of leaving an
 * empty list behind.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;

import com.renrino.phoner.R;
import com.renrino.phoner.adapters.OptionsAdapter;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phonerengine.responses.AreaCodesResponse;

import logging.core.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateNumberPickAreaCode extends RequirementTypeResolver implements BuyClickListener {

    private OptionsAdapter<?> adapter;
    /**
     * True only when the single prefix was chosen without user input; it is read when the number
     * screen returns.
     */
    private boolean autoSelected = false;

    private AreaCodesResponse areaCodesResponse;

    @Override
    protected boolean shouldLoadRequirements() {
        return false;
    }

    /**
     * For request code 1, a cancel after auto-selection finishes this screen so the user lands
     * back on the state list; every other case goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED && autoSelected) {
                finish();
            } else super.onActivityResult(requestCode, resultCode, data);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a country or an area there is nothing to list, so the screen closes right away.
        if (selectedCountry == null) {
            finish();
            return;
        }

        String area = getIntent().getStringExtra("area");
        if (area == null || area.isEmpty()) {
            finish();
            return;
        }

        setTitle(getString(R.string.select_area_code_title));
        analytics.logEvent("NumberAreaCodeSelectionShown", null);

        areaCodesResponse = getIntent().getParcelableExtra("availAreaServerResponse");
        Set<String> acSet = new HashSet<>();

        List<AreaCodesResponse.AreaCode> areaCodeList = areaCodesResponse.getAreaCode();
        for (AreaCodesResponse.AreaCode code : areaCodeList) {
            // The state match ignores case and the set drops repeated prefixes; codes (state "ny",
            // prefix 212), (state "NY", prefix 212) and (state "NY", prefix 718) give ["212",
            // "718"] for area "NY".
            if (code.getState().equalsIgnoreCase(area)) acSet.add(code.getPrefix());
        }

        String[] areaCodeArray = acSet.toArray(new String[acSet.size()]);
        Arrays.sort(areaCodeArray);

        // With one prefix no adapter is set; the number screen opens straight away.
        if (areaCodeArray.length == 1) {
            autoSelected = true;
            onBuyClick(areaCodeArray[0]);
            return;
        }

        adapter = new OptionsAdapter<>(areaCodeArray, new int[areaCodeArray.length], this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBuyClick(String... options) {
        // Only options[0] is used as the area code; an empty call is ignored.
        if (options == null || options.length < 1) return;

        String areaCode = options[0];
        Logger.log("Selected %s", areaCode);

        Intent i = new Intent(this, CreateNumberPickNumber.class);
        i.putExtra("areaCode", areaCode);
        i.putExtra("numberType", numberType);
        i.putExtra("country", selectedCountry);
        i.putExtra("numberFeatures", numberFeatures);
        i.putExtra("numberRequirements", numberRequirements);
        i.putExtra("freeNumberOfferPopup", freeNumberOfferPopup);
        i.putExtra("onlyGetFreeNumbers", onlyGetFreeNumbers);
        startActivityForResult(i, 1);
        applyEnterTransition();
    }
}
