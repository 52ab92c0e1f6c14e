/*
 * Holds one attribute with an id, name, value, label and type plus proven and document-only flags,
 * and can be passed between Android components as a Parcelable. Equality and hashing use the id
 * alone, and the natural ordering sorts proven attributes ahead of unproven ones. The constructors
 * fill different subsets of the fields, and any field not set stays null or false.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

public class Attribute implements Parcelable, Comparable<Attribute> {
    private String id;
    private String name;

    public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel in) {
            return new Attribute(in);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

    public String getName() {
        return name;
    }

    private String value;
    private String type;
    private String label;
    private boolean proven;
    private boolean documentOnly;
    private boolean fromServer;

    @Override
    public int compareTo(Attribute other) {
        // Proven sorts before unproven; any two attributes with the same proven flag compare as 0,
        // so a stable sort keeps their original order.
        if (isProven() && !other.isProven()) {
            return -1;
        }

        if (!isProven() && other.isProven()) {
            return 1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object v) {
        // Two attributes are equal when their ids match, whatever their values or flags; hashCode
        // uses the id for the same reason.
        return (v instanceof Attribute && ((Attribute) v).getId()
                                                         .equals(id));
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getType() {
        // A null type reads as the empty string, for example for attributes made through the
        // documentOnly constructor, which passes a null type.
        return type == null ? "" : type;
    }

    public String getValue() {
        return value;
    }

    public boolean isAddress() {
        // The two-argument constructor sets no name: such an attribute is no address.
        return name != null && name.toLowerCase()
                                   .contains("address");
    }

    public boolean isDocumentOnly() {
        return documentOnly;
    }

    public boolean isProven() {
        return proven;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    @Override
    public String toString() {
        String out = "Type = " + type;

        out += "\n" + name + " = " + id;
        out += "\n" + label + " = " + value;
        out += "\nProven : " + proven;
        out += "\nDocument-Only : " + documentOnly;

        return out;
    }

    public void setDocumentOnly(boolean documentOnly) {
        this.documentOnly = documentOnly;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    public void setProven(boolean proven) {
        this.proven = proven;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Attribute(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public Attribute(String id, String value, String name) {
        this.id = id;
        this.value = value;
        this.name = name;
    }

    public Attribute(String id, String name, String value, String label, String type) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.label = label;
        this.type = type;
    }

    /** A form field's attribute: its id, its label (name), the value and the text shown for it. */
    public Attribute(String id, String name, String value, String label, boolean documentOnly) {
        this(id, name, value, label, null);
        this.documentOnly = documentOnly;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; the booleans travel as one byte
     * each, where non-zero means true.
     */
    protected Attribute(Parcel in) {
        id = in.readString();
        name = in.readString();
        value = in.readString();
        label = in.readString();
        type = in.readString();
        proven = in.readByte() != 0;
        documentOnly = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay in step with the Parcel constructor above.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(label);
        dest.writeString(type);
        dest.writeByte((byte) (proven ? 1 : 0));
        dest.writeByte((byte) (documentOnly ? 1 : 0));
    }
}
