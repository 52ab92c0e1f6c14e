/*
 * Turns a PhonerObject list into an array of AreaCode entries, each holding a state name and a
 * numeric prefix, and lets the whole result be passed in a Parcel. The PhonerObject constructors
 * copy fields with defaults, while the Parcel constructors rebuild objects from exactly what
 * writeToParcel wrote. The outer response hands its elements to AreaCode through a typed array, so
 * each entry is parcelled by AreaCode's own methods.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

public class AvailableAreaCodesResponse implements Parcelable {

    public AreaCode[] areaCodes;

    public static class AreaCode implements Parcelable {
        public int prefix;
        public String state;

        /**
         * Defaults of "" and 0 are passed to the getters for entries that lack the state or prefix
         * key.
         */
        public AreaCode(PhonerObject json) {
            this.state = json.getString("state", "");
            this.prefix = json.getInt("prefix", 0);
        }

        public static final Creator<AreaCode> CREATOR = new Creator<AreaCode>() {
            @Override
            public AreaCode createFromParcel(Parcel parcel) {
                return new AreaCode(parcel);
            }

            @Override
            public AreaCode[] newArray(int i) {
                return new AreaCode[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the prefix before the state, and the Parcel constructor below must read them
            // in the same order or the fields come back mismatched.
            dest.writeInt(this.prefix);
            dest.writeString(this.state);
        }

        protected AreaCode(Parcel in) {
            this.prefix = in.readInt();
            this.state = in.readString();
        }
    }

    public AvailableAreaCodesResponse(PhonerObject json) {
        // The array is sized from json.length() before the loop, so length() must give the same count on
        // every call in the loop below.
        areaCodes = new AreaCode[json.length()];

        for (int i = 0; i < json.length(); i++) {
            PhonerObject areaCodeJson = json.get(i);
            areaCodes[i] = new AreaCode(areaCodeJson);
        }
    }

    /**
     * Android finds this field by its name when rebuilding the object from a Parcel, so it has to
     * stay public, static and named CREATOR.
     */
    public static final Creator<AvailableAreaCodesResponse> CREATOR = new Creator<AvailableAreaCodesResponse>() {
        @Override
        public AvailableAreaCodesResponse createFromParcel(Parcel parcel) {
            return new AvailableAreaCodesResponse(parcel);
        }

        @Override
        public AvailableAreaCodesResponse[] newArray(int i) {
            return new AvailableAreaCodesResponse[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedArray records the array length and then each element through
        // AreaCode.writeToParcel, and createTypedArray in the Parcel constructor reads them back
        // with AreaCode.CREATOR.
        dest.writeTypedArray(this.areaCodes, flags);
    }

    protected AvailableAreaCodesResponse(Parcel in) {
        this.areaCodes = in.createTypedArray(AreaCode.CREATOR);
    }

}
