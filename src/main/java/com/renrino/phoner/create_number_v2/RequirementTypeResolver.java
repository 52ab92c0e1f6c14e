/*
 * onCreate reads the number type, the country and its number features from the intent, and takes
 * the country code and features from the country when the intent lacks them. If the requirements
 * came with the intent, or shouldLoadRequirements returns false, the requirement type is resolved
 * at once. Otherwise getRequirements is called: a reply resolves the type and then runs
 * onDataLoaded, and a failure marks requirementsState FAILED and goes to onRequestFailed.
 * Subclasses read requirementType and requirementsState afterwards.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.responses.GetCountriesResponse;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.api.PhonerClient;

/**
 * Base of the screens after the country: reads the chosen country and number type, and loads what
 * the number type requires of its buyer (unless the previous screen passed it on).
 */
public class RequirementTypeResolver extends NumberSelectionBaseActivity {
    protected String numberType;
    protected String countryCode;
    protected GetCountriesResponse.Countries.Country countryInfo;
    protected GetCountriesResponse.Countries.Country.NumberList.NumberCapability numberFeatures;
    protected NumberRequirementsResponse numberRequirements;
    /**
     * Stays WAITING while the request is out. It also stays WAITING when the country code is
     * missing, because then no request is made.
     */
    protected LoadState requirementsState = LoadState.WAITING;
    protected int requirementType = RequirementType.NONE;
    protected boolean showFreeNumbers;
    protected boolean isOnboarding;
    protected View rootView;
    protected RecyclerView numbersList;
    private boolean loadingRequirements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = getInnerView();
        // This is the same RecyclerView as the parent's recyclerView, under another name.
        numbersList = recyclerView;
        numberType = getIntent().getStringExtra("numberType");
        selectedCountry = getIntent().getParcelableExtra("country");
        countryInfo = selectedCountry;
        countryCode = getIntent().getStringExtra("countryCode");
        // A code passed in the intent wins over the selected country's own code.
        if (countryCode == null && selectedCountry != null) countryCode = selectedCountry.country;
        numberFeatures = getIntent().getParcelableExtra("numberFeatures");
        if (numberFeatures == null) numberFeatures = BaseNumberActivity.featuresOf(selectedCountry, numberType);
        numberRequirements = getIntent().getParcelableExtra("numberRequirements");
        // Free numbers are shown when either intent flag is set.
        showFreeNumbers = onlyGetFreeNumbers || freeNumberOfferPopup;
        isOnboarding = isOnboardingFlow();
        // In this branch the state becomes SUCCESS at once. requirementType comes from what the
        // intent brought, and is NONE when it brought nothing.
        if (numberRequirements != null || !shouldLoadRequirements()) {
            onRequirementsKnown();
        } else if (countryCode != null) {
            // Marks that this screen asked for the requirements itself; needsRequirements reports
            // this flag.
            loadingRequirements = true;
            PhonerClient.numbers().getRequirements(this, countryCode, numberType, response -> {
                // The raw reply is wrapped in NumberRequirementsResponse before the type is
                // resolved.
                numberRequirements = new NumberRequirementsResponse(response);
                onRequirementsKnown();
                // onDataLoaded runs only after a server load, not when the requirements were
                // already known on entry.
                onDataLoaded();
            }, error -> {
                // onRequirementsKnown is skipped here, so requirementType keeps its initial NONE.
                requirementsState = LoadState.FAILED;
                onRequestFailed(error);
            });
        }
    }

    private void onRequirementsKnown() {
        requirementType = resolveType(numberRequirements, null);
        requirementsState = LoadState.SUCCESS;
    }

    /** A bundle of documents, else an address, else nothing. */
    public static int resolveType(NumberRequirementsResponse requirements, NumberRequirementsResponse.Options.Option option) {
        // A bundle wins over an address. For example, requiresBundle true with addressRequirement
        // 2 gives DOCUMENTS; requiresBundle false with addressRequirement 0 gives NONE; null
        // requirements also give NONE.
        if (requirements == null) return RequirementType.NONE;
        if (requirements.requiresBundle) return RequirementType.DOCUMENTS;
        return requirements.addressRequirement > 0 ? RequirementType.ADDRESS_NO_PROOF : RequirementType.NONE;
    }

    /**
     * Subclasses return false to skip the server call and resolve only from what the intent
     * brought.
     */
    protected boolean shouldLoadRequirements() {
        return true;
    }

    /** Whether the screen waits for the requirements it is loading. */
    protected boolean needsRequirements() {
        return loadingRequirements;
    }

    protected void onDataLoaded() {
    }

    /**
     * By default a failed requirements load is shown through onLoadFailed.
     */
    protected void onRequestFailed(PhonerError error) {
        onLoadFailed(error);
    }

    protected void onLoadFailed(PhonerError error) {
        ErrorHandler.showError(this, error);
    }

    public void showProgress() {
        showLoading();
    }

    @Override
    public void hideProgress() {
        hideLoading();
    }

    /**
     * Showing the content only hides the loading bar; the list's visibility is left as it is.
     */
    public void showContent() {
        hideLoading();
    }
}
