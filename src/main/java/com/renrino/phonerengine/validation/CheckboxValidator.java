/*
 * Validates a checkbox and shows its error on the checkbox itself instead of in a separate view.
 */
package com.renrino.phonerengine.validation;

import android.widget.CheckBox;

/** A checkbox that must be ticked (when required); it shows its own error. */
public class CheckboxValidator implements Validator {
    private final CheckBox checkBox;
    private final boolean required;
    private final String message;

    public CheckboxValidator(CheckBox checkBox, boolean required, String message) {
        this.checkBox = checkBox;
        this.required = required;
        this.message = message;
    }

    @Override
    public boolean isValid() {
        // With required false this is always true; with required true only a ticked box passes.
        return !required || checkBox.isChecked();
    }

    @Override
    public String getErrorMessage() {
        return message;
    }

    public void setShowError(boolean show) {
        // Passing null clears the error mark.
        checkBox.setError(show ? message : null);
    }
}
