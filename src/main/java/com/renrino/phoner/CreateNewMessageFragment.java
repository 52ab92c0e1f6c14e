package com.renrino.phoner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.databinding.FragmentNewMessageBinding;
import com.renrino.phoner.library.ContactLookup;
import com.renrino.phoner.models.AVContact;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.ViewUtils;
import com.renrino.phonerengine.text.EditableTextWatcher;
import com.google.android.material.chip.Chip;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kotlin.Unit;

import java.io.File;

/**
 * Recipient and compose form. The recipient shows either as free text or as a chip with a flag,
 * and actions go to the host, which must implement NewMessageListener.
 */
public class CreateNewMessageFragment extends ContactSearchFragment {

    public interface NewMessageListener {

        void onSendClicked(String number, String text, File attachment, String attachmentMimeType);

        void showDialCodeDialog(String number);

        void onAttachmentRequested();

        void onNumberChosen(String number);

        void onContactsAccessRequested(Runnable onContactPicked);

        void onAddContactRequested();
    }

    private FragmentNewMessageBinding binding;

    private NewMessageListener listener = null;
    private String recipientNumber = "";
    private String pendingDialCode = "";

    private File attachment = null;
    private String attachmentMimeType;

    private boolean numberNeedsDialCode = false;

    private void onSendPressed(View view) {
        if (listener != null) {
            // Text typed but never committed to a chip is turned into the recipient first.
            if (TextHelper.isEmpty(recipientNumber)) {
                commitRecipientText();
            }
            // A dial code chosen in the dialog is prepended exactly once here, for example "+44"
            // followed by "7700900123".
            if (!pendingDialCode.isEmpty()) {
                recipientNumber = pendingDialCode + recipientNumber;
                pendingDialCode = "";
            }
            listener.onSendClicked(recipientNumber, binding.messageText.getText().toString(), attachment, attachmentMimeType);
        }
    }

    private void onCameraPressed(View view) {
        if (listener != null) {
            listener.onAttachmentRequested();
        }
    }

    private void onClearPressed(View view) {
        resetAttachment();
    }

    private void onRecipientFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (listener != null) {
                // Gaining focus asks for contacts access; losing focus commits whatever text was
                // typed.
                listener.onContactsAccessRequested(null);
            }
        } else {
            commitRecipientText();
        }
    }

    private Unit onRecipientTextChanged(Editable editable) {
        // Contact suggestions are searched only while the host is available and contacts
        // permission is held.
        if (getContext() != null &&
                getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
            onQueryTextChanged(editable.toString());
        }
        return Unit.INSTANCE;
    }

    private void onChipCloseClicked(View view) {
        recipientNumber = "";
        binding.recipientText.setVisibility(View.VISIBLE);
        binding.recipientChip.setVisibility(View.GONE);
    }

    private void onChipClicked(View view) {
        onChipPressed(view);
    }

    private boolean onChipPressed(View view) {
        // Both branches return false, so the touch is never consumed; the dial-code dialog opens
        // only for numbers without "+".
        if (numberNeedsDialCode) {
            if (listener != null) {
                listener.showDialCodeDialog(recipientNumber);
            }
            return false;
        }
        return false;
    }

    private boolean onChipTouched(View v, MotionEvent event) {
        if (v instanceof Chip) {
            // Touch released on the chip icon.
            if (event.getX() <= ((Chip) v).getTotalPaddingLeft()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.post(() -> onChipClicked(v));
                }
            }
        }
        return false;
    }

    private void commitRecipientText() {
        String recipient = binding.recipientText.getText().toString().trim();
        setRecipient(recipient, "");
    }

    void setContact(AVContact c) {
        // A null contact becomes an empty one, which setRecipient then ignores because the number
        // is empty.
        if (c == null) {
            c = new AVContact();
        }
        setRecipient(c.getNumber(), c.getName());
    }

    void setRecipient(String number, String displayName) {
        // An empty number leaves the views unchanged.
        if (number.isEmpty()) {
            return;
        }
        binding.messageText.requestFocus();
        binding.recipientChip.setVisibility(View.VISIBLE);
        binding.recipientText.setVisibility(View.GONE);
        // A number without "+" needs a dial code chosen via the chip, and any earlier pending code
        // is discarded.
        this.numberNeedsDialCode = !number.startsWith("+");
        pendingDialCode = "";

        String dialCode = PhoneFormatter.countryCodeOf(number);
        if (dialCode == null || dialCode.isEmpty()) {
            dialCode = PhoneFormatter.getDefaultRegion();
        }
        binding.recipientChip.setText(displayName.isEmpty() ? number : displayName);

        int resId = CountryUtils.getFlagResId(dialCode);
        Drawable icon = null;
        // A flag resource id of 0 means no flag, so the chip shows no icon.
        if (resId != 0) {
            icon = ContextCompat.getDrawable(requireContext(), resId);
        }
        binding.recipientChip.setChipIcon(icon);

        // The raw number is stored as entered; normalization below is used only for the thread
        // lookup.
        recipientNumber = number;

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // If parsing fails, the unnormalized number is still used for the lookup.
            PhoneNumber p = phoneUtil.parse(number, PhoneFormatter.getDefaultRegion());
            number = phoneUtil.format(p, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException ignored) {
        }

        if (!ViewUtils.hasType(number, AddressType.EXTERNAL)) {
            number = AddressType.EXTERNAL.getPrefix() + number;
        }
        String uniqueIdentifier = PhoneFormatter.getUniqueIdentifier();
        // When a thread already exists, the host finishes and opens it, and the recipient text is
        // left as it is.
        if (ContactLookup.threadExists(uniqueIdentifier, number)) {
            if (listener != null) {
                listener.onNumberChosen(number);
                return;
            }
        }
        binding.recipientText.setText("");
    }

    @Override
    protected void onQueryTextChanged(String newText) {
        super.onQueryTextChanged(newText);
        binding.contactsList.setVisibility(TextHelper.isEmpty(newText) ? View.GONE : View.VISIBLE);
    }

    void setCameraEnabled(boolean enable, Context context) {
        int defCamera = R.drawable.ic_photo_camera;
        DialogUtils.setButtonEnabled(context, binding.cameraButton, enable, defCamera);
    }

    void setSendEnabled(boolean enabled) {
        binding.sendButton.setEnabled(enabled);
        binding.sendButton.setAlpha(enabled ? 1.0f : .3f);
    }

    void setClearVisible(boolean visible) {
        binding.clearAttachmentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setDialCodeChip(String dialCode, String regionCode) {
        this.pendingDialCode = dialCode;
        int flagRes = CountryUtils.getFlagResId(regionCode);
        // A flag resource id of 0 means no flag, so the chip shows no icon.
        binding.recipientChip.setChipIcon(flagRes != 0 ? ContextCompat.getDrawable(requireContext(), flagRes) : null);
    }

    void resetAttachment() {
        binding.attachmentLayout.setVisibility(View.GONE);
        binding.messageText.setVisibility(View.VISIBLE);
        // Deleting the file is best effort; the reference is cleared either way, so preview and
        // send no longer see it.
        setCameraEnabled(true, getActivity());

        if (attachment != null) {
            try {
                attachment.delete();
            } catch (Exception ignored) {
            }
            attachment = null;
        }
    }

    private void showAttachmentPreview(Context context) {
        binding.attachmentLayout.setVisibility(View.VISIBLE);
        binding.messageText.setVisibility(View.GONE);
        setCameraEnabled(false, context);
        int targetW = PhoneFormatter.dpToPx(250);

        // The image is decoded downsampled to about 250 dp wide to limit memory use.
        Bitmap bitmap = DialogUtils.decodeScaledBitmap(attachment.getAbsolutePath(), targetW);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        binding.attachmentImage.setImageDrawable(drawable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewMessageListener) {
            listener = (NewMessageListener) context;
        } else {
            // Fails fast if the host activity does not implement the listener.
            throw new RuntimeException(context + " must implement NewMessageFragmentInteractionListener!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentNewMessageBinding.inflate(inflater, container, false);

        binding.sendButton.setOnClickListener(this::onSendPressed);
        binding.cameraButton.setOnClickListener(this::onCameraPressed);
        binding.clearAttachmentButton.setOnClickListener(this::onClearPressed);

        binding.addContactButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View view) {
                if (listener != null) {
                    listener.onAddContactRequested();
                }
            }
        });

        binding.recipientText.setOnFocusChangeListener(this::onRecipientFocusChanged);
        binding.recipientText.addTextChangedListener(new EditableTextWatcher(this::onRecipientTextChanged));
        binding.contactsList.setVisibility(View.GONE);

        binding.recipientChip.setVisibility(View.GONE);
        binding.recipientChip.setOnCloseIconClickListener(this::onChipCloseClicked);
        binding.recipientChip.setOnTouchListener(this::onChipTouched);

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so callbacks after detach are skipped through the null checks.
        listener = null;
    }

    /**
     * Requires a non-null attachment, because the preview decodes its path right away.
     */
    void setAttachment(Context context, File attachment, String mimeType) {
        this.attachment = attachment;
        this.attachmentMimeType = mimeType;
        showAttachmentPreview(context);
    }
}
