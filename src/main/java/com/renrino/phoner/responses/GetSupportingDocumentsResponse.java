/*
 * Turns a response array into ServerDocument objects, one per child in order, and lets the array
 * be passed between components in a Parcel. GetBundlesResponse reuses this constructor for each
 * bundle's nested Documents object.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phoner.create_number_v2.ServerDocument;
import com.renrino.phonerengine.PhonerObject;

public class GetSupportingDocumentsResponse implements Parcelable {
    public ServerDocument[] documents;

    public GetSupportingDocumentsResponse(PhonerObject response) {
        documents = new ServerDocument[response.length()];

        for (int i = 0; i < response.length(); i++) {
            documents[i] = new ServerDocument(response.get(i));
        }

    }

    public static final Creator<GetSupportingDocumentsResponse> CREATOR = new Creator<GetSupportingDocumentsResponse>() {
        @Override
        public GetSupportingDocumentsResponse createFromParcel(Parcel in) {
            return new GetSupportingDocumentsResponse(in);
        }

        @Override
        public GetSupportingDocumentsResponse[] newArray(int size) {
            return new GetSupportingDocumentsResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Documents are written without per-element class names and rebuilt with
        // ServerDocument.CREATOR, which must read exactly what ServerDocument writes.
        dest.writeTypedArray(documents, flags);
    }

    protected GetSupportingDocumentsResponse(Parcel in) {
        documents = in.createTypedArray(ServerDocument.CREATOR);
    }
}
