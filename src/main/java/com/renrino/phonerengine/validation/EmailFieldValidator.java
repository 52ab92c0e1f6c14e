/*
 * Checks the trimmed field text against Android's EMAIL_ADDRESS pattern. An empty field gets the
 * inherited "is required" message, and any other mismatch gets the invalid-address message.
 */
package com.renrino.phonerengine.validation;

import android.util.Patterns;
import android.widget.EditText;

/** An email field: an address of the form name@domain. */
public class EmailFieldValidator extends FieldValidator {
    public EmailFieldValidator(EditText field) {
        super(field);
        label = "Email";
    }

    @Override
    public boolean isValid() {
        return Patterns.EMAIL_ADDRESS.matcher(value()).matches();
    }

    @Override
    public String getErrorMessage() {
        return value().isEmpty() ? super.getErrorMessage() : label + " is not a valid email address";
    }
}
