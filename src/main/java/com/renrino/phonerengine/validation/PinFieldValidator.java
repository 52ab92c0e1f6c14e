package com.renrino.phonerengine.validation;

import android.widget.EditText;

/** A login PIN field: the {@link #LENGTH} digits that the other device shows. */
public class PinFieldValidator extends FieldValidator {
    public static final int LENGTH = 6;

    public PinFieldValidator(EditText field) {
        super(field);
        label = "PIN";
    }

    @Override
    public boolean isValid() {
        return value().matches("[0-9]{" + LENGTH + "}");
    }

    @Override
    public String getErrorMessage() {
        return value().isEmpty() ? super.getErrorMessage() : label + " must be " + LENGTH + " digits";
    }
}
