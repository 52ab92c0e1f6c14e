/*
 * Holds the requirements for buying a phone number, read from an engine object, and carries them
 * between Android components in a Parcel. Each level of the tree has two constructors. One reads
 * named keys and child lists from a PhonerObject, passing false, 0 or an empty string as the
 * getter defaults. The other reads a Parcel in exactly the order the matching write method writes
 * it. Only the top class and Option are Parcelable: the top writes the options as a typed array
 * through Option.CREATOR, and each deeper list writes its own length and then each element's
 * values, so a writer and its reader must always change together.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

/**
 * What buying a number of a type in a country needs: the address requirement, whether a
 * regulatory bundle is needed, and the registration options (each with its fields and required
 * documents). Every list is the children of its object member, in order:
 * {"addressRequirement":2,"requiresBundle":true,"Options":{"Option":[{"name":..,"Fields":{"Field":[..]},
 * "RequiredDocuments":{"RequiredDocument":[{"description":..,"AcceptableDocuments":{"AcceptableDocument":
 * [{"type":..,"description":..,"Fields":{"Field":[..]}}]}}]}}]}}.
 */
public class NumberRequirementsResponse implements Parcelable {
    public int addressRequirement;
    public boolean requiresBundle;
    public Options options;

    /**
     * Reads the three top-level keys. The options are built from the children of the Options
     * object by position, so their order follows the server's list.
     */
    public NumberRequirementsResponse(PhonerObject response) {
        addressRequirement = response.getInt("addressRequirement", 0);
        requiresBundle = response.getBoolean("requiresBundle", false);
        options = new Options(response.getObject("Options"));
    }

    /**
     * Reads the values in the order writeToParcel writes them: the address requirement, the bundle
     * flag as an int, then the typed array of options. Changing either side alone shifts every
     * later read.
     */
    protected NumberRequirementsResponse(Parcel in) {
        addressRequirement = in.readInt();
        // The flag travels as an int: writeToParcel sends 1 or 0, and any non-zero value reads
        // back as true.
        requiresBundle = in.readInt() != 0;
        options = new Options(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(addressRequirement);
        dest.writeInt(requiresBundle ? 1 : 0);
        // Options is not Parcelable itself, so its write is called directly; writeTypedArray
        // passes flags on to each Option's writeToParcel.
        options.write(dest, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android's Parcelable mechanism finds this field by name to rebuild a response from a Parcel;
     * newArray sizes the arrays for typed-array reads.
     */
    public static final Creator<NumberRequirementsResponse> CREATOR = new Creator<NumberRequirementsResponse>() {
        @Override
        public NumberRequirementsResponse createFromParcel(Parcel in) {
            return new NumberRequirementsResponse(in);
        }

        @Override
        public NumberRequirementsResponse[] newArray(int size) {
            return new NumberRequirementsResponse[size];
        }
    };

    /**
     * The registration options in server order; the array is sized from the child count, so an
     * Options object with no children gives an empty array.
     */
    public static class Options {
        public Option[] items;

        Options(PhonerObject object) {
            items = new Option[object.length()];
            for (int i = 0; i < items.length; i++) items[i] = new Option(object.get(i));
        }

        Options(Parcel in) {
            // createTypedArray reads back the length and the elements that writeTypedArray wrote,
            // building each Option through Option.CREATOR, so Option must stay Parcelable for this
            // pair to work.
            items = in.createTypedArray(Option.CREATOR);
        }

        void write(Parcel dest, int flags) {
            dest.writeTypedArray(items, flags);
        }

        /** One way to register (e.g. as a business or an individual). */
        public static class Option implements Parcelable {
            public String name;
            public Fields fields;
            public RequiredDocuments requiredDocuments;

            Option(PhonerObject object) {
                name = object.getString("name", "");
                fields = new Fields(object.getObject("Fields"));
                requiredDocuments = new RequiredDocuments(object.getObject("RequiredDocuments"));
            }

            /**
             * Reads the name, then the fields block, then the documents block, matching the order
             * of writeToParcel.
             */
            protected Option(Parcel in) {
                name = in.readString();
                fields = new Fields(in);
                requiredDocuments = new RequiredDocuments(in);
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(name);
                // The nested blocks take no flags because they write only ints and strings.
                fields.write(dest);
                requiredDocuments.write(dest);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Options uses this when it reads its typed array back, and Android uses it to rebuild
             * a single Option.
             */
            public static final Creator<Option> CREATOR = new Creator<Option>() {
                @Override
                public Option createFromParcel(Parcel in) {
                    return new Option(in);
                }

                @Override
                public Option[] newArray(int size) {
                    return new Option[size];
                }
            };

            /**
             * The fields the user fills in for this option, kept in server order.
             */
            public static class Fields {
                public Field[] fields;

                Fields(PhonerObject object) {
                    fields = new Field[object.length()];
                    for (int i = 0; i < fields.length; i++) fields[i] = new Field(object.get(i));
                }

                Fields(Parcel in) {
                    // The count comes first, as write puts it. For example, two fields are read as
                    // the count 2, then twice an int and three strings.
                    fields = new Field[in.readInt()];
                    for (int i = 0; i < fields.length; i++) fields[i] = new Field(in);
                }

                void write(Parcel dest) {
                    dest.writeInt(fields.length);
                    for (Field field : fields) field.write(dest);
                }

                /** A field the user fills in; type is e.g. "String", "Date" or "Address". */
                public static class Field {
                    /**
                     * Travels in a Parcel as the int 1 or 0.
                     */
                    public boolean required;
                    public String type;
                    public String name;
                    public String description;

                    Field(PhonerObject object) {
                        required = object.getBoolean("required", false);
                        type = object.getString("type", "");
                        name = object.getString("name", "");
                        description = object.getString("description", "");
                    }

                    /**
                     * Reads in the same order that write uses; AcceptableDocumentField relies on
                     * this order through super.
                     */
                    Field(Parcel in) {
                        required = in.readInt() != 0;
                        type = in.readString();
                        name = in.readString();
                        description = in.readString();
                    }

                    void write(Parcel dest) {
                        dest.writeInt(required ? 1 : 0);
                        dest.writeString(type);
                        dest.writeString(name);
                        dest.writeString(description);
                    }
                }
            }

            /**
             * The proofs this option needs, with the same count-then-elements parcel layout as
             * Fields.
             */
            public static class RequiredDocuments {
                public RequiredDocument[] documents;

                RequiredDocuments(PhonerObject object) {
                    documents = new RequiredDocument[object.length()];
                    for (int i = 0; i < documents.length; i++) documents[i] = new RequiredDocument(object.get(i));
                }

                RequiredDocuments(Parcel in) {
                    documents = new RequiredDocument[in.readInt()];
                    for (int i = 0; i < documents.length; i++) documents[i] = new RequiredDocument(in);
                }

                void write(Parcel dest) {
                    dest.writeInt(documents.length);
                    for (RequiredDocument document : documents) document.write(dest);
                }

                /** A proof the option needs (e.g. "Business Address (Proof of Address)"), met by any one acceptable document. */
                public static class RequiredDocument {
                    public String description;
                    public AcceptableDocuments acceptableDocuments;

                    RequiredDocument(PhonerObject object) {
                        description = object.getString("description", "");
                        acceptableDocuments = new AcceptableDocuments(object.getObject("AcceptableDocuments"));
                    }

                    /**
                     * Reads the description, then the acceptable documents with their own count
                     * prefix, mirroring write.
                     */
                    RequiredDocument(Parcel in) {
                        description = in.readString();
                        acceptableDocuments = new AcceptableDocuments(in);
                    }

                    void write(Parcel dest) {
                        dest.writeString(description);
                        acceptableDocuments.write(dest);
                    }

                    /**
                     * In a Parcel, a count followed by each document's type, description and
                     * fields block.
                     */
                    public static class AcceptableDocuments {
                        public AcceptableDocument[] documents;

                        AcceptableDocuments(PhonerObject object) {
                            documents = new AcceptableDocument[object.length()];
                            for (int i = 0; i < documents.length; i++) documents[i] = new AcceptableDocument(object.get(i));
                        }

                        AcceptableDocuments(Parcel in) {
                            documents = new AcceptableDocument[in.readInt()];
                            for (int i = 0; i < documents.length; i++) documents[i] = new AcceptableDocument(in);
                        }

                        void write(Parcel dest) {
                            dest.writeInt(documents.length);
                            for (AcceptableDocument document : documents) document.write(dest);
                        }

                        public static class AcceptableDocument {
                            public String type;
                            public String description;
                            public AcceptableDocumentFields fields;

                            /**
                             * The document's own Fields child lists the details the document
                             * shows, kept apart from the option's user-entered fields.
                             */
                            AcceptableDocument(PhonerObject object) {
                                type = object.getString("type", "");
                                description = object.getString("description", "");
                                fields = new AcceptableDocumentFields(object.getObject("Fields"));
                            }

                            /**
                             * Same order as write: type, description, then the fields block with
                             * its count.
                             */
                            AcceptableDocument(Parcel in) {
                                type = in.readString();
                                description = in.readString();
                                fields = new AcceptableDocumentFields(in);
                            }

                            void write(Parcel dest) {
                                dest.writeString(type);
                                dest.writeString(description);
                                fields.write(dest);
                            }

                            /**
                             * Holds the fields of one acceptable document, built and parcelled
                             * like Fields, but its elements are of the subclass below.
                             */
                            public static class AcceptableDocumentFields {
                                public AcceptableDocumentField[] fields;

                                AcceptableDocumentFields(PhonerObject object) {
                                    fields = new AcceptableDocumentField[object.length()];
                                    for (int i = 0; i < fields.length; i++) fields[i] = new AcceptableDocumentField(object.get(i));
                                }

                                AcceptableDocumentFields(Parcel in) {
                                    fields = new AcceptableDocumentField[in.readInt()];
                                    for (int i = 0; i < fields.length; i++) fields[i] = new AcceptableDocumentField(in);
                                }

                                void write(Parcel dest) {
                                    dest.writeInt(fields.length);
                                    for (AcceptableDocumentField field : fields) field.write(dest);
                                }

                                /** A field the document shows, with the same keys as a Field. */
                                public static class AcceptableDocumentField extends Fields.Field {
                                    /**
                                     * Both constructors only hand over to Field, so the keys read
                                     * and the parcel order are Field's, and writing goes through
                                     * the inherited write.
                                     */
                                    AcceptableDocumentField(PhonerObject object) {
                                        super(object);
                                    }

                                    AcceptableDocumentField(Parcel in) {
                                        super(in);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
