/*
 * Records a rejected attribute as a name and a numeric reason, and can be passed between Android
 * components as a Parcelable.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

public class AttributeRejected implements Parcelable {
    private int reason;
    private String name;

    /**
     * Reads the reason before the name, the same order writeToParcel writes them, so the two must
     * change together.
     */
    protected AttributeRejected(Parcel in) {
        reason = in.readInt();
        name = in.readString();
    }

    public AttributeRejected(String name, int reason) {
        this.reason = reason;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason);
        dest.writeString(name);
    }

    public static final Creator<AttributeRejected> CREATOR = new Creator<AttributeRejected>() {
        @Override
        public AttributeRejected createFromParcel(Parcel in) {
            return new AttributeRejected(in);
        }

        @Override
        public AttributeRejected[] newArray(int size) {
            return new AttributeRejected[size];
        }
    };

    @Override
    public String toString() {
        String out = "Reason = " + reason;

        out += "\nName = " + name;

        return out;
    }
}
