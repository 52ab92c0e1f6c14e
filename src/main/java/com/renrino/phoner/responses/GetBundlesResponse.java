/*
 * Turns a server array of bundle entries into UserBundle objects that can be passed between
 * Android components in a Parcel. Each entry's scalar fields are read with "" or 0 as the fallback
 * values passed in. Its nested EndUserInfo and Documents objects go to the same parsers used for
 * the standalone end-user and document responses. The Parcel constructor reads fields back in
 * exactly the order writeToParcel writes them.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phoner.create_number_v2.ServerDocument;
import com.renrino.phonerengine.PhonerObject;

/**
 * Holds one UserBundle per element of the response array, in the same order. An empty response
 * gives an empty bundles array.
 */
public class GetBundlesResponse {
    public UserBundle[] bundles;

    public GetBundlesResponse(PhonerObject response) {
        bundles = new UserBundle[response.length()];
        for (int i = 0; i < response.length(); i++) {
            PhonerObject object = response.get(i);

            bundles[i] = new UserBundle(object);
        }
    }

    public static class UserBundle implements Parcelable {
        public String description;
        public String bundleId;
        public String numberType;
        public String country;
        public String pendingNumber;
        public String addressId;
        public String createDate;
        public int status;
        public String errorMessage;
        public GetEndUserInfosResponse.EndUserInfo endUserInfo;
        public ServerDocument[] documents;

        public UserBundle(PhonerObject object) {
            description = object.getString("description", "");
            bundleId = object.getString("bundleId", "");
            numberType = object.getString("numberType", "");
            country = object.getString("country", "");
            pendingNumber = object.getString("pendingNumber", "");
            addressId = object.getString("addressId", "");
            createDate = object.getString("createDate", "");
            status = object.getInt("status", 0);
            errorMessage = object.getString("errorMessage", "");

            // The nested end-user object is parsed by GetEndUserInfosResponse.EndUserInfo, so a
            // bundle's endUserInfo has the same shape as an entry of that response.
            PhonerObject endUserInfoJSON = object.getObject("EndUserInfo");
            endUserInfo = new GetEndUserInfosResponse.EndUserInfo(endUserInfoJSON);


            // The documents field is taken straight from the documents array that
            // GetSupportingDocumentsResponse builds from this nested object.
            PhonerObject documentsArray = object.getObject("Documents");
            documents =  new GetSupportingDocumentsResponse(documentsArray).documents;
        }

        public static final Creator<UserBundle> CREATOR = new Creator<UserBundle>() {
            @Override
            public UserBundle createFromParcel(Parcel in) {
                return new UserBundle(in);
            }

            @Override
            public UserBundle[] newArray(int size) {
                return new UserBundle[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(bundleId);
            dest.writeString(numberType);
            dest.writeString(country);
            dest.writeString(pendingNumber);
            dest.writeString(addressId);
            dest.writeString(createDate);
            dest.writeInt(status);
            dest.writeString(errorMessage);
            // The end-user info is written as a nested Parcelable along with its class name, so
            // the reader needs a class loader for it. The documents are written as a typed array
            // without class names, so they are rebuilt with ServerDocument.CREATOR.
            dest.writeParcelable(endUserInfo, flags);
            dest.writeTypedArray(documents, flags);
        }

        /**
         * Reads must match writeToParcel in order and count. A new field has to be added at the
         * same position in both methods, or every later field is read from the wrong bytes.
         */
        protected UserBundle(Parcel in) {
            description = in.readString();
            bundleId = in.readString();
            numberType = in.readString();
            country = in.readString();
            pendingNumber = in.readString();
            addressId = in.readString();
            createDate = in.readString();
            status = in.readInt();
            errorMessage = in.readString();
            endUserInfo = in.readParcelable(GetEndUserInfosResponse.EndUserInfo.class.getClassLoader());
            documents = in.createTypedArray(ServerDocument.CREATOR);
        }
    }
}
