/*
 * Holds one saved postal address as seven text fields and lets it travel between Android
 * components as a Parcelable. An Address comes either from a PhonerObject node, where each missing
 * key becomes an empty string, or from a Parcel filled by writeToParcel. CREATOR is how Android
 * rebuilds an Address from a Parcel, and newArray sizes arrays of them.
 */
package com.renrino.phonerengine.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

/** The account's saved postal addresses: each "Address" child is one {@link Address}. */
public class AddressesResponse {

    public static class Address implements Parcelable {
        public String id = "";
        public String name = "";
        public String street = "";
        public String city = "";
        public String region = "";
        public String postalCode = "";
        public String country = "";

        public Address() {
        }

        public Address(PhonerObject json) {
            id = json.getString("id", "");
            name = json.getString("name", "");
            street = json.getString("street", "");
            city = json.getString("city", "");
            region = json.getString("region", "");
            postalCode = json.getString("postalCode", "");
            country = json.getString("country", "");
        }

        /**
         * Reads in exactly the order writeToParcel writes; adding or moving a field in only one of
         * the two shifts every later value into the wrong field.
         */
        protected Address(Parcel in) {
            id = in.readString();
            name = in.readString();
            street = in.readString();
            city = in.readString();
            region = in.readString();
            postalCode = in.readString();
            country = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(street);
            dest.writeString(city);
            dest.writeString(region);
            dest.writeString(postalCode);
            dest.writeString(country);
        }

        @Override
        public int describeContents() {
            // 0 because the parcel carries only strings and no file descriptors.
            return 0;
        }

        public static final Creator<Address> CREATOR = new Creator<Address>() {
            @Override
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }
        };
    }
}
