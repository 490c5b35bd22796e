package com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The running trip in an S600 broadcast: fare, distance and waiting in the meter's units, and
 * the trip counter.
 */
public class S600Trip implements Parcelable {
    private final int fare;
    private final int distance;
    private final int waiting;
    private final int tripCount;

    public S600Trip(int fare, int distance, int waiting, int tripCount) {
        this.fare = fare;
        this.distance = distance;
        this.waiting = waiting;
        this.tripCount = tripCount;
    }

    public int getFare() { return fare; }

    public int getDistance() { return distance; }

    public int getWaiting() { return waiting; }

    public int getTripCount() { return tripCount; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fare);
        dest.writeInt(distance);
        dest.writeInt(waiting);
        dest.writeInt(tripCount);
    }

    public static final Creator<S600Trip> CREATOR = new Creator<S600Trip>() {
        @Override
        public S600Trip createFromParcel(Parcel in) {
            return new S600Trip(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public S600Trip[] newArray(int size) { return new S600Trip[size]; }
    };
}
