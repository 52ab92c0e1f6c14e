/*
 * Holds a document's name and its attribute list, and finds or updates attributes by id, matching
 * ids without regard to case. The setters walk the whole list, so every attribute sharing an id is
 * updated, while findAttribute stops at the first match. Every lookup expects the attribute list
 * to have been set. The pair is written to and read from a Parcel as the name, then the attribute
 * list.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class DocumentBase implements Parcelable {
    protected String name;
    protected ArrayList<Attribute> attributes;

    public DocumentBase() {
    }

    public String getName() {
        return name;
    }

    public DocumentBase(String name) {
        this.name = name;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Sets the proven flag on each attribute whose id matches; the attachment screen calls this
     * with each checkbox's state.
     */
    public void setAttributeFlag(String id, boolean set) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = attributes.get(i);
            if (a.getId().equalsIgnoreCase(id)) a.setProven(set);

        }
    }

    public void setAttributeValue(String id, String value) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = attributes.get(i);
            if (a.getId().equalsIgnoreCase(id)) a.setValue(value);
        }
    }

    /**
     * Writes the label, not the value; the attachment screen calls both setters with the same
     * text.
     */
    public void setAttributeText(String id, String value) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = attributes.get(i);
            if (a.getId().equalsIgnoreCase(id)) a.setLabel(value);
        }
    }

    /**
     * Returns the fallback when no id matches, which lets callers supply a default.
     */
    public Attribute findAttribute(String id, Attribute fallback) {
        Attribute foundAttribute;
        for (int i = 0; i < attributes.size(); i++) {
            foundAttribute = attributes.get(i);
            if (foundAttribute.getId().equalsIgnoreCase(id))
                return foundAttribute;
        }
        return fallback;
    }

    public void setAttributes(ArrayList<Attribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Collects the attributes marked document-only, which the attachment screen sets for each
     * field it shows; the result is a new list, empty when nothing matches.
     */
    public ArrayList<Attribute> getRequiredAttributes() {
        ArrayList<Attribute> a = new ArrayList<>();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attribute = attributes.get(i);
            if (attribute.isDocumentOnly()) a.add(attribute);
        }
        return a;
    }

    public DocumentBase(String name, ArrayList<Attribute> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    protected DocumentBase(Parcel in) {
        name = in.readString();
        attributes = in.createTypedArrayList(Attribute.CREATOR);
    }

    public static final Creator<DocumentBase> CREATOR = new Creator<DocumentBase>() {
        @Override
        public DocumentBase createFromParcel(Parcel in) {
            return new DocumentBase(in);
        }

        @Override
        public DocumentBase[] newArray(int size) {
            return new DocumentBase[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(attributes);
    }
}
