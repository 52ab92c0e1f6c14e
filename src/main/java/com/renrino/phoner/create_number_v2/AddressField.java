/*
 * Binds one form row in which the user picks a saved address. The constructor inflates the row,
 * fills in its label and shown text, and wires the text's click to the caller's listener. The
 * shown text and the value are kept apart: setText changes only what the user sees, and setValue
 * stores the address id that getValue returns and isValid checks.
 */
package com.renrino.phoner.create_number_v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;

/** An address picked from the saved ones: shows the address under its label, its value is the address id. */
public class AddressField extends FormField {
    private final View view;
    private final TextView text;
    /**
     * Starts empty, so the field is invalid until setValue gets a non-empty id, whatever text the
     * row shows.
     */
    private String value = "";

    public AddressField(LayoutInflater inflater, ViewGroup parent, String tag, String label, String text,
                        AbstractClickListener listener) {
        super(tag, label);
        view = inflater.inflate(R.layout.rc_address_field, parent, false);
        ((TextView) view.findViewById(R.id.addressLabel)).setText(label);
        this.text = view.findViewById(R.id.addressText);
        this.text.setText(text);
        // The clicked view reaches the listener carrying this tag, so one listener can serve
        // several fields.
        this.text.setTag(tag);
        this.text.setOnClickListener(listener);
    }

    @Override
    public void setText(String text) {
        this.text.setText(text);
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public FieldType getType() {
        return FieldType.ADDRESS;
    }

    @Override
    public String getText() {
        return text.getText().toString();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isValid() {
        // Only the stored id counts here; a row that shows text but never got setValue is still
        // invalid.
        return !value.isEmpty();
    }

    @Override
    public void showError(boolean show) {
        // Passing null clears the error mark that an earlier true call set.
        text.setError(show ? text.getContext().getString(R.string.fill_up_all_field) : null);
    }

    @Override
    public String getErrorMessage() {
        return "";
    }
}
