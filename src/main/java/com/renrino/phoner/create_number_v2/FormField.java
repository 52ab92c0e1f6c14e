package com.renrino.phoner.create_number_v2;

import android.text.InputType;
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

    /**
     * A field for a requirement's type as the server names it ("date", "address", else text; "email"
     * takes an email address); its tag and attribute name are the given tag.
     */
    public static FormField create(String type, LayoutInflater inflater, ViewGroup parent, String tag, String label,
                                   String value, AbstractClickListener listener) {
        FieldType fieldType = typeOf(type);
        if (fieldType == FieldType.DATE) return new DateField(parent.getContext(), tag, label, value);
        if (fieldType == FieldType.ADDRESS) return new AddressField(inflater, parent, tag, label, value, listener);
        FormField field = create(fieldType, inflater, parent, tag, label, value, listener, TextField.Kind.DEFAULT);
        if ("email".equalsIgnoreCase(type)) {
            ((TextField) field).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        return field;
    }

    public static FieldType typeOf(String type) {
        if ("date".equalsIgnoreCase(type)) return FieldType.DATE;
        if ("address".equalsIgnoreCase(type)) return FieldType.ADDRESS;
        return FieldType.STRING;
    }

    public FieldType getType() {
        return FieldType.STRING;
    }

    public FieldType getFieldType() {
        return getType();
    }

    /** The requirement's attribute this field fills (its tag). */
    public String getAttributeName() {
        return id;
    }

    public String getId() {
        return id;
    }

    public Object getTag() {
        return id;
    }

    /** What the field shows; the value it stands for may differ (an address's id, a date as yyyy-MM-dd). */
    public String getText() {
        return getValue();
    }

    public abstract void setText(String text);

    /** A value that belongs to the document only, not to the end user. */
    public boolean isDocumentOnly() {
        return false;
    }

    public void setHidden(boolean hidden) {
        getView().setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setErrorShown(boolean show) {
        showError(show);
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
}
