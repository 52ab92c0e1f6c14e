/*
 * Holds an immutable pair of phone number and display name that can be passed between Android
 * components as a Parcelable. The constructors reject a null number or name, and the mask
 * constructor lets a caller leave either value as an empty string. writeToParcel writes the number
 * and then the name, and AVContactCreator reads them back in that order into the two-argument
 * constructor, so the two must change together. Equality and hashing both use the two fields.
 */
package com.renrino.phoner;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class AVContact implements Parcelable {

    public static final Creator<AVContact> CREATOR = new AVContactCreator();

    private final String displayName;
    private final String phoneNumber;

    public AVContact(String number, String name) {
        Objects.requireNonNull(number, "number");
        Objects.requireNonNull(name, "name");
        this.phoneNumber = number;
        this.displayName = name;
    }

    public final String getDisplayName() {
        return displayName;
    }
    public final String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Default-arguments constructor: bits 1 and 2 of the mask replace number and name with "".
     */
    public AVContact(String number, String name, int mask) {
        // Each bit set in mask swaps that argument for "", so mask 3 gives an empty number and
        // name whatever is passed.
        this((mask & 1) != 0  ? "" : number, (mask & 2) != 0  ? "" : name);
    }

    /**
     * Mask 3 replaces both null arguments with "" before the null checks run, so this builds an
     * empty contact instead of throwing.
     */
    public AVContact() {
        this(null, null, 3);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Two contacts are equal only when both number and name match, the same pair that hashCode
     * combines.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AVContact) {
                AVContact contact = (AVContact)other;
                if (Objects.equals(this.phoneNumber, contact.phoneNumber) && Objects.equals(this.displayName, contact.displayName)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        String number = this.phoneNumber;
        // The number's hash is multiplied by 31 and the name's hash is added, so hashes 2 and 5
        // give 67.
        int hash = (number != null ? number.hashCode() : 0) * 31;
        String name = this.displayName;
        return hash + (name != null ? name.hashCode() : 0);
    }

    public String toString() {
        return "AVContact(number=" + this.phoneNumber + ", name=" + this.displayName + ")";
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "parcel");
        parcel.writeString(this.phoneNumber);
        parcel.writeString(this.displayName);
    }

    public static final class AVContactCreator implements Creator<AVContact> {
        public final AVContact createFromParcel(Parcel in) {
            Objects.requireNonNull(in, "in");
            // Java evaluates arguments left to right, so the first string read becomes the number,
            // matching the order in writeToParcel.
            return new AVContact(in.readString(), in.readString());
        }

        public final AVContact[] newArray(int size) {
            return new AVContact[size];
        }
    }
}
