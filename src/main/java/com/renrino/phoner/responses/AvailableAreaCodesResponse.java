package com.renrino.phoner.responses;

import android.os.Parcel;
import android.os.Parcelable;

import d.c.a.q;

public class AvailableAreaCodesResponse implements Parcelable {

    public AreaCode[] areaCodes;

    public static class AreaCode implements Parcelable {
        public int prefix;
        public String state;

        public AreaCode(q json) {
            // Missing keys fall back to an empty state and prefix 0 rather than failing.
            this.state = json.i("state", "");
            this.prefix = json.e("prefix", 0);
        }

        public static final Creator<AreaCode> CREATOR = new Creator<AreaCode>() {
            @Override
            public AreaCode createFromParcel(Parcel parcel) {
                return new AreaCode(parcel);
            }

            @Override
            public AreaCode[] newArray(int i) {
                return new AreaCode[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.prefix);
            dest.writeString(this.state);
        }

        protected AreaCode(Parcel in) {
            // Reads must follow writeToParcel order, int prefix then string state; a mismatch
            // shifts every later field.
            this.prefix = in.readInt();
            this.state = in.readString();
        }
    }

    public AvailableAreaCodesResponse(q json) {
        // The array is sized from json.m() before the loop, so m() must give the same count on
        // every call in the loop below.
        areaCodes = new AreaCode[json.m()];

        for (int i = 0; i < json.m(); i++) {
            q areaCodeJson = json.j(i);
            areaCodes[i] = new AreaCode(areaCodeJson);
        }
    }

    public static final Creator<AvailableAreaCodesResponse> CREATOR = new Creator<AvailableAreaCodesResponse>() {
        @Override
        public AvailableAreaCodesResponse createFromParcel(Parcel parcel) {
            return new AvailableAreaCodesResponse(parcel);
        }

        @Override
        public AvailableAreaCodesResponse[] newArray(int i) {
            return new AvailableAreaCodesResponse[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(this.areaCodes, flags);
    }

    protected AvailableAreaCodesResponse(Parcel in) {
        // createTypedArray rebuilds each element with AreaCode.CREATOR, matching writeTypedArray
        // on the write side.
        this.areaCodes = in.createTypedArray(AreaCode.CREATOR);
    }

}
