/*
 * Carries the data gathered by the compliance form between screens: form-level attributes, server
 * documents and the documents the user builds, which the attachment screen writes into the public
 * list by index. It is parceled as attributes, documents, then server documents, and the Parcel
 * constructor reads them back in that order.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RcFormData implements Parcelable {
    protected ArrayList<Attribute> attributes;
    protected ArrayList<ServerDocument> serverDocuments;
    public ArrayList<Document> documents;

    /**
     * Returns the first attribute whose id matches without regard to case, or null when the list
     * is null or nothing matches.
     */
    protected Attribute findAttribute(String id) {
        if (attributes == null) return null;
        // A null or empty id never matches, so callers get null instead of an empty-id
        // match.
        if (id == null || id.isEmpty()) return null;
        Attribute attribute;
        for (int i = 0; i < attributes.size(); i++) {
            attribute = attributes.get(i);
            if (attribute.getId().equalsIgnoreCase(id)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Gives the value of the first address attribute, or an empty string when there is none; the
     * list must be non-null.
     */
    protected String getPrimaryValue() {
        Attribute attribute;
        for (int i = 0; i < attributes.size(); i++) {
            attribute = attributes.get(i);
            if (attribute.isAddress()) return attribute.getValue();
        }
        return "";
    }

    public RcFormData() {
        attributes = new ArrayList<>();
        serverDocuments = new ArrayList<>();
        documents = new ArrayList<>();
    }

    /**
     * An index at or past the end gives null.
     */
    protected Document getDocument(int documentIndex) {
        if (documentIndex < documents.size()) return documents.get(documentIndex);
        return null;
    }

    /**
     * True when a document already sits at this index; the attachment screen uses it to replace
     * rather than insert, and to detect later documents.
     */
    protected boolean hasDocument(int documentIndex) {
        return documentIndex < documents.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(attributes);
        dest.writeTypedList(documents);
        dest.writeTypedList(serverDocuments);
    }

    /**
     * Starts with an empty document list.
     */
    public RcFormData(ArrayList<Attribute> attributes, ArrayList<ServerDocument> server) {
        this.attributes = attributes;
        this.serverDocuments = server;
        this.documents = new ArrayList<>();
    }

    protected RcFormData(Parcel in) {
        attributes = in.createTypedArrayList(Attribute.CREATOR);
        documents = in.createTypedArrayList(Document.CREATOR);
        serverDocuments = in.createTypedArrayList(ServerDocument.CREATOR);
    }

    public static final Creator<RcFormData> CREATOR = new Creator<RcFormData>() {
        @Override
        public RcFormData createFromParcel(Parcel in) {
            return new RcFormData(in);
        }

        @Override
        public RcFormData[] newArray(int size) {
            return new RcFormData[size];
        }
    };
}
