/*
 * Holds a lat/lng pair and turns it into a GeoPoint2, passing the fixed-form longitude first and
 * the latitude second.
 */
package com.cyridor.geo.data;

import geo.GeoPoint2;

public class MapsProxyLatLng {
    public double lat;
    public double lng;

    public GeoPoint2 toFixCoords() {
        return new GeoPoint2(
                GeoPoint2.toFixed(lng),
                GeoPoint2.toFixed(lat)
        );
    }
}
