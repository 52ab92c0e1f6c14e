/*
 * Requires at least six characters after trimming. For example "abc" fails with the length
 * message, while an empty field keeps the inherited "is required" message.
 */
package com.renrino.phonerengine.validation;

import android.widget.EditText;

/** A password field: at least {@link #MIN_LENGTH} characters. */
public class PasswordValidator extends FieldValidator {
    public static final int MIN_LENGTH = 6;

    public PasswordValidator(EditText field) {
        super(field);
    }

    @Override
    public boolean isValid() {
        return value().length() >= MIN_LENGTH;
    }

    @Override
    public String getErrorMessage() {
        return value().isEmpty() ? super.getErrorMessage() : label + " must be at least " + MIN_LENGTH + " characters";
    }
}
