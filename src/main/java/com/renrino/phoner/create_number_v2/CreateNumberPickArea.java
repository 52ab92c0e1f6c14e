/*
 * Fetches the area codes for the chosen country and number type, then lets the user pick a state
 * before picking a prefix. The base class loads requirements and tracks them in requirementsState,
 * while responseState tracks the area-code request; both callbacks end in onDataLoaded, which
 * waits until both succeed and finishes if either fails. With no area codes it skips straight to
 * CreateNumberPickNumber, with a single distinct state it opens CreateNumberPickAreaCode for it
 * without showing a list, and otherwise it lists the states sorted alphabetically.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;

import com.renrino.phoner.R;
import com.renrino.phoner.adapters.OptionsAdapter;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.responses.AreaCodesResponse;

import logging.core.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateNumberPickArea extends RequirementTypeResolver implements BuyClickListener {

    AreaCodesResponse areaCodesResponse = null;
    /**
     * Set before onDataLoaded or onRequestFailed runs, so those methods see the outcome of this
     * request.
     */
    LoadState responseState = LoadState.WAITING;
    private OptionsAdapter<?> adapter;

    private void onAreaCodesLoaded(PhonerObject response) {
        responseState = LoadState.SUCCESS;
        areaCodesResponse = new AreaCodesResponse(response);
        onDataLoaded();
    }

    private void onAreaCodesFailed(PhonerError error) {
        responseState = LoadState.FAILED;
        onRequestFailed(error);
    }

    private void openNumberScreen() {
        openNextScreen("");
    }

    /**
     * A null or empty area means there is nothing to narrow by, so it goes straight to number
     * selection; otherwise it opens the area-code screen with the state in the "area" extra.
     */
    private void openNextScreen(String area) {
        Intent i;

        if (area == null || area.isEmpty()) {
            i = new Intent(this, CreateNumberPickNumber.class);
        } else {
            i = new Intent(this, CreateNumberPickAreaCode.class);
            i.putExtra("area", area);
        }

        i.putExtra("numberType", numberType);
        i.putExtra("country", selectedCountry);
        i.putExtra("numberFeatures", numberFeatures);
        // Passing the whole response lets the area-code screen filter prefixes by state without a
        // second request.
        i.putExtra("availAreaServerResponse", areaCodesResponse);
        i.putExtra("numberRequirements", numberRequirements);
        i.putExtra("freeNumberOfferPopup", freeNumberOfferPopup);
        i.putExtra("onlyGetFreeNumbers", onlyGetFreeNumbers);

        startActivityForResult(i, 1);
        applyEnterTransition();
    }

    /**
     * The error is shown every time, but the screen closes only once neither load is still
     * pending: if area codes fail while requirements are WAITING, it stays on the loading view,
     * and a later requirements callback reaches onDataLoaded, which sees FAILED and finishes.
     */
    @Override
    protected void onRequestFailed(PhonerError error) {
        ErrorHandler.showError(this, error);
        if (responseState == LoadState.WAITING || requirementsState == LoadState.WAITING)
            return;

        hideLoading();

        Logger.log("Error!");
        finish();
    }

    @Override
    protected void onDataLoaded() {
        if (requirementsState == LoadState.FAILED || responseState == LoadState.FAILED) {
            Logger.log("Error!");
            finish();
            return;
        }

        // Returns while either load is still WAITING; the other load's callback calls this method
        // again.
        if (requirementsState != LoadState.SUCCESS || responseState != LoadState.SUCCESS) return;

        hideLoading();

        List<AreaCodesResponse.AreaCode> areas = areaCodesResponse.getAreaCode();
        if (areas.size() == 0) {
            openNumberScreen();
            return;
        }

        // Several area codes can share a state, so a set keeps each state once; states "B", "A",
        // "B" give the sorted list ["A", "B"].
        Set<String> areaSet = new HashSet<>();
        for (AreaCodesResponse.AreaCode area : areas) areaSet.add(area.getState());

        String[] uniqueAreas = new String[areaSet.size()];
        areaSet.toArray(uniqueAreas);
        Arrays.sort(uniqueAreas);

        // With a single state, no list is shown: the next screen is started and this one finishes,
        // so back from the area-code screen skips this step.
        if (uniqueAreas.length == 1) {
            onBuyClick(uniqueAreas[0]);
            finish();
            return;
        }

        adapter = new OptionsAdapter<>(uniqueAreas, new int[uniqueAreas.length], this);
        recyclerView.setAdapter(adapter);
        showContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.select_area_title));
        analytics.logEvent("NumberAreaSelectionShown", null);
        showLoading();
        // The lambdas route the reply to onAreaCodesLoaded or onAreaCodesFailed, which record the
        // state before acting.
        PhonerClient.getInstance().getAreaCodes(this, countryCode, numberType, response -> onAreaCodesLoaded(response), error -> onAreaCodesFailed(error));
    }

    @Override
    public void onBuyClick(String... options) {
        if (options == null || options.length < 1) return;
        openNextScreen(options[0]);
    }
}
