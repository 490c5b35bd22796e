package com.fenvevo.merchant.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

/** Location from the platform location service, for devices without Google location services. */
@SuppressLint("MissingPermission")
public class AndroidLocationManager implements LocationManager {
    private static final long LOCATION_SCAN_INTERVAL = 120000;
    private final android.location.LocationManager mLocationManager;
    private final LocationListener mListener = location -> mLatestLocation = location;
    private Location mLatestLocation;
    private boolean mIsUpdating;

    public AndroidLocationManager(android.location.LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    private boolean isEnabled() {
        return mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void areLocationServicesEnabled(LocationStatusListener listener, Activity activity) {
        listener.onStatus(isEnabled(), false);
    }

    @Override
    public void startLocationScanning() {
        requestLocationUpdates();
    }

    @Override
    public void endLocationScanning() {
        if (mIsUpdating) {
            mLocationManager.removeUpdates(mListener);
            mIsUpdating = false;
        }
    }

    @Override
    public void requestLocationUpdates() {
        if (mIsUpdating) {
            return;
        }
        try {
            String provider = mLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                    ? android.location.LocationManager.NETWORK_PROVIDER
                    : android.location.LocationManager.GPS_PROVIDER;
            mLocationManager.requestLocationUpdates(provider, LOCATION_SCAN_INTERVAL, 0,
                    mListener, Looper.getMainLooper());
            mIsUpdating = true;
        } catch (SecurityException | IllegalArgumentException e) {
            mIsUpdating = false;
        }
    }

    @Override
    public boolean hasRecentLocation() {
        return getLatestLocation() != null;
    }

    @Override
    public Location getLatestLocation() {
        if (mLatestLocation == null) {
            try {
                Location gps = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                mLatestLocation = gps != null ? gps
                        : mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException | IllegalArgumentException e) {
                return null;
            }
        }
        return mLatestLocation;
    }
}
