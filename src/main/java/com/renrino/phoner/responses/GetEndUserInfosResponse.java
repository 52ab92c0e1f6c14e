/*
 * Parses end-user records and carries them through Parcels. Each record has a few scalar fields
 * plus lists of submitted and rejected attributes. GetEndUserInfosResponse maps each child of the
 * response array to an EndUserInfo, which reads its scalars and then the optional Attributes and
 * AttributesRejected arrays. findAttribute looks up a submitted attribute by name, and isApproved
 * checks the status code. The Parcel constructors read back in the order writeToParcel writes.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phoner.create_number_v2.Attribute;
import com.renrino.phoner.create_number_v2.AttributeRejected;
import com.renrino.phonerengine.PhonerObject;

public class GetEndUserInfosResponse implements Parcelable {
    public EndUserInfo[] endUserInfos;

    /**
     * Builds one EndUserInfo per child, in response order. An empty response gives an empty array.
     */
    public GetEndUserInfosResponse(PhonerObject response) {
        endUserInfos = new EndUserInfo[response.length()];

        for (int i = 0; i < response.length(); i++) {
            endUserInfos[i] = new EndUserInfo(response.get(i));
        }
    }

    public static final Creator<GetEndUserInfosResponse> CREATOR = new Creator<GetEndUserInfosResponse>() {
        @Override
        public GetEndUserInfosResponse createFromParcel(Parcel in) {
            return new GetEndUserInfosResponse(in);
        }

        @Override
        public GetEndUserInfosResponse[] newArray(int size) {
            return new GetEndUserInfosResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(endUserInfos, flags);
    }

    protected GetEndUserInfosResponse(Parcel in) {
        endUserInfos = in.createTypedArray(EndUserInfo.CREATOR);
    }


    public static class EndUserInfo implements Parcelable {

        public EndUserInfo(PhonerObject response) {
            description = response.getString("description", "");
            endUserId = response.getString("endUserId", "");
            userType = response.getString("userType", "");
            createDate = response.getString("createDate", "");
            status = response.getInt("status", 0);

            // When getObject yields null, attributes is left null rather than becoming an empty
            // array, and findAttribute handles that case.
            PhonerObject attributesJSON = response.getObject("Attributes");

            if (attributesJSON != null) {
                attributes = new Attribute[attributesJSON.length()];
                for (int i = 0; i < attributesJSON.length(); i++) {
                    PhonerObject attributeJSON = attributesJSON.get(i);

                    String name = attributeJSON.getString("name", "");
                    String value = attributeJSON.getString("value", "");

                    attributes[i] = new Attribute(name, value);
                }
            }

            // Each rejection keeps only a name and an int reason code, with 0 as the fallback
            // passed in. The same null rule as above applies to attributesRejected.
            PhonerObject attributesRejectedJSON = response.getObject("AttributesRejected");

            if (attributesRejectedJSON != null) {
                attributesRejected = new AttributeRejected[attributesRejectedJSON.length()];
                for (int i = 0; i < attributesRejectedJSON.length(); i++) {
                    PhonerObject attributeRejectedJSON = attributesRejectedJSON.get(i);

                    String name = attributeRejectedJSON.getString("name", "");
                    int reason = attributeRejectedJSON.getInt("reason", 0);

                    attributesRejected[i] = new AttributeRejected(name, reason);

                }

            }

        }

        /**
         * Scans attributes in order and returns the first whose id matches name, ignoring case, so
         * "Email" finds an attribute with id "email". With no attributes array or no match, it
         * returns whatever defaultAttribute the caller passed, null included.
         */
        public Attribute findAttribute(String name, Attribute defaultAttribute) {

            if (attributes == null) {
                return defaultAttribute;
            }

            for (int i = 0; i < attributes.length; i++) {

                Attribute attribute = attributes[i];

                if (attribute.getId().equalsIgnoreCase(name)) {
                    return attribute;
                }

            }

            return defaultAttribute;
        }

        public String description;
        public String endUserId;

        public String userType;
        public String createDate;
        public int status;
        public Attribute[] attributes;
        public AttributeRejected[] attributesRejected;

        public static final Creator<EndUserInfo> CREATOR = new Creator<EndUserInfo>() {
            @Override
            public EndUserInfo createFromParcel(Parcel in) {
                return new EndUserInfo(in);
            }

            @Override
            public EndUserInfo[] newArray(int size) {
                return new EndUserInfo[size];
            }
        };

        /**
         * Only status 4 counts as approved. Every other value, including the 0 fallback used when
         * status is missing, gives false.
         */
        public boolean isApproved() {
            return status == 4;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(endUserId);
            dest.writeString(userType);
            dest.writeString(createDate);
            dest.writeInt(status);
            // Either array may be null when the JSON lacked it. Parcel writes a null typed array
            // as length -1 and createTypedArray reads that back as null, so the difference between
            // null and empty survives a round trip.
            dest.writeTypedArray(attributes, flags);
            dest.writeTypedArray(attributesRejected, flags);
        }

        protected EndUserInfo(Parcel in) {
            description = in.readString();
            endUserId = in.readString();
            userType = in.readString();
            createDate = in.readString();
            status = in.readInt();
            attributes = in.createTypedArray(Attribute.CREATOR);
            attributesRejected = in.createTypedArray(AttributeRejected.CREATOR);
        }


    }


}
