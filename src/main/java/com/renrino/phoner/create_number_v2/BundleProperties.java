/*
 * Holds a named list of attributes, each paired by index with a type string in the parallel types
 * list, plus an optional filter string. hasRequiredAttributes, findAttribute, hasAttribute and
 * getAttributesByType all walk both lists together, matching attribute i against types.get(i).
 * getDisplayValue builds one label from the attributes, narrowed to the filter's type when a
 * filter is set. Parcelling writes the base data, then filter, then types, and the Parcel
 * constructor reads them back in that same order.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;

class BundleProperties extends DocumentBase implements Parcelable {

    private String filter;
    /**
     * Entry i is the type of attributes.get(i); every lookup calls types.get(i) for each attribute
     * index, so this list must be at least as long as attributes or an IndexOutOfBoundsException
     * follows.
     */
    protected ArrayList<String> types; // corresponding type for attributes

    /**
     * @param name       the bundle name
     * @param attributes a list of attributes
     * @param types      a list of attribute types
     */
    public BundleProperties(String name, ArrayList<Attribute> attributes, ArrayList<String> types) {
        super(name, attributes);
        this.types = types;
        // Starts empty so hasFilter is false and getDisplayValue uses every attribute until
        // setFilter is called.
        this.filter = "";
    }

    /**
     * Returns true only when every attribute registered under the document's type is found on the
     * document; a document type with no registered attributes yields false, as does a null
     * document. With tryToOverrideRequiredAddress set, an address attribute missing on the
     * document counts as present if the document has an "addressId" attribute.
     */
    public boolean hasRequiredAttributes(DocumentGeneric doc, boolean tryToOverrideRequiredAddress) {
        // attributes contains the required attributes
        if (doc == null) return false;

        // getAttributesByType never returns null, so in practice only the empty-list case below
        // can trigger.
        ArrayList<Attribute> requiredAttributes = getAttributesByType(doc.getType());
        if (requiredAttributes == null || requiredAttributes.size() == 0)
            return false;

        for (int i = 0; i < requiredAttributes.size(); i++) {
            Attribute requiredAttribute = requiredAttributes.get(i);

            Attribute attribute = doc.findAttribute(requiredAttribute.getId(), null);
            // a missing address attribute may be satisfied by the generic address id
            if (requiredAttribute.isAddress() && attribute == null && tryToOverrideRequiredAddress)
                attribute = doc.findAttribute("addressId", null);

            if (attribute == null)
                return false;
        }

        return true;
    }

    /**
     * Linear scan returning the first attribute whose type and id both match, or null when none
     * does.
     */
    public Attribute findAttribute(String type, String id) {
        for (int i = 0; i < attributes.size(); i++) {
            if (types.get(i).equals(type)) {
                Attribute attribute = attributes.get(i);
                if (attribute.getId().equals(id))
                    return attribute;
            }
        }
        return null;
    }

    /**
     * Returns a new list, possibly empty and never null, keeping the original attribute order.
     */
    public ArrayList<Attribute> getAttributesByType(String type) {
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (int i = 0; i < this.attributes.size(); i++) {
            if (types.get(i).equals(type)) {
                attributes.add(this.attributes.get(i));
            }
        }
        return attributes;
    }

    /**
     * Returns "" when there are no attributes or none match the filter. For a bundle whose name
     * contains "Name" with exactly two distinct attributes, it joins the first_name and last_name
     * labels on a line break; otherwise it uses the label of the first passed attribute. A blank
     * result becomes "(required)".
     */
    public String getDisplayValue() {
        if (attributes == null || attributes.size() == 0)
            return "";

        ArrayList<Attribute> passedAttributes;
        if (hasFilter()) passedAttributes = getAttributesByType(filter);
        else passedAttributes = attributes;

        if (passedAttributes == null || passedAttributes.size() == 0) return "";

        // Duplicates are dropped through Attribute's equals and hashCode, so the two-attribute
        // check below counts distinct entries only.
        HashSet<Attribute> distinctAttributes = new HashSet<>();
        for (int i = 0; i < passedAttributes.size(); i++) {
            Attribute attribute = passedAttributes.get(i);
            if (!distinctAttributes.contains(attribute)) distinctAttributes.add(attribute);
        }

        if (distinctAttributes.size() == 0) return "(required)";

        String attributeValue = "";
        if (name.contains("Name") && distinctAttributes.size() == 2) {
            Attribute[] allAttributes = distinctAttributes.toArray(new Attribute[0]);
            // Seeding with "\n" lets first_name be prepended and last_name appended, so the order
            // does not depend on HashSet iteration: labels "X" (First) and "Y" (Last) give "X
            // (First)\nY (Last)"; if neither id matches, the value stays "\n", trims to empty and
            // becomes "(required)".
            attributeValue = "\n";
            for (Attribute attribute : allAttributes) {
                String label = attribute.getLabel() + " (" + attribute.getName() + ")";
                if (attribute.getId().equals("first_name")) attributeValue = label + attributeValue;
                else if (attribute.getId().equals("last_name")) attributeValue += label;
            }
            if (attributeValue.trim().isEmpty()) attributeValue = "(required)";
        } else {
            // Uses the list order, not the deduplicated set, so the first attribute in the list
            // (after filtering) always wins.
            attributeValue = passedAttributes.get(0).getLabel().trim(); // take the first one
            if (attributeValue.trim().isEmpty()) attributeValue = "(required)";
        }

        return attributeValue;
    }

    public boolean hasAttribute(String type, String id) {
        for (int i = 0; i < attributes.size(); i++) {
            if (types.get(i).equals(type) && attributes.get(i).getId().equals(id)) return true;
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(filter);
        dest.writeStringList(types);
    }

    public boolean hasFilter() {
        return filter != null && !filter.isEmpty();
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    protected BundleProperties(Parcel in) {
        super(in);
        filter = in.readString();
        types = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so intents and bundles can rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<BundleProperties> CREATOR = new Parcelable.Creator<BundleProperties>() {
        @Override
        public BundleProperties createFromParcel(Parcel in) {
            return new BundleProperties(in);
        }

        @Override
        public BundleProperties[] newArray(int size) {
            return new BundleProperties[size];
        }
    };
}
