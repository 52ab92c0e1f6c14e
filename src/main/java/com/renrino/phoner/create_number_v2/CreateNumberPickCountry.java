/*
 * Loads the country list, keeps the countries that are enabled for purchase and have at least one
 * usable number feature, and shows them sorted with the user's own region first. Choosing a
 * country, either by tap or by matching the "countryCode" extra, shows a number-type dialog when
 * more than one type is available; otherwise it goes straight to the area or number screen. The
 * dialog's choice comes back through onBuyClick, which starts the same kind of screen.
 * countryPreselected means the list was skipped, so dialogs and transitions are suppressed, and a
 * cancelled child result closes this screen as well.
 */
package com.renrino.phoner.create_number_v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renrino.phoner.AppConfig;
import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.listeners.CountrySelectionListener;
import com.renrino.phoner.responses.GetCountriesResponse;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CreateNumberPickCountry extends NumberSelectionBaseActivity implements CountrySelectionListener, BuyClickListener {

    private Dialog numberTypeDialog;
    /**
     * Set once a requested country is matched; afterwards it skips the type dialog and the list,
     * and makes a cancelled child close this screen.
     */
    private boolean countryPreselected = false;
    private String requestedCountryCode = null;

    /**
     * When AppConfig.enablePurchaseNumberCountry is on, a country must be purchasable and also
     * appear, ignoring case, in the "enabledPurchaseNumberCountry" flag list; a list holding only
     * one empty entry lifts the list restriction. When the setting is off, purchasability alone
     * decides.
     */
    private boolean isCountryEnabled(GetCountriesResponse.Countries.Country country) {
        if (AppConfig.enablePurchaseNumberCountry) {
            if (!country.canPurchaseNumber) return false;

            String[] allowedCountries = FeatureFlags.getStringArray("enabledPurchaseNumberCountry");
            if (allowedCountries.length == 1 && allowedCountries[0].equals(""))
                return country.canPurchaseNumber;

            for (String cc : allowedCountries) if (cc.equalsIgnoreCase(country.country)) return true;
            return false;
        }

        return country.canPurchaseNumber;
    }

    /**
     * With the voice helper enabled, purchasability alone is enough; otherwise the feature must
     * also support voice or SMS.
     */
    private boolean isFeatureAvailable(GetCountriesResponse.Countries.Country.NumberList.NumberFeature numberFeature) {
        if (AppConfig.enableVoiceHelper) return numberFeature.canPurchaseNumber;
        return numberFeature.canPurchaseNumber && (numberFeature.supportsVoice || numberFeature.supportsSMS);
    }

    public static Intent createIntent(Context context) {
        return createIntentWithOptions(context, null, false, false);
    }

    /**
     * Extras are added only for non-null or true values, so a plain createIntent call carries
     * none.
     */
    public static Intent createIntentWithOptions(Context context, String requestedCountryCode, boolean onlyGetFreeNumbers, boolean freeNumberOfferPopup) {
        Intent i = new Intent(context, CreateNumberPickCountry.class);
        if (requestedCountryCode != null) {
            i.putExtra("countryCode", requestedCountryCode);
        }
        if (onlyGetFreeNumbers) {
            i.putExtra("onlyGetFreeNumbers", true);
        }

        if (freeNumberOfferPopup) {
            i.putExtra("freeNumberOfferPopup", true);
        }
        return i;
    }

    private Comparator<GetCountriesResponse.Countries.Country> createCountryComparator() {
        String myCountryCode = PhoneFormatter.getDefaultRegion();
        return new CountryComparator(myCountryCode);
    }

    /**
     * Returns the first purchasable feature whose numberType matches; otherwise it returns a
     * capability with all three flags false, so the "numberFeatures" extra is never null.
     */
    private GetCountriesResponse.Countries.Country.NumberList.NumberCapability findNumberCapability(String numberType) {
        for (int i = 0; i < selectedCountry.numberList.features.length; i++) {
            if (selectedCountry.numberList.features[i].canPurchaseNumber && selectedCountry.numberList.features[i].numberType.equals(numberType))
                return selectedCountry.numberList.features[i];
        }
        return new GetCountriesResponse.Countries.Country.NumberList.NumberCapability(false, false, false);
    }

    /**
     * Searches only the already filtered list, so a requested country that is disabled or has no
     * usable feature falls back to the normal list.
     */
    private void preselectCountry(ArrayList<GetCountriesResponse.Countries.Country> countries) {
        if (TextHelper.isEmpty(requestedCountryCode)) return;

        for (GetCountriesResponse.Countries.Country country : countries) {
            if (country.country.equalsIgnoreCase(requestedCountryCode)) {
                // Set before onCountrySelected so that call already skips the dialog and uses the
                // no-animation transition.
                countryPreselected = true;
                onCountrySelected(country);
                return;
            }
        }
    }

    // Puts the user's own country first (unless it is "AV"), then US, CA and GB, then the rest by name.
    static int compareCountries(String myCountryCode, GetCountriesResponse.Countries.Country first,
            GetCountriesResponse.Countries.Country second) {
        String firstCode = first.country;
        String secondCode = second.country;
        // Equal codes return 0 first, so no later rule ranks a country against itself.
        if (firstCode.equals(secondCode)) {
            return 0;
        }
        // The user's region counts only when it is known and is not "AV"; otherwise ordering
        // starts with the US, CA, GB rules.
        if (myCountryCode != null && !myCountryCode.isEmpty() && !myCountryCode.equals("AV")) {
            if (firstCode.equals(myCountryCode)) {
                return -1;
            }
            if (secondCode.equals(myCountryCode)) {
                return 1;
            }
        }
        // Reached only with distinct codes, so US as first always sorts ahead.
        if (firstCode.equals("US")) {
            return -1;
        }
        if (firstCode.equals("CA")) {
            if (secondCode.equals("US")) {
                return 1;
            }
            return -1;
        }
        if (firstCode.equals("GB")) {
            if (!secondCode.equals("US") && !secondCode.equals("CA")) {
                return -1;
            }
            return 1;
        }
        // From here on, first is none of US, CA or GB, so any of those as second sorts ahead; the
        // inner checks for first being US or CA cannot match at this point.
        if (secondCode.equals("US")) {
            return 1;
        }
        if (secondCode.equals("CA")) {
            if (firstCode.equals("US")) {
                return -1;
            }
            return 1;
        }
        if (secondCode.equals("GB")) {
            if (!firstCode.equals("US") && !firstCode.equals("CA")) {
                return 1;
            }
            return -1;
        }
        // Countries outside the fixed group sort by countryName using case-sensitive String order;
        // with region FR, the order starts FR, US, CA, GB, then the rest by name.
        return first.countryName.compareTo(second.countryName);
    }

    private void onCountriesLoaded(PhonerObject response) {
        hideLoading();
        showCountries(response);
    }

    /**
     * On failure the error is shown and the screen stays open with no list.
     */
    private void onCountriesFailed(PhonerError error) {
        hideLoading();
        ErrorHandler.showError(this, error);
    }

    /**
     * Any dialog already open is dismissed first so two type dialogs never stack; the adapter
     * receives the full features array.
     */
    private void showNumberTypeDialog() {
        if (numberTypeDialog != null && numberTypeDialog.isShowing()) {
            numberTypeDialog.dismiss();
        }

        NumberTypeAdapter adapter = new NumberTypeAdapter(selectedCountry.numberList.features, this);
        numberTypeDialog = DialogUtils.showListDialog(this, getLayoutInflater(), adapter, getString(R.string.select_number_type));
    }

    private void showCountries(PhonerObject response) {
        GetCountriesResponse countriesResponse = new GetCountriesResponse(response);

        ArrayList<GetCountriesResponse.Countries.Country> countries = new ArrayList<>();
        for (int i = 0; i < countriesResponse.countries.items.length; i++) {
            GetCountriesResponse.Countries.Country country = countriesResponse.countries.items[i];
            if (!isCountryEnabled(country))
                continue;

            boolean has = false;
            // The |= loop checks every feature, and the country is kept if at least one is
            // available.
            for (GetCountriesResponse.Countries.Country.NumberList.NumberFeature feature : country.numberList.features) {
                has |= isFeatureAvailable(feature);
            }
            if (has) countries.add(country);
        }

        preselectCountry(countries);
        // A matched country has already started the next screen, so the list is never built.
        if (countryPreselected) return;

        // The list is built only if no number-type dialog has been created in this activity.
        if (numberTypeDialog == null) {
            setTitle(getText(R.string.select_country_title));
            Collections.sort(countries, createCountryComparator());
            CountryAdapter adapter = new CountryAdapter(countries, this);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A cancel after preselection closes this screen too, since the user never saw a list here;
     * after a normal pick it stays open for another choice. All other results go to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            if (countryPreselected) finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics.logEvent("NumberCountrySelectionShown", null);
        requestedCountryCode = getIntent().getStringExtra("countryCode");
        // A requested country shows a loading title, because the list may never appear if the
        // country matches.
        if (requestedCountryCode == null) setTitle(getText(R.string.select_country_title));
        else setTitle(R.string.loading_text);
        showLoading();
        PhonerClient.getInstance().getCountries(this, response -> onCountriesLoaded(response), error -> onCountriesFailed(error));
    }

    /**
     * The dialog is dismissed on stop so it is not left showing over a stopped activity.
     */
    @Override
    protected void onStop() {
        if (numberTypeDialog != null && numberTypeDialog.isShowing()) {
            numberTypeDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Expects options[0] as the number type and options[1] as "true" or "false" for whether the
     * type has area codes; Boolean.parseBoolean treats any text other than "true" (in any case) as
     * false. Fewer than two options are ignored.
     */
    @Override
    public void onBuyClick(String... options) {
        if (options == null || options.length < 2) return;
        String numberType = options[0];
        boolean doesNumberHaveAreaCodes = Boolean.parseBoolean(options[1]);

        AccountManager.getInstance().setPurchasePending(false);
        Class<?> destCls = doesNumberHaveAreaCodes ? CreateNumberPickArea.class : CreateNumberPickNumber.class;
        Intent i = new Intent(this, destCls);
        i.putExtra("numberType", numberType);
        i.putExtra("country", selectedCountry);
        i.putExtra("numberFeatures", findNumberCapability(numberType));
        i.putExtra("freeNumberOfferPopup", freeNumberOfferPopup);
        i.putExtra("onlyGetFreeNumbers", onlyGetFreeNumbers);

        if (numberTypeDialog != null && numberTypeDialog.isShowing())
            numberTypeDialog.dismiss();

        startActivityForResult(i, 1);
        applyEnterTransition();
    }

    /**
     * Chooses the number type for the selected country. With several features, it counts the
     * available ones and records the last available index; more than one available shows the
     * dialog unless the country was preselected. Features [unavailable, available] give
     * availableCount 1 and featureIndex 1, so the second type is used directly.
     */
    @Override
    public void onCountrySelected(GetCountriesResponse.Countries.Country country) {
        if (country == null) return;
        selectedCountry = country;
        AccountManager.getInstance().setPurchasePending(false);

        // featureIndex stays 0 when there is only one feature or none available, so feature 0 is
        // used.
        int availableCount = 0;
        int featureIndex = 0;

        if (selectedCountry.numberList.features.length > 1) {
            for (int i = 0; i < selectedCountry.numberList.features.length; i++) {
                if (isFeatureAvailable(selectedCountry.numberList.features[i])) {
                    ++availableCount;
                    featureIndex = i;
                }
            }

            // A preselected country never shows the dialog, so with several available types the
            // last available one is used.
            if (availableCount > 1 && !countryPreselected) {
                showNumberTypeDialog();
                return;
            }
        }

        String numberType = selectedCountry.numberList.features[featureIndex].numberType;
        GetCountriesResponse.Countries.Country.NumberList.NumberFeature numberFeature = selectedCountry.numberList.features[featureIndex];

        Class<?> destCls = CreateNumberPickNumber.class;
        // Types with area codes go through the area picker first; the others go straight to number
        // selection.
        if (selectedCountry.numberList.features[featureIndex].hasAreaCodes) destCls = CreateNumberPickArea.class;

        Intent i = new Intent(this, destCls);
        i.putExtra("numberType", numberType);
        i.putExtra("country", selectedCountry);
        i.putExtra("numberFeatures", numberFeature);
        i.putExtra("freeNumberOfferPopup", freeNumberOfferPopup);
        i.putExtra("onlyGetFreeNumbers", onlyGetFreeNumbers);

        // "disableExitAnim" and the zero-duration transition hide the jump from this screen, which
        // the user never saw as a list.
        if (countryPreselected) {
            i.putExtra("disableExitAnim", true);
        }

        startActivityForResult(i, 1);
        if (countryPreselected) overridePendingTransition(0, 0);
        else
            applyEnterTransition();
    }

    /**
     * Search is off for this screen.
     */
    @Override
    protected boolean isSearchEnabled() {
        return false;
    }
}
