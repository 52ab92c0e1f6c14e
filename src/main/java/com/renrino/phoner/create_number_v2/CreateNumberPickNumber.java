/*
 * Lets the user pick a phone number from search results for one country and send the choice on to
 * purchase, address selection, regulatory compliance screens or a free-number claim. onCreate
 * reads intent extras and works out whether ID verification applies, then runs a free-number
 * eligibility check whose callback starts the number search. Search results go to onNumbersLoaded,
 * which widens an empty area search to the whole country, and onDataLoaded fills the list once the
 * search and, where needed, the requirements load have both succeeded. A tap reaches onBuyClick,
 * and onActivityResult sends returning screens on by request code: 1 for the store or compliance
 * screens, 2 for address, 7 for verification and 50002 for permissions.
 */
package com.renrino.phoner.create_number_v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.renrino.phoner.GrantPermissionsActivity;
import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.DeviceHelper;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.library.FreeNumberHelper;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.number_verification.NumberVerificationActivity;
import com.renrino.phoner.responses.GetCountriesResponse;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.responses.AddressesResponse;
import com.renrino.phonerengine.responses.ExtendedUserInfo;
import com.renrino.phonerengine.responses.NumberSearchResponse;

import logging.core.Logger;

/**
 * countryCode, countryInfo, numberRequirements, numberType, requirementType, requirementsState,
 * analytics and the other fields not declared here come from the superclass chain; the class also
 * serves as the BuyClickListener passed to PhoneNumberAdapter.
 */
public class CreateNumberPickNumber extends RequirementTypeResolver implements BuyClickListener {
    private PhoneNumberAdapter adapter;
    /**
     * onCreate overwrites this with the intent extra, so it is null when that extra is absent;
     * onNumbersLoaded reads null as "no area search to widen".
     */
    private String areaCode = "";
    private String addressId;
    private String bundleId;
    private String selectedNumber;
    /**
     * The search entry matching selectedNumber, set by onBuyClick; it is sent to the store page
     * and used for the free-number claim.
     */
    private NumberSearchResponse.Number selectedNumberInfo;
    /**
     * True when the address requirement equals 2; it is sent with each search request.
     */
    private boolean requiresIdVerification = false;
    private boolean freeNumberAllowed = false;
    /**
     * Set from the eligibility callback; proceedWithPurchase takes the free path only when this,
     * the feature flag and the number's free field all agree.
     */
    private boolean freeNumberEligible = false;
    private Dialog progressDialog = null;

    private NumberSearchResponse numbersInfo = null;

    /**
     * WAITING until the search answers, then SUCCESS or FAILED; onDataLoaded and onLoadFailed
     * compare it with requirementsState.
     */
    private LoadState loadState = LoadState.WAITING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.select_number_title));

        // Without a country no search can be built, so the screen closes at once.
        if (countryCode == null || countryCode.isEmpty()) {
            finish();
            return;
        }
        // A number passed in is also sent to the search as its selected number.
        selectedNumber = getIntent().getStringExtra("number");
        areaCode = getIntent().getStringExtra("areaCode");
        bundleId = getIntent().getStringExtra("bundleId");
        addressId = getIntent().getStringExtra("addressId");
        freeNumberAllowed = showFreeNumbers;

        // Explicit numberRequirements take precedence; otherwise the first country feature with a
        // matching numberType decides, and the loop stops there even when that feature needs no
        // ID.
        if(numberRequirements != null) {
            requiresIdVerification = numberRequirements.addressRequirement == 2;
        } else if(countryInfo!=null){
            for(int i=0;i< countryInfo.numberList.features.length;i++){
                final GetCountriesResponse.Countries.Country.NumberList.NumberFeature feature = countryInfo.numberList.features[i];
                if(feature.numberType.equals(numberType)){
                    if(feature.addressRequirement == 2){
                        requiresIdVerification = true;
                    }
                    break;
                }
            }
        }
        // The progress view stays up through both the eligibility check and the search, because
        // the search starts only from the eligibility callback, so freeNumberEligible is set
        // before any number can be tapped.
        showProgress();
        FreeNumberHelper.checkEligibility(this, true, answer -> onFreeNumberFlowReady(answer), countryCode);
    }

    private void loadNumbers() {
        PhonerClient.numbers().searchNumbers(this, countryCode, areaCode, "", numberType, selectedNumber, requiresIdVerification, freeNumberAllowed, true,
                data -> onNumbersLoaded(data),
                error -> onNumbersFailed(error));
    }

    private void onFreeNumberFlowReady(Boolean freeNumberEligibleResult) {
        boolean freeNumberEligible = freeNumberEligibleResult;
        this.freeNumberEligible = freeNumberEligible;
        loadNumbers();
        // The event is logged whenever free numbers are allowed, whether or not the user turned
        // out to be eligible.
        if (freeNumberAllowed)
            analytics.logEvent("ShowSelectFreeNumber", null);
    }

    private void onNumbersLoaded(PhonerObject data) {
        if (data.length() == 0) {
            // An empty result retries across the whole country with empty area, contains and type
            // filters; an empty-string area code also takes this branch, since only null is
            // tested.
            if (areaCode != null)
                PhonerClient.numbers().searchNumbers(this, countryCode, "", "", "", "", requiresIdVerification, freeNumberAllowed, true,
                        areaData -> onNumbersInArea(areaData),
                        error -> onNumbersAreaFailed(error));
            else {
                // Nothing to widen: loading counts as done, the list stays empty and a snackbar
                // explains why.
                hideProgress();
                loadState = LoadState.SUCCESS;
                DialogUtils.snackbar(rootView, R.string.no_numbers_in_country, 0).show();
            }
        } else {
            loadState = LoadState.SUCCESS;
            hideProgress();
            // Stored before onDataLoaded, which returns early while numbersInfo is null.
            numbersInfo = new NumberSearchResponse(data);
            onDataLoaded();
        }
    }

    private void onNumbersInArea(PhonerObject data) {
        hideProgress();
        loadState = LoadState.SUCCESS;
        if (data.length() == 0) {
            // The wider search is also empty: the message depends on whether an area was asked
            // for.
            int stringToShow = TextHelper.isEmpty(areaCode) ? R.string.no_numbers_in_country : R.string.no_numbers_in_area;
            DialogUtils.snackbar(rootView, stringToShow, 0).show();
        } else {
            hideProgress();
            // Country-wide results are shown with a snackbar saying none were in the requested
            // area.
            DialogUtils.snackbar(rootView, R.string.no_numbers_in_area_display_country, 0).show();
            numbersInfo = new NumberSearchResponse(data);
            onDataLoaded();
        }
    }

    @Override
    protected void onDataLoaded() {
        // When requirements also load, both must finish: either one failing closes the screen, and
        // a call that arrives while the other is still pending returns without drawing.
        if (needsRequirements()) {
            if (requirementsState == LoadState.FAILED || loadState == LoadState.FAILED) {
                Logger.log("Error!");
                finish();
                return;
            }
            if (requirementsState != LoadState.SUCCESS || loadState != LoadState.SUCCESS)
                return;
        }
        if (numbersInfo == null)
            return;
        showContent();
        // The adapter gets only the number strings; onBuyClick maps the tapped string back to its
        // entry in numbersInfo.
        String[] numbers = new String[numbersInfo.numbers.size()];
        for (int i = 0; i < numbersInfo.numbers.size(); i++)
            numbers[i] = numbersInfo.numbers.get(i).number;
        adapter = new PhoneNumberAdapter(numbers, this, countryCode);
        numbersList.setAdapter(adapter);
    }


    private void onNumbersFailed(PhonerError error) {
        loadState = LoadState.FAILED;
        onLoadFailed(error);
    }

    private void onNumbersAreaFailed(PhonerError error) {
        loadState = LoadState.FAILED;
        onLoadFailed(error);
    }

    @Override
    protected void onLoadFailed(PhonerError error) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showErrorAndFinish();
            }
        };

        // With requirements, the dialog appears only once neither state is WAITING, so a failure
        // that arrives while the other load is pending shows nothing here; dismissing the dialog
        // closes the screen.
        if (needsRequirements()) {
            if (requirementsState != LoadState.WAITING && loadState != LoadState.WAITING) {
                ErrorHandler.showErrorDialog(this, null, error, runnable);
            }
        } else {
            ErrorHandler.showErrorDialog(this, null, error, runnable);
        }
    }

    private void showErrorAndFinish() {
        hideProgress();
        Logger.log("Error!");
        finish();
    }

    @Override
    public void onBuyClick(String... objects) {
        if (objects == null || objects.length < 1) {
            return;
        }
        // The assignment inside the log call is what stores the tapped number.
        Logger.log("Selected %s", selectedNumber = objects[0]);
        // A linear scan that assigns on every match, so with duplicate numbers the last match
        // wins.
        for (NumberSearchResponse.Number n : numbersInfo.numbers) if (selectedNumber.equals(n.number)) selectedNumberInfo = n;

        // A tap that matches no entry is ignored.
        if (selectedNumberInfo == null) return;

        // A non-empty bundleId skips every requirement screen, the same as RequirementType.NONE.
        if (requirementType == RequirementType.NONE || TextHelper.isNotEmpty(bundleId)) {
            proceedWithPurchase();
        } else if (requirementType == RequirementType.ADDRESS_NO_PROOF && !numberRequirements.requiresBundle) {
            //display address selection
            Intent intent = new Intent(this, SelectAddressActivity.class);
            intent.putExtra("countryCode", countryInfo.country);
            intent.putExtra("numberRequirements", numberRequirements);
            intent.putExtra("addressRequirement", numberRequirements.addressRequirement);
            // Request code 2: onActivityResult stores the chosen address id and continues into
            // proceedWithPurchase.
            startActivityForResult(intent, 2);
            applyEnterTransition();
        } else {
            // An account setting picks which compliance screen opens; both return under request
            // code 1, the same code the store page uses.
            Class openActivityClass = (AccountManager.settings().usePickOption()) ? RegulatoryCompliancePickOptionActivity.class
                    : RegulatoryComplianceOverview1Activity.class;
            Intent intent = new Intent(this, openActivityClass);
            intent.putExtra("countryCode", countryInfo.country);
            intent.putExtra("numberRequirements", numberRequirements);
            intent.putExtra("numberToPurchase", selectedNumber);
            intent.putExtra("type", requirementType);
            intent.putExtra("numberType", numberType);
            intent.putExtra("numberFeatures", numberFeatures);

            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_in_from_btm, R.anim.anim_none);
        }
    }

    private void proceedWithPurchase() {

        // Onboarding turns the free-number path on even when the remote flag is off.
        boolean freeNumbersFeatureEnabledRemotely = FeatureFlags.isEnabled("freeNumberFlow") || isOnboarding;

        // A number counts as free when its free field is non-empty.
        boolean numberIsFree = selectedNumberInfo != null && TextHelper.isNotEmpty(selectedNumberInfo.free);
        if (freeNumberEligible && freeNumbersFeatureEnabledRemotely && numberIsFree) {
            showProgressDialog();
            // fetch extended user info before offering the free number
            PhonerClient.users().getExtendedUserInfo(this, false,
                    data -> onFreeNumberInfoLoaded(data),
                    error -> onFreeNumberInfoFailed(error));
        } else {
            openStorePage();
        }
    }

    private void openStorePage() {
        openStorePageWithBack(false);
    }

    private void openStorePageWithBack(boolean back) {
        Intent intent = new Intent(this, CreateNumberStorePage.class);
        intent.putExtra("numberToPurchase", selectedNumber);
        intent.putExtra("numberType", numberType);
        intent.putExtra("numberObject", selectedNumberInfo);
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("numberFeatures", numberFeatures);
        // Empty bundle and address ids are left out of the intent rather than sent empty.
        if (TextHelper.isNotEmpty(bundleId)) intent.putExtra("bundleId", bundleId);
        if (TextHelper.isNotEmpty(addressId)) intent.putExtra("addressId", addressId);
        // True when the page is reopened on the way back from verification; in that case the enter
        // transition is also skipped.
        intent.putExtra("backToVerify", back);
        startActivityForResult(intent, 1);
        if (!back) applyEnterTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            //address selected
            if (resultCode == Activity.RESULT_OK && data != null) {
                final AddressesResponse.Address address = data.getParcelableExtra("address");
                // The address picked here replaces any addressId from the intent and goes to the
                // store page.
                addressId = address.id;
                proceedWithPurchase();
            }
        } else if (requestCode == 7) {
            //id verified
            if (resultCode == Activity.RESULT_OK) {
                analytics.logEvent("SelectFreeNumberIdVerified", null);
                // Passing true makes the claim refresh the user afterwards if the device number is
                // verified.
                confirmFreeNumber(true);
            } else if (resultCode == 21014) {
                //back from verification: reopen the store page
                openStorePageWithBack(true);
            }
        } else if (requestCode == 1) {
            // Result 21014 from the store page sends the user back to verification without
            // animation, and 21014 from verification reopens the store page, so the two screens
            // can alternate.
            if (resultCode == 21014) {
                //redo id verification
                openVerificationWithTransition(true);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 50002) {
            // Coming back from the permission screen finishes with the purchase result whatever
            // the result code.
            returnPurchasedResult();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onFreeNumberInfoLoaded(ExtendedUserInfo response) {
        dismissProgressDialog();
        // A non-empty freeNumber field leads to a confirmation dialog whose positive action claims
        // at once; an empty one sends the user to ID verification first.
        boolean hasFreeNumber = TextHelper.isNotEmpty(response.freeNumber);
        if(hasFreeNumber) {
            DialogUtils.showConfirmationDialog(this, R.string.claim_this_free_number, new Runnable() {
                @Override
                public void run() {
                    claimFreeNumber();
                }
            }, null);
        } else {
            openVerification();
        }
    }

    private void onFreeNumberInfoFailed(PhonerError error) {
        // A failed lookup falls back to verification as well.
        dismissProgressDialog();
        openVerification();
    }

    private void openVerification() {
        openVerificationWithTransition(false);
    }

    private void openVerificationWithTransition(boolean backTransition) {
        Intent intent = NumberVerificationActivity.createFreeNumberIntent(this, isOnboarding);
        startActivityForResult(intent, 7);
        if (backTransition) overridePendingTransition(0, 0);
        else applyEnterTransition();
    }

    private void dismissProgressDialog() {
        // Clearing the field lets showProgressDialog create a new dialog next time.
        if (progressDialog == null) return;
        if (progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }

    private void showProgressDialog() {
        // Prevents a second dialog from stacking on one that is still visible.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = DialogUtils.showProgress(this);
    }

    private void claimFreeNumber() {
        confirmFreeNumber(false);
    }

    private void confirmFreeNumber(final boolean afterIdVerification) {
        analytics.logEvent("SKEngageConfirmFreeNumber", null);
        FreeNumberHelper.claimFreeNumber(this, selectedNumberInfo, numberType,
                phonerObject -> onFreeNumberConfirmed(afterIdVerification, phonerObject),
                error -> onFreeNumberConfirmFailed(error));
    }

    private void onFreeNumberConfirmed(boolean afterIdVerification, PhonerObject phonerObject) {
        // refresh the user info after a claim that followed the id verification
        if(afterIdVerification && DeviceHelper.isNumberVerified()){
            // The refresh result is ignored either way; it only brings the cached user data up to
            // date.
            PhonerClient.users().refreshUser(null, data -> {}, error -> {});
        }
        if (!AccountManager.user().isEngaged())
            analytics.logEvent("SKEngageConfirmFreeNumberSuccess", null);
        // If permissions are missing, the grant screen (request 50002) comes first, and its return
        // calls returnPurchasedResult.
        if (!GrantPermissionsActivity.Companion.hasAllPermissions(this))
            startPermissionsGrant();
        else
            returnPurchasedResult();
    }

    private void onFreeNumberConfirmFailed(PhonerError error) {
        analytics.logEvent("SKEngageConfirmFreeNumberFailed", null);
        ErrorHandler.showNumberError(this, selectedNumber, error);
    }

    private void startPermissionsGrant() {
        final Intent intent = GrantPermissionsActivity.newIntent(this, true);
        startActivityForResult(intent, 50002);
        applyEnterTransition();
    }

    private void returnPurchasedResult() {
        Intent result = new Intent();
        result.putExtra("numberPurchasedSuccess", selectedNumber);
        result.putExtra("isFreeNumber", true);
        // Result code 21012 always carries isFreeNumber true here, because only the free-number
        // claim path reaches this method.
        setResult(21012, result);
        finish();
    }
}
