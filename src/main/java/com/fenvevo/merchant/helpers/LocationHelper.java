package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.CoreState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Location capabilities of the device. */
public final class LocationHelper {
    private LocationHelper() {
    }

    public static boolean hasGoogleLocationServicesAPI() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CoreState.Instance().getContext())
                == ConnectionResult.SUCCESS;
    }
}
