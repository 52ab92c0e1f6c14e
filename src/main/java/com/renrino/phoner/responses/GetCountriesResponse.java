/*
 * Parses the countries response into a tree: a Countries list of Country entries, each holding a
 * NumberList of NumberFeature records. Every level can be written to and rebuilt from a Parcel.
 * Parsing walks down the same tree: Countries takes each child of the response, Country takes its
 * first child as the number list before reading its own named fields, and NumberList builds one
 * NumberFeature per child. NumberFeature extends NumberCapability, so the voice, SMS and MMS flags
 * are read from the same object and parcelled ahead of the feature's own fields. Each Parcel
 * constructor reads back in the order its writeToParcel writes.
 */
package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

/**
 * Wraps a single Countries object so the whole response can travel as one Parcelable.
 */
public class GetCountriesResponse implements Parcelable {
    public Countries countries;

    public GetCountriesResponse(PhonerObject response) {
        // The response object itself is the list of countries; this wrapper adds no fields of its
        // own.
        countries = new Countries(response);
    }

    public static final Creator<GetCountriesResponse> CREATOR = new Creator<GetCountriesResponse>() {
        @Override
        public GetCountriesResponse createFromParcel(Parcel in) {
            return new GetCountriesResponse(in);
        }

        @Override
        public GetCountriesResponse[] newArray(int size) {
            return new GetCountriesResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name with the object, so the Parcel constructor
        // supplies the Countries class loader to rebuild it.
        dest.writeParcelable(countries, flags);
    }

    protected GetCountriesResponse(Parcel in) {
        countries = in.readParcelable(Countries.class.getClassLoader());
    }

    public static class Countries implements Parcelable {
        public Country[] items;

        public Countries(PhonerObject response) {
            // There is one slot per child of the response. A null child is skipped, which leaves
            // its slot null instead of shortening the array, so indexes still match the response.
            // For example, three children with the middle one null give items of length 3 with
            // items[1] == null.
            items = new Country[response.length()];
            for (int i = 0; i < response.length(); i++) {
                PhonerObject countryMetadata = response.get(i);

                if (countryMetadata == null) {
                    continue;
                }

                items[i] = new Country(countryMetadata);
            }
        }

        public static final Creator<Countries> CREATOR = new Creator<Countries>() {
            @Override
            public Countries createFromParcel(Parcel in) {
                return new Countries(in);
            }

            @Override
            public Countries[] newArray(int size) {
                return new Countries[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Countries are written without per-element class names and rebuilt with
            // Country.CREATOR in the Parcel constructor below.
            dest.writeTypedArray(items, flags);
        }

        protected Countries(Parcel in) {
            items = in.createTypedArray(Country.CREATOR);
        }

        public static class Country implements Parcelable {
            public NumberList numberList;
            public String countryName;
            public String country;
            public boolean canPurchaseNumber;
            public boolean canBeEndpoint;

            public Country(PhonerObject countryMetadata) {
                // All fields get defaults first, so an entry with no first child returns early as
                // a Country with a null numberList, empty names and both flags false. In that case
                // the named fields are not read, even if the entry has them.
                numberList = null;
                countryName = "";
                country = "";
                canPurchaseNumber = false;
                canBeEndpoint = false;

                // the number list is the first child of the country entry
                PhonerObject numberListJSON = countryMetadata.get(0);
                if (numberListJSON == null) {
                    return;
                }

                // The number list is parsed before the named fields, and each of its children
                // becomes a NumberFeature.
                numberList = new NumberList(numberListJSON);

                countryName = countryMetadata.getString("countryName", "");
                country = countryMetadata.getString("country", "");
                // This flag is country-wide; each NumberFeature carries its own canPurchaseNumber
                // for a single number type.
                canPurchaseNumber = countryMetadata.getBoolean("canPurchaseNumber", false);
                canBeEndpoint = countryMetadata.getBoolean("canBeEndpoint", false);
            }

            public static final Creator<Country> CREATOR = new Creator<Country>() {
                @Override
                public Country createFromParcel(Parcel in) {
                    return new Country(in);
                }

                @Override
                public Country[] newArray(int size) {
                    return new Country[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Write order is numberList, countryName, country, canPurchaseNumber, canBeEndpoint,
             * matching the Parcel constructor below.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(numberList, flags);
                dest.writeString(countryName);
                dest.writeString(country);
                // Each boolean takes one byte, 1 for true and 0 for false. The reader treats any
                // non-zero byte as true.
                dest.writeByte((byte) (canPurchaseNumber ? 1 : 0));
                dest.writeByte((byte) (canBeEndpoint ? 1 : 0));
            }

            protected Country(Parcel in) {
                // The loader passed here must be able to load NumberList, because writeParcelable
                // recorded that class name.
                numberList = in.readParcelable(Countries.Country.NumberList.class.getClassLoader());
                countryName = in.readString();
                country = in.readString();
                canPurchaseNumber = in.readByte() != 0;
                canBeEndpoint = in.readByte() != 0;
            }

            /**
             * Holds the per-number-type features a country offers, one per child of the number
             * list object, in response order.
             */
            public static class NumberList implements Parcelable {
                public NumberFeature[] features;

                public NumberList(PhonerObject response) {
                    features = new NumberFeature[response.length()];

                    for (int i = 0; i < response.length(); i++) {
                        features[i] = new NumberFeature(response.get(i));
                    }
                }

                public static final Creator<NumberList> CREATOR = new Creator<NumberList>() {
                    @Override
                    public NumberList createFromParcel(Parcel in) {
                        return new NumberList(in);
                    }

                    @Override
                    public NumberList[] newArray(int size) {
                        return new NumberList[size];
                    }
                };

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeTypedArray(features, flags);
                }

                protected NumberList(Parcel in) {
                    features = in.createTypedArray(NumberFeature.CREATOR);
                }

                /**
                 * Holds the three service flags shared by every feature. Besides the JSON and
                 * Parcel constructors, it can be built directly from three booleans.
                 */
                public static class NumberCapability implements Parcelable {
                    public boolean supportsVoice;
                    public boolean supportsSMS;
                    public boolean supportsMMS;

                    public NumberCapability(PhonerObject numberCapabilityJSON) {
                        supportsVoice = numberCapabilityJSON.getBoolean("supportsVoice", false);
                        supportsSMS = numberCapabilityJSON.getBoolean("supportsSMS", false);
                        supportsMMS = numberCapabilityJSON.getBoolean("supportsMMS", false);
                    }

                    public static final Creator<NumberCapability> CREATOR = new Creator<NumberCapability>() {
                        @Override
                        public NumberCapability createFromParcel(Parcel in) {
                            return new NumberCapability(in);
                        }

                        @Override
                        public NumberCapability[] newArray(int size) {
                            return new NumberCapability[size];
                        }
                    };

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        // Writes three bytes in voice, SMS, MMS order. NumberFeature relies on
                        // this prefix because its own fields follow straight after it.
                        dest.writeByte((byte) (supportsVoice ? 1 : 0));
                        dest.writeByte((byte) (supportsSMS ? 1 : 0));
                        dest.writeByte((byte) (supportsMMS ? 1 : 0));
                    }

                    /**
                     * Builds a capability set without a server object. For example, new
                     * NumberCapability(true, true, false) means voice and SMS but no MMS.
                     */
                    public NumberCapability(boolean supportsVoice, boolean supportsSMS, boolean supportsMMS) {
                        this.supportsVoice = supportsVoice;
                        this.supportsSMS = supportsSMS;
                        this.supportsMMS = supportsMMS;
                    }

                    protected NumberCapability(Parcel in) {
                        supportsVoice = in.readByte() != 0;
                        supportsSMS = in.readByte() != 0;
                        supportsMMS = in.readByte() != 0;
                    }
                }

                /**
                 * Combines the capability flags with the purchase details of one number type, and
                 * both sets come from the same JSON object.
                 */
                public static class NumberFeature extends NumberCapability implements Parcelable {
                    public String numberType;
                    public int addressRequirement;
                    public boolean requiresBundle;
                    public boolean canPurchaseNumber;
                    public boolean hasAreaCodes;
                    public String numberTier;

                    public NumberFeature(PhonerObject numberFeatureJSON) {
                        // super reads supportsVoice, supportsSMS and supportsMMS from this same
                        // object, so a feature entry carries all nine fields at one level.
                        super(numberFeatureJSON);

                        numberType = numberFeatureJSON.getString("numberType", "");
                        addressRequirement = numberFeatureJSON.getInt("addressRequirement", 0);
                        requiresBundle = numberFeatureJSON.getBoolean("requiresBundle", false);
                        canPurchaseNumber = numberFeatureJSON.getBoolean("canPurchaseNumber", false);
                        hasAreaCodes = numberFeatureJSON.getBoolean("hasAreaCodes", false);
                        numberTier = numberFeatureJSON.getString("numberTier", "");
                    }

                    /**
                     * NumberFeature declares its own CREATOR so that createTypedArray in
                     * NumberList rebuilds the subclass, not a bare NumberCapability.
                     */
                    public static final Creator<NumberFeature> CREATOR = new Creator<NumberFeature>() {
                        @Override
                        public NumberFeature createFromParcel(Parcel in) {
                            return new NumberFeature(in);
                        }

                        @Override
                        public NumberFeature[] newArray(int size) {
                            return new NumberFeature[size];
                        }
                    };

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        // The parent's three flag bytes go first, and the Parcel constructor calls
                        // super(in) first to read them back, so the two orders line up. For
                        // example, a voice-only feature writes bytes 1,0,0, then numberType, the
                        // int addressRequirement, three more flag bytes and numberTier.
                        super.writeToParcel(dest, flags);

                        dest.writeString(numberType);
                        dest.writeInt(addressRequirement);
                        dest.writeByte((byte) (requiresBundle ? 1 : 0));
                        dest.writeByte((byte) (canPurchaseNumber ? 1 : 0));
                        dest.writeByte((byte) (hasAreaCodes ? 1 : 0));
                        dest.writeString(numberTier);
                    }

                    protected NumberFeature(Parcel in) {
                        super(in);

                        numberType = in.readString();
                        addressRequirement = in.readInt();
                        requiresBundle = in.readByte() != 0;
                        canPurchaseNumber = in.readByte() != 0;
                        hasAreaCodes = in.readByte() != 0;
                        numberTier = in.readString();
                    }


                }
            }
        }
    }
}
