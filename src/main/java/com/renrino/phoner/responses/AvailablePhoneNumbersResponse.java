/*
 * Converts a PhonerObject list of phone-number values into an array of PhoneNumber wrappers and
 * lets the result be passed in a Parcel. The PhonerObject constructor fills the array index by
 * index. writeToParcel and the Parcel constructor pair up through PhoneNumber.CREATOR, so each
 * element round-trips its single number string. The nested type follows the same pattern as
 * AreaCode but keeps only one field.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

public class AvailablePhoneNumbersResponse implements Parcelable {

    public PhoneNumber[] phoneNumbers;

    public static class PhoneNumber implements Parcelable {
        public String number;

        /**
         * The value is stored as given with no check, so a null argument is kept as a null number.
         */
        public PhoneNumber(String number) {
            this.number = number;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the number is written, and the Parcel constructor reads back exactly that one
            // string.
            dest.writeString(this.number);
        }

        protected PhoneNumber(Parcel in) {
            this.number = in.readString();
        }

        public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
            @Override
            public PhoneNumber createFromParcel(Parcel parcel) {
                return new PhoneNumber(parcel);
            }

            @Override
            public PhoneNumber[] newArray(int i) {
                return new PhoneNumber[i];
            }
        };
    }

    public AvailablePhoneNumbersResponse(PhonerObject json) {
        // The array length is fixed from json.length(); the loop fills exactly that many slots, and an
        // empty json gives an empty array.
        phoneNumbers = new PhoneNumber[json.length()];
        for (int i = 0; i < json.length(); i++) {
            PhonerObject phoneJson = json.get(i);
            // Each element is taken whole through getValue() as the number string; the element has no
            // keys of its own.
            phoneNumbers[i] = new PhoneNumber(phoneJson.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array length is written first and then each element through
        // PhoneNumber.writeToParcel, and createTypedArray below needs both to rebuild an array of
        // the same size.
        dest.writeTypedArray(this.phoneNumbers, flags);
    }

    protected AvailablePhoneNumbersResponse(Parcel in) {
        this.phoneNumbers = in.createTypedArray(PhoneNumber.CREATOR);
    }

    /**
     * Android looks up this field by name when rebuilding the response from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Creator<AvailablePhoneNumbersResponse> CREATOR = new Creator<AvailablePhoneNumbersResponse>() {
        @Override
        public AvailablePhoneNumbersResponse createFromParcel(Parcel parcel) {
            return new AvailablePhoneNumbersResponse(parcel);
        }

        @Override
        public AvailablePhoneNumbersResponse[] newArray(int i) {
            return new AvailablePhoneNumbersResponse[i];
        }
    };

}
