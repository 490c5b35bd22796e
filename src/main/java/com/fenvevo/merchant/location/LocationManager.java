package com.fenvevo.merchant.location;

import android.app.Activity;
import android.location.Location;

/** Where the merchant's device is; every request carries the latest fix. */
public interface LocationManager {

    /** Told whether location is usable, and whether the user could not be asked to turn it on. */
    interface LocationStatusListener {
        void onStatus(boolean enabled, boolean couldNotResolve);
    }

    void areLocationServicesEnabled(LocationStatusListener listener, Activity activity);

    void startLocationScanning();

    void endLocationScanning();

    void requestLocationUpdates();

    boolean hasRecentLocation();

    Location getLatestLocation();
}
