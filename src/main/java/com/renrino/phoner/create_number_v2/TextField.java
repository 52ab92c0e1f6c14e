/*
 * Wraps one AutoCompleteTextView as a FormField: the label becomes the hint and the id becomes the
 * view tag. getValue returns the trimmed text, and isValid accepts empty text only when the field
 * is optional. Setting a click listener makes the view non-focusable, so a tap runs the listener
 * instead of opening the keyboard. The kind matters only in setAutoCompleteAdapter, where it sets
 * after how many typed characters suggestions appear.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.renrino.phoner.R;
import com.renrino.phonerengine.text.EditableTextWatcher;

import kotlin.Unit;

/** A text field, labelled by its hint; a country field suggests country names as the user types. */
public class TextField extends FormField {
    public enum Kind {COUNTRY, DEFAULT}

    private final AutoCompleteTextView view;
    private final Kind kind;
    /**
     * False by default, so a new field must be filled in before isValid passes.
     */
    private boolean optional;
    /**
     * Holds the value of the last setEditable call; only updateAppearance reads it.
     */
    private boolean editable = true;

    TextField(Context context, String id, String label, Kind kind) {
        super(id, label);
        this.kind = kind;
        view = new AutoCompleteTextView(context);
        view.setHint(label);
        view.setTag(id);
    }

    void setOnClickListener(View.OnClickListener listener) {
        // A non-focusable view does not take a cursor or open the keyboard, so the tap goes to the
        // listener.
        view.setFocusable(false);
        view.setOnClickListener(listener);
    }

    /** At most this many characters; -1 for no limit. */
    public void setMaxLength(int maxLength) {
        // An empty filter array drops any earlier limit. For example, setMaxLength(10) followed by
        // setMaxLength(-1) allows any length again, while setMaxLength(0) allows no text at all.
        view.setFilters(maxLength < 0 ? new InputFilter[0] : new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setInputType(int inputType) {
        view.setInputType(inputType);
    }

    public void setValue(String value) {
        view.setText(value);
    }

    @Override
    public void setText(String text) {
        setValue(text);
    }

    /** Runs the action on every change of the text. */
    public void addChangeListener(Runnable action) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                action.run();
            }
        });
    }

    /**
     * Same as addChangeListener. Each call adds another watcher rather than replacing the previous
     * one.
     */
    public void setOnTextChanged(Runnable action) {
        addChangeListener(action);
    }

    public void setEditable(boolean editable) {
        // The alpha does not change here; it changes only when updateAppearance is called
        // afterwards.
        this.editable = editable;
        view.setFocusable(editable);
        // Disabling the view, not only making it non-focusable, also stops clicks and text entry.
        view.setEnabled(editable);
    }

    /** A field that can't be edited shows dimmed. */
    public void updateAppearance() {
        view.setAlpha(editable ? 1f : 0.6f);
    }

    public void setAutoCompleteAdapter(ArrayAdapter<String> adapter) {
        view.setAdapter(adapter);
        // Suggestions start after one typed character for a country field and after two for any
        // other field.
        view.setThreshold(kind == Kind.COUNTRY ? 1 : 2);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getValue() {
        // The text is trimmed, so "  " counts as empty and fails isValid unless the field is
        // optional.
        return view.getText().toString().trim();
    }

    @Override
    public boolean isValid() {
        return optional || !getValue().isEmpty();
    }

    @Override
    public void showError(boolean show) {
        // Every failure shows the same fill-up message; passing false clears it.
        view.setError(show ? view.getContext().getString(R.string.fill_up_all_field) : null);
    }

    @Override
    public String getErrorMessage() {
        return "";
    }
}
