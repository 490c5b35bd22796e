package com.cyridor.taximeterconnection.quanetro.meterconnection.bt.am32.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Distance (meter units) and time (ms) travelled since the trip was hired.
 */
public class TravelMetrics implements Parcelable {
    private final int distance;
    private final long rankMillis;

    public TravelMetrics(int distance, long rankMillis) {
        this.distance = distance;
        this.rankMillis = rankMillis;
    }

    public int getDistance() {
        return distance;
    }

    public long getRankMillis() {
        return rankMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(distance);
        dest.writeLong(rankMillis);
    }

    public static final Creator<TravelMetrics> CREATOR = new Creator<TravelMetrics>() {
        @Override
        public TravelMetrics createFromParcel(Parcel in) {
            return new TravelMetrics(in.readInt(), in.readLong());
        }

        @Override
        public TravelMetrics[] newArray(int size) {
            return new TravelMetrics[size];
        }
    };
}
