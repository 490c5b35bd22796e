package com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * S600 statistics: the distance unit code (0 miles, otherwise kilometres).
 */
public class S600Statistics implements Parcelable {
    private final int unitCode;

    public S600Statistics(int unitCode) {
        this.unitCode = unitCode;
    }

    public int getUnitCode() { return unitCode; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(unitCode);
    }

    public static final Creator<S600Statistics> CREATOR = new Creator<S600Statistics>() {
        @Override
        public S600Statistics createFromParcel(Parcel in) { return new S600Statistics(in.readInt()); }

        @Override
        public S600Statistics[] newArray(int size) { return new S600Statistics[size]; }
    };
}
