/*
 * Base of the text-field validators: value() trims the field text, and isValid and getErrorMessage
 * build on that value. Subclasses override those two and keep label in their messages. The setters
 * return this so calls can be chained, and highlightError swaps the background and fills or hides
 * the optional error view.
 */
package com.renrino.phonerengine.validation;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** A text field that must not be empty; an error gives it the error background and message. */
public class FieldValidator implements ErrorHighlightValidator {
    protected final EditText field;
    /**
     * With the default label, an empty field reports "This field is required".
     */
    protected String label = "This field";
    private Drawable errorBackground;
    private Drawable normalBackground;
    private TextView errorView;

    public FieldValidator(EditText field) {
        this.field = field;
    }

    public FieldValidator setLabel(String label) {
        this.label = label;
        return this;
    }

    public FieldValidator setBackgrounds(Drawable errorBackground, Drawable normalBackground) {
        this.errorBackground = errorBackground;
        this.normalBackground = normalBackground;
        return this;
    }

    public FieldValidator setErrorView(TextView errorView) {
        this.errorView = errorView;
        return this;
    }

    protected String value() {
        // Trimmed, so a field of only spaces counts as empty and fails isValid.
        return field.getText().toString().trim();
    }

    @Override
    public boolean isValid() {
        return !value().isEmpty();
    }

    @Override
    public String getErrorMessage() {
        return label + " is required";
    }

    @Override
    public void highlightError(boolean show) {
        Drawable background = show ? errorBackground : normalBackground;
        // A null drawable, as before setBackgrounds is called, leaves the current background in
        // place.
        if (background != null) field.setBackground(background);
        if (errorView != null) {
            // getErrorMessage is overridable, so a subclass's own message is what appears here.
            errorView.setText(show ? getErrorMessage() : "");
            errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
