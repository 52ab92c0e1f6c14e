/*
 * A dial pad whose key taps build a static digit string. After each change the string is
 * reformatted with libphonenumber's AsYouTypeFormatter for the default region, shown, saved to
 * preferences, and used to fade the delete button and update the country flag. appendDigits and
 * deleteDigits change the digits, and updateNumberDisplay may then put a country prefix in front.
 * The call button validates the digits and places the call, or refills the last dialed number when
 * the field is empty. The info button opens a lookup for valid numbers in E.164. Results from the
 * country picker (request code 20135) and a picked number (42357) come back through
 * onActivityResult, and the host activity must implement PhoneDialFragmentListener for the
 * contacts button.
 */
package com.renrino.phoner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Toast;

import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.databinding.PhoneDialBinding;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.ColorUtils;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneDialFragment extends BaseFragment {
    /**
     * This is static, so the dialed digits are shared by all instances and outlive the view. The
     * text is also saved to preferences on every change and restored in onCreateView.
     */
    private static String dialedDigits = "";

    /**
     * Lowercase two-letter region of the flag currently shown. It starts as "ZZ", which a
     * lowercased region never equals, so the first region found always sets the flag.
     */
    private String regionCode = "ZZ";
    private PhoneDialBinding binding;

    private PhoneDialFragmentListener listener = null;

    /**
     * With an empty field and a saved last number, the first tap only refills the field and
     * returns; a second tap dials it.
     */
    private void onCallButtonClick(final View v) {
        Analytics.logEvent("CallButtonTap", null);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String enteredNumber = binding.numberText.getText().toString();

        if (TextHelper.isEmpty(enteredNumber)) {
            String previousNumber = AccountManager.getPreferences().getLastDialedNumber();

            if (TextHelper.isNotEmpty(previousNumber)) {
                appendDigits(previousNumber, true);
                return;
            }
        }

        try {
            // The stripped digits are parsed against the default region and saved as the last
            // dialed number, while placeCall gets the formatted field text.
            String phoneNumber = TextHelper.getDigitsOnly(enteredNumber);
            PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, PhoneFormatter.getDefaultRegion());
            phoneUtil.getRegionCodeForNumber(parsedNumber);
            if (phoneUtil.isValidNumber(parsedNumber)) {
                AccountManager.getPreferences().setLastDialedNumber(phoneNumber);
                PhoneFormatter.placeCall(binding.numberText.getText().toString(), (BaseActivity2) getActivity());
            } else {
                showToast(v.getContext(), "You entered an invalid number!");
            }
        } catch (NumberParseException e) {
            showToast(v.getContext(), "You entered an invalid number!");
        }
    }

    // When the view is clicked
    private void onKeyClick(final View v) {
        // Each key view's tag holds the character it appends.
        appendDigit((String) v.getTag());
        updatePreview();
    }

    private void onBackspace() {
        deleteDigits(false);
    }

    private void onClearClick(final View v) {
        onBackspace();
        updatePreview();
    }

    /**
     * A long press clears the whole number; returning true consumes the event so no click follows.
     */
    private boolean onClearLongClick(final View v) {
        deleteDigits(true);
        updatePreview();

        return true;
    }

    private boolean onPlusLongClick(final View v) {
        // The plus is appended without a preview update.
        appendDigit("+");
        return true;
    }

    /**
     * Runs after the fade-out ends.
     */
    private void disableDeleteButton() {
        // The check is needed because this end action can run after the view has been destroyed.
        if (binding != null) {
            binding.keypad.deleteButton.setEnabled(false);
        }
    }

    private void showToast(final Context context, final String message) {
        showToastAt(context, message, -1);

    }

    private void showToastAt(final Context context, final String message, final int gravity) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        // Only positive gravities are applied; the -1 from showToast keeps the toast's default
        // position.
        if (gravity > 0) {
            toast.setGravity(gravity, 0, 0);
        }

        toast.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhoneDialFragmentListener) {
            listener = (PhoneDialFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement PhoneDialFragmentInteractionListener!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    void animateDeleteButton(final boolean show) {
        final float alpha = show ? 1 : 0;

        // Cancelling first means an older fade-out can't finish later and disable the button after
        // a newer show, since the end action only runs for animations that were not cancelled.
        binding.keypad.deleteButton.animate().cancel();

        ViewPropertyAnimator animator = binding.keypad.deleteButton.animate().alpha(alpha).setDuration(100);

        // This works like the anonymous listener but is executed only for animations that have not been cancelled.
        if (show) {
            // Showing enables the button at once, while hiding disables it only at the end of the
            // 100 ms fade.
            binding.keypad.deleteButton.setEnabled(true);
        } else {
            animator.withEndAction(() -> disableDeleteButton());
        }

        animator.start();
    }

    public void pressCallButton() {
        // performClick runs the same listener and validation as a real tap.
        binding.keypad.callButton.performClick();
    }

    public void setNumber(String number) {
        // A null or blank number is ignored; anything else replaces the current digits.
        if (number != null && !number.trim().isEmpty()) {
            appendDigits(number, true);
            updatePreview();
        }
    }

    private void appendDigits(final String digits, boolean resetDigits) {
        if (resetDigits) {
            // Both branches end in updateNumberDisplay, which may still rewrite dialedDigits by
            // adding a country prefix.
            dialedDigits = digits;
        } else {
            dialedDigits = dialedDigits.concat(digits);
        }
        updateNumberDisplay();
    }

    private void deleteDigits(boolean resetDigits) {
        if (resetDigits) {
            dialedDigits = "";
        } else if (dialedDigits.length() > 0) {
            dialedDigits = dialedDigits.substring(0, dialedDigits.length() - 1);
        }

        updateNumberDisplay();
    }

    private void updateNumberDisplay() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Returns -1 when no country code is parsed; as a side effect the parse may also switch
        // the flag.
        int countryCode = parseCountryCode(dialedDigits);

        // When parsing finds a country code that the digits don't already start with as "+code",
        // the prefix is put in front, in place of the default region's trunk prefix. For example,
        // if parsing gives code 1 for "5551234", the digits become "+15551234", and "12125550123"
        // becomes "+12125550123".
        if (countryCode != -1) {
            String countryPrefix = "+" + countryCode;

            if (!dialedDigits.startsWith(countryPrefix)) {
                String trunkPrefix = phoneUtil.getNddPrefixForRegion(PhoneFormatter.getDefaultRegion(), true);
                if (trunkPrefix != null && dialedDigits.startsWith(trunkPrefix)) {
                    dialedDigits = dialedDigits.substring(trunkPrefix.length());
                }
                dialedDigits = countryPrefix.concat(dialedDigits);
            }
        }

        // A fresh formatter is fed the whole string from its first character, so the last value
        // returned is the formatting of all current digits; an empty string leaves the text "".
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(PhoneFormatter.getDefaultRegion());
        String formattedString = "";

        for (int i = 0; i < dialedDigits.length(); i++) {
            formattedString = formatter.inputDigit(dialedDigits.charAt(i));
        }

        binding.numberText.setText(formattedString);
        // The formatted text is what gets saved, which is why onCreateView strips the formatting
        // when it restores it.
        AccountManager.getPreferences().setDialpadText(formattedString);

        animateDeleteButton(!formattedString.isEmpty());
    }

    private void updatePreview() {
        // A contact name for the digits shows the preview and hides the contacts button; with no
        // name, the reverse.
        String friendlyText = PhoneFormatter.getContactName(dialedDigits);
        boolean hasValue = !TextHelper.isEmpty(friendlyText);

        binding.previewText.setText(hasValue ? friendlyText : "");
        binding.previewText.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        binding.contactsButton.setVisibility(hasValue ? View.GONE : View.VISIBLE);
    }

    private void setCountryFlag(final String countryCode) {
        int resourceId = CountryUtils.getFlagResource(countryCode);
        binding.flagButton.setImageResource(resourceId);
    }


    /**
     * Parses the digits against the default region. The region comes from the number, or else from
     * its country code, and it updates the flag only when it is a real two-letter region. A parse
     * failure is swallowed and gives -1.
     */
    private int parseCountryCode(String initial) {
        int countryCode = -1;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            PhoneNumber phoneNumber = phoneUtil.parse(initial, PhoneFormatter.getDefaultRegion());

            if (phoneNumber.hasCountryCode()) {
                countryCode = phoneNumber.getCountryCode();

                String numberRegion = phoneUtil.getRegionCodeForNumber(phoneNumber);

                // "ZZ" is libphonenumber's unknown-region value, so the main region for the
                // country code is used instead.
                if (numberRegion == null || numberRegion.equals("ZZ")) {
                    numberRegion = phoneUtil.getRegionCodeForCountryCode(countryCode);
                }

                if (numberRegion != null && !numberRegion.equals("ZZ") && numberRegion.length() == 2) {
                    // Lowercasing before the compare keeps regionCode and the flag lookup in one
                    // case.
                    numberRegion = numberRegion.toLowerCase();

                    if (!numberRegion.equals(regionCode)) {
                        regionCode = numberRegion;
                        setCountryFlag(numberRegion);
                    }
                }
            }
        } catch (NumberParseException ex) {

        }

        return countryCode;
    }

    // Appends a single key to the dialed digits
    private void appendDigit(final String key) {
        appendDigits(key, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A picked number in the "PhoneNumber" extra replaces the digits; cancelled or blank
        // results change nothing.
        if (requestCode == 42357) {
            if (resultCode == Activity.RESULT_OK) {
                String phoneNumber = intent.getStringExtra("PhoneNumber");

                if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                    appendDigits(phoneNumber, true);
                    updatePreview();
                }
            }
        } else if (requestCode == 20135) {
            // From the flag button's country picker: the returned dialing code replaces the digits
            // and the flag follows the returned country code.
            if (resultCode == Activity.RESULT_OK) {
                String dialingCode = intent.getStringExtra("DialingCode");
                String countryCode = intent.getStringExtra("CountryCode");

                if (dialingCode != null && !dialingCode.trim().isEmpty()) {
                    appendDigits(dialingCode, true);
                    setCountryFlag(countryCode);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setupToolbar();

        binding = PhoneDialBinding.inflate(inflater, container, false);

        View root = binding.getRoot();

        // The clear button stays hidden and disabled until digits are entered
        binding.keypad.deleteButton.setAlpha(0);
        binding.keypad.deleteButton.setEnabled(false);


        binding.keypad.deleteButton.setOnClickListener(v -> onClearClick(v));

        binding.keypad.deleteButton.setOnLongClickListener(v -> onClearLongClick(v));

        binding.keypad.recordButton.setOnClickListener(new AbstractClickListener() {

            // Recording is stored per local number, and the icon is refreshed right after the
            // change.
            private void toggleRecording() {
                String number = PhoneFormatter.getLocalNumber();
                boolean value = !AccountManager.getPreferences().isRecordingEnabled(number);
                AccountManager.getPreferences().setRecordingEnabled(number, value);

                updateRecordingIcon();

                // The stored value is read back so the analytics event name ends in On or Off.
                String recordingState = AccountManager.getPreferences().isRecordingEnabled(number) ? "On" : "Off";

                Analytics.logEvent("DialpadRecording" + recordingState, null);
            }

            @Override
            public void onClicked(View v) {
                final Runnable recording = () -> toggleRecording();

                final String phoneNumber = PhoneFormatter.getLocalNumber();

                // Turning recording off needs no confirmation
                if (AccountManager.getPreferences().isRecordingEnabled(phoneNumber)) {
                    recording.run();
                } else {
                    // Turning recording on hands the toggle runnable to a warning dialog with
                    // Continue and Cancel buttons instead of running it straight away.
                    DialogUtils.showDialog(root.getContext(),
                            getString(R.string.recording_terms),
                            getString(R.string.phone_recording_warning),
                            "",
                            null,
                            recording,
                            null,
                            getString(R.string.continue_string),
                            getString(R.string.cancel),
                            ColorUtils.getWarningColor());
                }
            }
        });

        updateRecordingIcon();

        binding.infoButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(final View v) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Text with no digits gets a message. A parse failure shows a toast and leaves
                // parsedNumber null, so neither branch below runs. A valid number opens the lookup
                // in E.164 form, such as "+12125550123".
                String enteredNumber = TextHelper.getDigitsOnly(binding.numberText.getText().toString());

                if(enteredNumber.isEmpty()) {
                    DialogUtils.showMessage(root.getContext(), "Please enter a phone number first before pressing the INFO button to lookup.", null);
                    return;
                }

                PhoneNumber parsedNumber = null;

                try {
                    parsedNumber = phoneUtil.parse(enteredNumber, PhoneFormatter.getDefaultRegion());
                }  catch (NumberParseException e) {
                    showToastAt(root.getContext(), "You entered an invalid number!", Gravity.CENTER);
                }

                if (parsedNumber != null && phoneUtil.isValidNumber(parsedNumber)) {
                      String validNumber = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                      Intent intent = LookupDetailsActivity.createIntent(root.getContext(), validNumber);

                      root.getContext().startActivity(intent);
                } else if (parsedNumber != null) {
                    showToastAt(root.getContext(), "You entered an invalid number!", Gravity.CENTER);
                }
            }
        });

        // Setup on click for call button
        binding.keypad.callButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View v) {
                onCallButtonClick(v);
            }
        });

        // All twelve keys share onKeyClick and take their characters from their tags; zero also
        // has a long press that adds the plus.
        final int[] buttons = {R.id.button1,
                R.id.button2,
                R.id.button3,
                R.id.button4,
                R.id.button5,
                R.id.button6,
                R.id.button7,
                R.id.button8,
                R.id.button9,
                R.id.button0,
                R.id.button_asterisk,
                R.id.button_pound};

        for (int buttonId : buttons) {
            root.findViewById(buttonId).setOnClickListener(v -> onKeyClick(v));
        }

        binding.keypad.zeroButton.setOnLongClickListener(v -> onPlusLongClick(v));

        binding.contactsButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View v) {
                if (listener != null) {
                    listener.onContactsRequested();
                }
            }
        });

        binding.flagButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View v) {
                // PriceListActivity's onBuyClick sends back DialingCode and CountryCode, which
                // onActivityResult handles under 20135.
                Intent intent = new Intent(getActivity(), PriceListActivity.class);
                startActivityForResult(intent, 20135);
            }
        });

        // The last dialpad text is restored through the formatter, without the formatting
        // characters it contains.
        appendDigits(AccountManager.getPreferences().getDialpadText().replaceAll("[^0-9+*#]", ""), true);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on resume so the icon matches the stored setting for the current local number.
        updateRecordingIcon();
    }

    public void updateRecordingIcon() {
        int resourceId = R.drawable.ic_record_24px;
        if (AccountManager.getPreferences().isRecordingEnabled(PhoneFormatter.getLocalNumber())) {
            resourceId = R.drawable.ic_record_on_24px;
        }
        binding.keypad.recordButton.setImageResource(resourceId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            Analytics.logEvent("DialpadShown", null);
        }
    }
    public interface PhoneDialFragmentListener {
        void onContactsRequested();
    }
}
