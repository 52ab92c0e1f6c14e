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
import com.renrino.phoner.managers.AccountManager;
import com.renrino.phoner.utils.ColorUtils;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextUtils2;

import d.e.d.a.AsYouTypeFormatter;
import d.e.d.a.NumberParseException;
import d.e.d.a.PhoneNumber;
import d.e.d.a.PhoneNumberUtil;

/**
 * Dial pad. The hosting context must implement PhoneDialFragmentListener.
 */
public class PhoneDialFragment extends BaseFragment {
    /**
     * This is static, so the dialed digits are shared by all instances and outlive the view. The
     * text is also saved to preferences on every change and restored in Y0.
     */
    private static String dialedDigits = "";

    /**
     * This holds the lowercase two-letter region of the flag currently shown. "ZZ" means none, and
     * it can never equal a lowercased code, so the first valid region always sets the flag.
     */
    private String regionCode = "ZZ";
    private PhoneDialBinding binding;

    private PhoneDialFragmentListener listener = null;

    private void onCallButtonClick(final View v) {
        Analytics.logEvent(this, "CallButtonTap");

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.t();
        String exitingNumber = binding.numberText.getText().toString();

        // An empty field redials the last number. The first tap only fills the display, and a
        // second tap places the call.
        if (TextUtils2.isEmpty(exitingNumber)) {
            String previousNumber = AccountManager.getPreferences().getLastDialedNumber();

            if (TextUtils2.isNotEmpty(previousNumber)) {
                appendDigits(previousNumber, true);
                return;
            }
        }

        try {
            // The number is parsed from the digits only for validation, but the call is started
            // with the formatted text as it is shown.
            String phoneNumber = TextUtils2.getDigitsOnly(exitingNumber);
            PhoneNumber parsedNumber = phoneUtil.T(phoneNumber, PhoneFormatter.getRegionCode());
            phoneUtil.B(parsedNumber);
            if (phoneUtil.F(parsedNumber)) {
                AccountManager.getPreferences().setLastDialedNumber(phoneNumber);
                PhoneFormatter.startCall(binding.numberText.getText().toString(), (BaseActivity2) n());
            } else {
                showToast(v.getContext(), "You entered an invalid number!");
            }
        } catch (NumberParseException e) {
            showToast(v.getContext(), "You entered an invalid number!");
        }
    }

    // When the view is clicked
    private void onKeyClick(final View v) {
        appendDigit((String) v.getTag());
        updatePreview();
    }

    private void onBackspace() {
        deleteDigits(false);
    }

    private void onClearClick(final View v) {
        // A single tap removes one character. A long press clears everything.
        onBackspace();
        updatePreview();
    }

    private boolean onClearLongClick(final View v) {
        deleteDigits(true);
        updatePreview();

        return true;
    }

    private boolean onPlusLongClick(final View v) {
        appendDigit("+");
        return true;
    }

    /**
     * Despite the name, this disables deleteButton. It runs after the fade-out ends.
     */
    private void disableCallButton() {
        if (binding != null) {
            binding.keypad.deleteButton.setEnabled(false);
        }
    }

    private void showToast(final Context context, final String message) {
        showToastAt(context, message, -1);

    }

    private void showToastAt(final Context context, final String message, final int gravity) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        // A gravity of -1 (or 0) keeps the default toast position.
        if (gravity > 0) {
            toast.setGravity(gravity, 0, 0);
        }

        toast.show();
    }

    @Override
    public void R0(Context context) {
        super.R0(context);
        if (context instanceof PhoneDialFragmentListener) {
            listener = (PhoneDialFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement PhoneDialFragmentInteractionListener!");
        }
    }

    @Override
    public void c1() {
        super.c1();
        listener = null;
    }

    void animateCallButton(final boolean show) {
        final float alpha = show ? 1 : 0;

        // The running fade is cancelled first, so a quick show after a hide does not let the old
        // end action disable the button again.
        binding.keypad.deleteButton.animate().cancel();

        ViewPropertyAnimator animator = binding.keypad.deleteButton.animate().alpha(alpha).setDuration(100);

        // This works like the anonymous listener but is executed only for animations that have not been cancelled.
        if (show) {
            // Enable happens immediately on show, while disable waits until the fade-out has
            // finished.
            binding.keypad.deleteButton.setEnabled(true);
        } else {
            animator.withEndAction(() -> disableCallButton());
        }

        animator.start();
    }

    public void pressCallButton() {
        binding.keypad.callButton.performClick();
    }

    public void setNumber(String number) {
        // Blank input is ignored and does not clear what was already dialed.
        if (number != null && !number.trim().isEmpty()) {
            appendDigits(number, true);
            updatePreview();
        }
    }

    private void appendDigits(final String digits, boolean resetDigits) {
        if (resetDigits) {
            // A reset replaces the digits entirely, and otherwise the new digits are appended.
            // Either way the display is reformatted and the country prefix may be added.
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
            // Backspace on an empty string is a no-op.
            dialedDigits = dialedDigits.substring(0, dialedDigits.length() - 1);
        }

        updateNumberDisplay();
    }

    private void updateNumberDisplay() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.t();

        int countryCode = parseCountryCode(dialedDigits);

        // When parsing finds a country code that the digits don't already start with as "+code",
        // the prefix is put in front. For example, if parsing gives code 1 for "5551234", the
        // digits become "+15551234".
        if (countryCode != -1) {
            String countryPrefix = "+" + countryCode;

            if (!dialedDigits.startsWith(countryPrefix)) {
                dialedDigits = countryPrefix.concat(dialedDigits);
            }
        }

        AsYouTypeFormatter formatter = phoneUtil.q(PhoneFormatter.getRegionCode());
        String formattedString = "";

        // The formatter is fed one character at a time, and only its last output is kept as the
        // display text. It is rebuilt on every change, so no state carries over.
        for (int i = 0; i < dialedDigits.length(); i++) {
            formattedString = formatter.n(dialedDigits.charAt(i));
        }

        binding.numberText.setText(formattedString);
        AccountManager.getPreferences().setDialpadText(formattedString);

        animateCallButton(!formattedString.isEmpty());
    }

    private void updatePreview() {
        String friendlyText = PhoneFormatter.getPreviewText(dialedDigits);
        boolean hasValue = !TextUtils2.isEmpty(friendlyText);

        binding.previewText.setText(hasValue ? friendlyText : "");
        binding.previewText.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        binding.contactsButton.setVisibility(hasValue ? View.GONE : View.VISIBLE);
    }

    private void setCountryFlag(final String countryCode) {
        int resourceId = CountryUtils.getFlagResource(countryCode);
        binding.flagButton.setImageResource(resourceId);
    }


    /**
     * This returns the parsed country code, or -1 when parsing fails or no country code is set. As
     * a side effect it updates regionCode and the flag when a new two-letter region is found.
     */
    private int parseCountryCode(String initial) {
        int countryCode = -1;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.t();

        try {
            PhoneNumber phoneNumber = phoneUtil.T(initial, PhoneFormatter.getRegionCode());

            if (phoneNumber.j()) {
                countryCode = phoneNumber.c();

                String regionCode2 = phoneUtil.B(phoneNumber);

                if (regionCode2 == null || regionCode2.equals("ZZ")) {
                    regionCode2 = phoneUtil.A(countryCode);
                }

                // Only real two-letter regions are used. Lowercase is what the flag lookup
                // receives here and what regionCode is compared against.
                if (regionCode2 != null && !regionCode2.equals("ZZ") && regionCode2.length() == 2) {
                    regionCode2 = regionCode2.toLowerCase();

                    if (!regionCode2.equals(regionCode)) {
                        regionCode = regionCode2;
                        setCountryFlag(regionCode2);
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
    public void P0(int requestCode, int resultCode, Intent intent) {
        // This is the contact-pick result: a non-blank number replaces the dialed digits.
        if (requestCode == 42357) {
            if (resultCode == Activity.RESULT_OK) {
                String phoneNumber = intent.getStringExtra("PhoneNumber");

                if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                    appendDigits(phoneNumber, true);
                    updatePreview();
                }
            }
        } else if (requestCode == 20135) {
            if (resultCode == Activity.RESULT_OK) {
                String dialingNumber = intent.getStringExtra("DialingCode");
                String countryCode = intent.getStringExtra("CountryCode");

                if (dialingNumber != null && !dialingNumber.trim().isEmpty()) {
                    appendDigits(dialingNumber, true);
                    setCountryFlag(countryCode);
                }
            }
        }
    }

    @Override
    public View Y0(LayoutInflater inflater, final ViewGroup container, Bundle level) {
        setupToolbar();

        binding = PhoneDialBinding.inflate(inflater, container, false);

        View root = binding.a();

        // The clear button stays hidden and disabled until digits are entered
        binding.keypad.deleteButton.setAlpha(0);
        binding.keypad.deleteButton.setEnabled(false);


        binding.keypad.deleteButton.setOnClickListener(v -> onClearClick(v));

        binding.keypad.deleteButton.setOnLongClickListener(v -> onClearLongClick(v));

        binding.keypad.recordButton.setOnClickListener(new AbstractClickListener() {

            private void toggleRecording() {
                String number = PhoneFormatter.getActiveNumber();
                boolean value = !AccountManager.getPreferences().isRecordingEnabled(number);
                AccountManager.getPreferences().setRecordingEnabled(number, value);

                updateRecordingIcon();

                String recordingState = AccountManager.getPreferences().isRecordingEnabled(number) ? "On" : "Off";

                Analytics.logEvent(PhoneDialFragment.this, "DialpadRecording" + recordingState);
            }

            @Override
            public void onViewClick(View v) {
                final Runnable recording = () -> toggleRecording();

                final String phoneNumber = PhoneFormatter.getActiveNumber();

                // Turning recording off needs no confirmation
                if (AccountManager.getPreferences().isRecordingEnabled(phoneNumber)) {
                    recording.run();
                } else {
                    DialogUtils.showConfirmDialog(root.getContext(),
                            o0(R.string.recording_terms),
                            o0(R.string.phone_recording_warning),
                            "",
                            null,
                            recording,
                            null,
                            o0(R.string.continue_string),
                            o0(R.string.cancel),
                            ColorUtils.getWarningColor());
                }
            }
        });

        updateRecordingIcon();

        binding.infoButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onViewClick(final View v) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.t();
                String exitingNumber = TextUtils2.getDigitsOnly(binding.numberText.getText().toString());

                if(exitingNumber.isEmpty()) {
                    DialogUtils.showMessageDialog(root.getContext(), "Please enter a phone number first before pressing the INFO button to lookup.", null);
                    return;
                }

                PhoneNumber parsedNumber = null;

                try {
                    parsedNumber = phoneUtil.T(exitingNumber, PhoneFormatter.getRegionCode());
                }  catch (NumberParseException e) {
                    showToastAt(root.getContext(), "You entered an invalid number!", Gravity.CENTER);
                }

                // A parse failure already showed a toast, and parsedNumber is null here, so this
                // branch shows the same toast a second time.
                if (parsedNumber != null && phoneUtil.F(parsedNumber)) {
                      // The lookup screen is given the number in E.164 form.
                      String validNumber = phoneUtil.k(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                      Intent intent = LookupDetailsActivity.createIntent(root.getContext(), validNumber);

                      root.getContext().startActivity(intent);
                } else {
                    showToastAt(root.getContext(), "You entered an invalid number!", Gravity.CENTER);
                }
            }
        });

        // Setup on click for call button
        binding.keypad.callButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onViewClick(View v) {
                onCallButtonClick(v);
            }
        });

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

        // A long press on zero appends "+" without updating the preview.
        binding.keypad.zeroButton.setOnLongClickListener(v -> onPlusLongClick(v));

        binding.contactsButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null) {
                    listener.onContactsRequested();
                }
            }
        });

        binding.flagButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onViewClick(View v) {
                Intent intent = new Intent(n(), PriceListActivity.class);
                startActivityForResult(intent, 20135);
            }
        });

        // The last dialpad text is restored through the formatter. Any formatting characters it
        // contains are fed back in along with the digits.
        appendDigits(AccountManager.getPreferences().getDialpadText(), true);

        return root;
    }

    @Override
    public void p1() {
        super.p1();
        updateRecordingIcon();
    }

    public void updateRecordingIcon() {
        int resourceId = R.drawable.ic_record_24px;
        if (AccountManager.getPreferences().isRecordingEnabled(PhoneFormatter.getActiveNumber())) {
            resourceId = R.drawable.ic_record_on_24px;
        }
        binding.keypad.recordButton.setImageResource(resourceId);
    }

    @Override
    public void b1() {
        super.b1();
        binding = null;
    }

    @Override
    public void e1(boolean visibilityChanged) {
        super.e1(visibilityChanged);

        if (!visibilityChanged) {
            Analytics.logEvent(this, "DialpadShown");
        }
    }
    public interface PhoneDialFragmentListener {
        void onContactsRequested();
    }
}
