package com.renrino.phoner.create_number_v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrino.phoner.controls.AbstractClickListener;

/** One field of a form: its view, its label and the value entered, and whether that value will do. */
public abstract class FormField {
    protected final String id;
    protected final String label;

    protected FormField(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * A field of this type with its label and first value, made for the parent (the caller adds
     * its view); a click listener, if any, makes the field open something instead of taking typing.
     */
    public static FormField create(FieldType type, LayoutInflater inflater, ViewGroup parent, String id, String label,
                                   String value, AbstractClickListener listener, TextField.Kind kind) {
        TextField field = new TextField(parent.getContext(), id, label, kind);
        field.setValue(value);
        if (listener != null) field.setOnClickListener(listener);
        return field;
    }

    public String getLabel() {
        return label;
    }

    public abstract View getView();

    public abstract String getValue();

    public abstract boolean isValid();

    /** Marks the field as wrong, or clears the mark. */
    public abstract void showError(boolean show);

    /** Why the value will not do, "" when the field just needs filling in. */
    public abstract String getErrorMessage();

    public String getId() {
        return id;
    }

    public FieldType getFieldType() {
        return FieldType.STRING;
    }

    /** A hidden field takes no room on the page. */
    public void setHidden(boolean hidden) {
        getView().setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
}
