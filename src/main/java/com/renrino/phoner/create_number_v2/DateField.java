/*
 * Builds a date row: an EditText that opens a calendar dialog when tapped instead of taking typed
 * input. A picked date is stored as yyyy-MM-dd in value and shown in the locale's medium format.
 * Text set at construction is shown but not parsed, so until a date is picked getValue returns
 * that text.
 */
package com.renrino.phoner.create_number_v2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.renrino.phoner.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A date, picked in a calendar dialog: shown in the locale's medium format, its value is yyyy-MM-dd. */
public class DateField extends FormField {
    private final EditText view;
    private String value = "";
    /**
     * Only one listener is held; a second addChangeListener call replaces the first.
     */
    private Runnable changeListener;

    DateField(Context context, String id, String label, String value) {
        super(id, label);
        view = new EditText(context);
        view.setHint(label);
        view.setTag(id);
        // Not focusable, so a tap brings up the date dialog rather than a keyboard.
        view.setFocusable(false);
        view.setText(value);
        view.setOnClickListener(v -> {
            // The dialog always opens on today's date, not on the date already shown.
            Calendar now = Calendar.getInstance();
            new DatePickerDialog(context, (picker, y, m, d) -> {
                // The value is set before setText, so the change listener sees the new value as
                // well as the new text.
                setDate(y, m, d);
                Calendar picked = Calendar.getInstance();
                // The other Calendar fields keep the current time, but only the date part is
                // formatted.
                picked.set(y, m, d);
                setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(picked.getTime()));
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /** The value, month counted from 0 as in Calendar. */
    public void setDate(int year, int month, int day) {
        // Month 0 and day 5 become "-01-05"; the US locale keeps the digits Western whatever the
        // default locale is.
        value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    @Override
    public void setText(String text) {
        view.setText(text);
        if (changeListener != null) changeListener.run();
    }

    public void addChangeListener(Runnable action) {
        changeListener = action;
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }

    @Override
    public String getText() {
        return view.getText().toString();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getValue() {
        // With nothing picked yet, the shown text stands in as the value, so text given at
        // construction counts for isValid.
        return value.isEmpty() ? getText() : value;
    }

    @Override
    public boolean isValid() {
        return !getValue().isEmpty();
    }

    @Override
    public void showError(boolean show) {
        view.setError(show ? view.getContext().getString(R.string.fill_up_all_field) : null);
    }

    @Override
    public String getErrorMessage() {
        return "";
    }
}
