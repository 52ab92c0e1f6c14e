/*
 * Builds a postal-address form of seven text fields from fieldLabelIds, with per-field length
 * limits in a parallel array, and returns the new address id to the caller. The
 * "addressRequirement" extra controls the country field: with 2 it is fixed to the country of the
 * given code, otherwise it offers an autocomplete list of locale countries, and with 3 that list
 * leaves out the given country. submitAddress validates every field, reports the first failure and
 * scrolls to it. If everything passes, it maps the fields back to an Address by label, sends it,
 * and on success calls ErrorHandler's refresh before finishing with RESULT_OK.
 */
package com.renrino.phoner.create_number_v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.renrino.phoner.BaseActivity3;
import com.renrino.phoner.R;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.AttributeRowContainer;
import com.renrino.phoner.databinding.AddAddressBinding;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.responses.AddressesResponse;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form for adding a postal address.
 */
public class AddAddressActivity extends BaseActivity3 {
    List<FormField> fields = new ArrayList<>();
    private final int[] fieldLabelIds = {R.string.full_name, R.string.address_line_1, R.string.address_line_2, R.string.city, R.string.region, R.string.postal_code, R.string.country};
    private AddAddressBinding binding = null;

    /**
     * Packs the two extras that onCreate reads; an absent requirement reads as 0.
     */
    public static Intent createIntent(Context context, int addressRequirement, String countryCode) {
        Intent intent = new Intent(context, AddAddressActivity.class);
        intent.putExtra("addressRequirement", addressRequirement);
        intent.putExtra("countryCode", countryCode);
        return intent;
    }

    /**
     * Scrolls the form vertically to the given y offset, which is a field's top edge within its
     * container.
     */
    private void scrollToField(int offset) {
        binding.scrollView.smoothScrollTo(0, offset);
    }

    /**
     * The id given back under "addressId" comes from the server's response object, not from the
     * form values.
     */
    private void onAddressSaved(Dialog dialog, AddressesResponse.Address address, PhonerObject phonerObject) {
        dialog.dismiss();

        // Return the id of the new address to the caller.
        Intent intent = new Intent();
        intent.putExtra("addressId", address.id);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void onAddressSaveError(Dialog dialog, PhonerError phonerError) {
        dialog.dismiss();
        ErrorHandler.showError(this, phonerError);
    }

    /**
     * Parses the created address from the response, then waits for ErrorHandler's refresh to
     * finish before returning the result, or reports the refresh error.
     */
    private void saveAddress(Dialog dialog, PhonerObject phonerObject) {
        AddressesResponse.Address address = new AddressesResponse.Address(phonerObject);
        ErrorHandler.getInstance()
                    .refresh(this, o -> onAddressSaved(dialog, address, o), error -> onAddressSaveError(
                            dialog, error));
    }

    private void onSaveError(Dialog dialog, PhonerError error) {
        dialog.dismiss();
        ErrorHandler.showError(this, error);
    }

    private void onSubmitClicked(View view) {
        submitAddress();
    }

    /**
     * Validate and send request to add new address
     */
    protected void submitAddress() {
        Runnable onDismiss = null;

        // Stays -1 unless a field fails; it is only used when foundError is true.
        int errorTop = -1;
        String message = "";
        boolean foundError = false;

        for (FormField f : fields) {
            boolean valid = f.isValid();

            // Called for every field, valid or not, so errors from an earlier submit disappear
            // once the field is corrected.
            f.showError(!valid);

            // Only the first invalid field supplies the message and the scroll target.
            if (!foundError && !valid) {
                message = f.getErrorMessage();
                foundError = true;
                errorTop = f.getView()
                          .getTop();
            }
        }

        if (foundError) {
            final int top = errorTop;
            onDismiss = () -> scrollToField(top);

            // Without a message, a generic dialog appears and the scroll happens when it is
            // dismissed; with a message, a snackbar shows it and the scroll happens at once.
            if (message.isEmpty()) {
                DialogUtils.showMessage(this, getString(R.string.fill_up_all_field), onDismiss);
            } else {
                DialogUtils.makeSnackbar(binding.fieldsContainer, message, 0)
                           .show();
                onDismiss.run();
            }
            return;
        }

        AddressesResponse.Address address = new AddressesResponse.Address();

        for (int i = 0; i < fields.size(); i++) {
            FormField field = fields.get(i);
            String fieldName = field.getLabel();
            String fieldValue = field.getValue();

            // Fields are identified by comparing their label with the same string resources used
            // to build them in onCreate.
            if (fieldName.equals(getString(R.string.full_name))) {
                address.name = fieldValue;
            } else if (fieldName.equals(getString(R.string.address_line_1))) {
                address.street = fieldValue + " " + address.street;
            } else if (fieldName.equals(getString(R.string.address_line_2))) {
                address.street += fieldValue;
            } else if (fieldName.equals(getString(R.string.city))) {
                address.city = fieldValue;
            } else if (fieldName.equals(getString(R.string.region))) {
                address.region = fieldValue;
            } else if (fieldName.equals(getString(R.string.postal_code))) {
                address.postalCode = fieldValue;
            } else if (fieldName.equals(getString(R.string.country))) {
                address.country = fieldValue;
            }
        }

        Dialog progressDialog = DialogUtils.showProgress(this);
        PhonerClient.addresses()
                    .addAddress(this, address.name, address.street, address.city, address.region, address.postalCode, address.country, phonerObject -> saveAddress(progressDialog, phonerObject), error -> onSaveError(progressDialog, error));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = AddAddressBinding.bind(getInnerView());

        setTitle(R.string.add_address);
        binding.submitButton.setText(R.string.add_address);
        binding.submitButton.setOnClickListener(AddAddressActivity.this::onSubmitClicked);

        int addressRequirement = getIntent().getIntExtra("addressRequirement", 0);
        String countryCode = getIntent().getStringExtra("countryCode");

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        AttributeRowContainer rowContainer = new AttributeRowContainer(binding.fieldsContainer, binding.rootLayout);
        // Parallel to fieldLabelIds: for example, index 0 (full name) allows 128 characters and
        // index 5 (postal code) allows 45; the country entry is -1.
        int[] maxCharacters = new int[]{128, 64, 63, 45, 45, 45, -1};

        for (int i = 0; i < fieldLabelIds.length; i++) {
            // Only the country field uses the country kind; all the others are plain text.
            TextField.Kind kind = (fieldLabelIds[i] == R.string.country) ? TextField.Kind.COUNTRY : TextField.Kind.DEFAULT;
            TextField textField = (TextField) FormField.create(FieldType.STRING, layoutInflater, binding.fieldsContainer, getString(fieldLabelIds[i]), getString(fieldLabelIds[i]), "", null, kind);
            textField.setMaxLength(maxCharacters[i]);

            if (fieldLabelIds[i] == R.string.address_line_2) {
                textField.setOptional(true);
            }

            if (fieldLabelIds[i] == R.string.postal_code) {
                // Postal codes capitalise every character; the other fields capitalise each word.
                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            } else {
                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }

            if (fieldLabelIds[i] == R.string.country) {
                // With requirement 2 the country is filled in from the code and locked.
                if (addressRequirement == 2) {
                    textField.setValue(CountryUtils.countryName(countryCode));
                    textField.setEditable(false);
                    textField.updateAppearance();
                } else {
                    Locale[] locales = Locale.getAvailableLocales();
                    ArrayList<String> countries = new ArrayList<>();
                    for (Locale locale : locales) {
                        String country = locale.getDisplayCountry();
                        // Skips locales without a country and names already listed, since many
                        // locales share one country.
                        if (country.trim()
                                   .length() > 0 && !countries.contains(country)) {
                            // Requirement 3 excludes the number's own country from the choices
                            if (addressRequirement == 3) {
                                // Compares the locale's country code with the passed code,
                                // ignoring case.
                                if (!locale.getCountry()
                                           .equalsIgnoreCase(countryCode)) {
                                    countries.add(country);
                                }
                            } else {
                                countries.add(country);
                            }
                        }
                    }
                    ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, R.layout.autocomplete_country_item, countries);
                    textField.setAutoCompleteAdapter(countryAdapter);
                }
            }

            rowContainer.add(textField.getView());

            fields.add(textField);
        }

        // Added after the loop so the submit button follows the last field.
        rowContainer.add(binding.submitButton);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.add_address;
    }
}
