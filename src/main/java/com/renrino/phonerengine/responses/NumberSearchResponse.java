/*
 * Turns a number-search reply into a list of Number values that can be passed between Android
 * components. The constructor walks the reply's children in order. Each Number keeps its number
 * and free text, read either from the node or from a Parcel in the order writeToParcel writes
 * them.
 */
package com.renrino.phonerengine.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;

import java.util.ArrayList;
import java.util.List;

/** The numbers a search offers: each "Number" child has the number and, when it may be claimed free, "free". */
public class NumberSearchResponse {
    public List<Number> numbers = new ArrayList<>();

    public NumberSearchResponse(PhonerObject response) {
        // Children with any other name are skipped, so a reply with no "Number" child leaves an
        // empty list rather than null.
        for (PhonerObject child : response) if ("Number".equals(child.getName())) numbers.add(new Number(child));
    }

    public static class Number implements Parcelable {
        public String number;
        public String free;

        public Number(PhonerObject json) {
            number = json.getString("number", "");
            free = json.getString("free", "");
        }

        /**
         * Must read number before free, matching writeToParcel.
         */
        protected Number(Parcel in) {
            number = in.readString();
            free = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(number);
            dest.writeString(free);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Number> CREATOR = new Creator<Number>() {
            @Override
            public Number createFromParcel(Parcel in) {
                return new Number(in);
            }

            @Override
            public Number[] newArray(int size) {
                return new Number[size];
            }
        };
    }
}
