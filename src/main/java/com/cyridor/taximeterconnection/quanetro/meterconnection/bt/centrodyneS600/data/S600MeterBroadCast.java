package com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An S600 meter broadcast: the meter state (0 vacant, 1 hired, 2 time off, 3 off duty) and the
 * running trip.
 */
public class S600MeterBroadCast implements Parcelable {
    private final int meterState;
    private final S600Trip trip;

    public S600MeterBroadCast(int meterState, S600Trip trip) {
        this.meterState = meterState;
        this.trip = trip;
    }

    public int getMeterState() { return meterState; }

    public S600Trip getTrip() { return trip; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(meterState);
        trip.writeToParcel(dest, flags);
    }

    public static final Creator<S600MeterBroadCast> CREATOR = new Creator<S600MeterBroadCast>() {
        @Override
        public S600MeterBroadCast createFromParcel(Parcel in) {
            return new S600MeterBroadCast(in.readInt(), S600Trip.CREATOR.createFromParcel(in));
        }

        @Override
        public S600MeterBroadCast[] newArray(int size) { return new S600MeterBroadCast[size]; }
    };
}
