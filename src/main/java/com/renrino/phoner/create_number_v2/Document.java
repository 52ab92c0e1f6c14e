/*
 * Describes one document in a compliance form: on top of the inherited name, type and attributes,
 * it keeps a list of tags holding image file paths, a parallel int array of per-image rotations,
 * and the bundle properties the document can prove. Tags and rotations move together, since addTag
 * grows the rotation array when needed and removeTag shifts it in step, so index i in both refers
 * to the same image. A property counts as checked when its filter holds the document type. The
 * object travels between screens as a Parcelable, written and read in the same field order.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phoner.utils.FileUtils;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;

public class Document extends DocumentGeneric implements Comparable<Document>, Parcelable {

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
    /**
     * Image file paths in upload order; null until the first addTag, and these are the files
     * cleanUp deletes.
     */
    private ArrayList<String> tags;
    /**
     * Rotation in degrees for the tag at the same index; null until the first addTag and at least
     * five long afterwards.
     */
    private int[] values;
    private ArrayList<BundleProperties> properties;

    /**
     * Leaves tags, values and properties null; addTag and addProperty create them on first use.
     */
    public Document(String type, String name) {
        super(type, name);
    }

    public int[] getValues() {
        return values;
    }

    /**
     * Returns 0 before any tag exists; otherwise position must be below the array length.
     */
    public int getValueAt(int position) {
        return values == null ? 0 : values[position];
    }

    /**
     * Ignored before any tag exists, because there is no array to write into.
     */
    public void setValueAt(int position, int value) {
        if (values == null) return;
        this.values[position] = value;
    }

    public ArrayList<BundleProperties> getProperties() {
        return properties;
    }

    /**
     * Returns an empty string when there is no list or the index is at or past its end.
     */
    public String getTag(int position) {
        if (tags == null) return "";
        if (position >= tags.size()) return "";
        return tags.get(position);
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void addTag(String value) {
        if (tags == null) {
            tags = new ArrayList<>();
            // Rotation slots start at five and grow with the tags, one slot for each tag.
            values = new int[5];
        }
        tags.add(value);
        // Example: the sixth tag makes tags.size() 6 while values has 5 slots, so values is copied
        // into a 6-slot array whose new slot is 0.
        if (tags.size() > values.length) values = Arrays.copyOf(values, tags.size());
    }

    public String removeTag(int position) {
        if (tags == null) return "";
        if (position >= tags.size()) return "";
        // Shifts the later rotations down with their images and clears the freed last slot.
        if (position < this.values.length) {
            System.arraycopy(values, position + 1, values, position, values.length - position - 1);
            this.values[values.length - 1] = 0;
        }
        return this.tags.remove(position);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("\nType = " + type);
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                s.append("\nAttribute " + i + "\n" + attributes.get(i) + "\n");
            }
            s.append("\n");

        }
        // Tags are appended with no separator between paths.
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                s.append(tags.get(i));
            }
        }
        return s.toString();
    }

    /**
     * Only the first property whose name equals id is consulted, and a set filter means checked.
     */
    public boolean isAttributeChecked(String id) {
        if (properties == null || properties.size() == 0) return false;
        for (int i = 0; i < properties.size(); i++) {
            if (id.equals(properties.get(i).getName())) return properties.get(i).hasFilter();
        }
        return false;
    }

    /**
     * Updates every property with that name, writing the document type to check it and an empty
     * string to clear it.
     */
    public void setAttributeChecked(String id, boolean set) {
        if (properties == null || properties.size() == 0) return;
        for (int i = 0; i < properties.size(); i++) {
            if (id.equals(properties.get(i).getName())) properties.get(i).setFilter(set ? type : "");
        }
    }

    public void addProperty(BundleProperties p) {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        properties.add(p);

    }

    public Document(String type, String name, ArrayList<Attribute> attributes, ArrayList<BundleProperties> properties) {
        super(type, name, attributes);
        this.properties = properties;
    }

    /**
     * Deletes the files referenced by this document.
     */
    public void cleanUp() {
        Timber.d("Cleaning up document.");
        if (tags != null && tags.size() > 0) {
            String[] files = new String[tags.size()];
            files = tags.toArray(files);
            FileUtils.deleteFiles(files, false);
        }
    }

    /**
     * Orders documents by how many properties they hold, fewer first; if either list is null they
     * compare equal.
     */
    @Override
    public int compareTo(Document document) {
        if (properties != null && document.properties != null)
            return properties.size() - document.properties.size();
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: the base fields, then type again, tags, rotations
     * and properties.
     */
    protected Document(Parcel in) {
        super(in);
        type = in.readString();
        tags = in.createStringArrayList();
        values = in.createIntArray();
        properties = in.createTypedArrayList(BundleProperties.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeStringList(tags);
        dest.writeIntArray(values);
        dest.writeTypedList(properties);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
