package com.fenvevo.merchant.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

/** The latest fix the platform location service knows of (GPS, then network); null without one or without permission. */
public class PlatformLocationManager implements LocationManager {
    private final Context mContext;

    public PlatformLocationManager(Context context) {
        mContext = context;
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLatestLocation() {
        android.location.LocationManager manager =
                (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location gps = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
