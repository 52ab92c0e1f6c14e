/*
 * Holds one document as the server returned it. The PhonerObject constructor copies its
 * description, id, type, creation date and status, and turns its first child into a list of
 * attributes, each marked as coming from the server. Instances can be passed between Android
 * components as a Parcelable, and this class appends its own three fields after the parent's
 * state.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

import java.util.ArrayList;

public class ServerDocument extends DocumentGeneric
{
    private String    documentId;
    private String    createDate;
    private int       status;

    /**
     * Rebuilds instances through the protected Parcel constructor, so an Intent extra or saved
     * state can carry them.
     */
    public static final Creator<ServerDocument> CREATOR = new Creator<ServerDocument>()
    {
        public ServerDocument createFromParcel(Parcel in)
        {
            return new ServerDocument(in);
        }

        public ServerDocument[] newArray(int size) { return new ServerDocument[size]; }
    };

    /**
     * A missing key falls back to an empty string, or to status 0, so a sparse response still
     * gives a usable object.
     */
    public ServerDocument(PhonerObject pho)
    {
        name = pho.getString("description", "");
        documentId = pho.getString("documentId", "");
        type = pho.getString("type", "");
        createDate = pho.getString("createDate", "");
        status = pho.getInt("status", 0);

        // The first child is read as an array of attribute entries; each entry's name, value and
        // description become the key, value and hint of one Attribute.
        PhonerObject phoArray = pho.get(0);
        attributes = new ArrayList<>();

        for (int i = 0; i < phoArray.length(); i++)
        {
            PhonerObject phoObj = phoArray.get(i);

            String key = phoObj.getString("name", "");
            String val = phoObj.getString("value", "");
            String hint = phoObj.getString("description", "");

            Attribute attr = new Attribute(key, val, hint);
            attr.setFromServer(true);
            attributes.add(attr);
        }
    }

    public String getDocumentId() { return documentId; }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Document ID = " + documentId);
        sb.append("\nType = " + type);

        if (attributes != null)
        {

            for (int i = 0; i < attributes.size(); i++)
            {
                sb.append("\nAttribute " + i + "\n" + attributes.get(i) +"\n");
            }

            sb.append("\n");
        }

        sb.append("\nCreate Date = " + createDate)
                .append("\nStatus = " + status);

        return sb.toString();
    }

    public int getStatus() { return status; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parent's state is written first and read back first by super(in), so the three
        // fields here must be written and read in the same order.
        super.writeToParcel(dest, flags);

        dest.writeString(documentId);
        dest.writeString(createDate);
        dest.writeInt(status);
    }

    protected ServerDocument(Parcel in)
    {
        super(in);

        documentId = in.readString();
        createDate = in.readString();
        status = in.readInt();
    }
}
