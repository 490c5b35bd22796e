package com.cyridor.taximeterconnection.quanetro.meterconnection.bt.am32.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The AM32's counters of the current or last trip, as its AMOUNT events give them.
 */
public class ServiceData implements Parcelable {
    private final int passengers;
    private final int tripCount;
    private final int fare;

    public ServiceData(int passengers, int tripCount, int fare) {
        this.passengers = passengers;
        this.tripCount = tripCount;
        this.fare = fare;
    }

    public int getPassengers() {
        return passengers;
    }

    public int getTripCount() {
        return tripCount;
    }

    public int getFare() {
        return fare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(passengers);
        dest.writeInt(tripCount);
        dest.writeInt(fare);
    }

    public static final Creator<ServiceData> CREATOR = new Creator<ServiceData>() {
        @Override
        public ServiceData createFromParcel(Parcel in) {
            return new ServiceData(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ServiceData[] newArray(int size) {
            return new ServiceData[size];
        }
    };
}
