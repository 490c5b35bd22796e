package com.fenvevo.merchant.location;

import android.location.Location;

/** Where the merchant's device is; every request carries the latest fix. */
public interface LocationManager {
    Location getLatestLocation();
}
