package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a Google services call status (plain stand-in): f is success, h failure.
 */
public class Status implements Parcelable {
    public static final Status f = new Status(0);
    public static final Status h = new Status(8);

    private final int code;

    private Status(int code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            // Nonzero codes all become h; the real Status keeps whatever code it read.
            return in.readInt() == f.code ? f : h;
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
