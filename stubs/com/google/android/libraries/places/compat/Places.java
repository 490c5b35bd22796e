package com.google.android.libraries.places.compat;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;

/**
 * Stand-in for the places "compat" autocomplete library (not served). Its client needs no Google
 * service of its own, so its API handles are the location API the app's Google client already uses.
 */
public class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocationServices.API;
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = LocationServices.API;

    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient();
    }
}
