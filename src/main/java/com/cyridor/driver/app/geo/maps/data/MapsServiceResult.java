/*
 * Carries one maps service result: a place id, full and short addresses, a location, and meta data
 * holding a layer name and a confidence value.
 */
package com.cyridor.driver.app.geo.maps.data;

import com.cyridor.geo.data.MapsProxyLatLng;

public class MapsServiceResult {
    public String place_id;
    public String formatted_address;
    public String short_formatted_address;
    public MapsProxyLatLng location;
    public Meta meta;

    public static class Meta {
        public String layer;
        public double confidence;
    }
}
