/*
 * Adds a type string to the named attribute holder, and Document builds on it. Parceling appends
 * the type after the base fields and the Parcel constructor reads it back in that same position,
 * so both sides must change together.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class DocumentGeneric extends DocumentBase implements Parcelable {
    protected String type;

    public DocumentGeneric() {
    }

    public String getType() {
        return type;
    }


    /**
     * Leaves the attribute list null, so the base lookups must not run until setAttributes is
     * called.
     */
    public DocumentGeneric(String type, String name) {
        super(name);
        this.type = type;
    }

    public DocumentGeneric(String type, String name, ArrayList<Attribute> attributes) {
        super(name, attributes);
        this.type = type;
    }

    protected DocumentGeneric(Parcel in) {
        super(in);
        type = in.readString();
    }

    public static final Parcelable.Creator<DocumentGeneric> CREATOR = new Parcelable.Creator<DocumentGeneric>() {
        @Override
        public DocumentGeneric createFromParcel(Parcel in) {
            return new DocumentGeneric(in);
        }

        @Override
        public DocumentGeneric[] newArray(int size) {
            return new DocumentGeneric[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
    }
}
