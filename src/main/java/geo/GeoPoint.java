package geo;

import json.JsonObject2;

/**
 * A position in degrees. Constructors take the longitude first.
 */
public class GeoPoint {
    public double lon;
    public double lat;

    public GeoPoint() {
    }

    public GeoPoint(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public GeoPoint(JsonObject2 json) {
        this(json.optDouble("lon", 0), json.optDouble("lat", 0));
    }

    public double getLongitude() {
        return lon;
    }

    public double getLatitude() {
        return lat;
    }

    /** (0, 0) stands for "no position". */
    public boolean isValid() {
        return lon != 0 || lat != 0;
    }

    public JsonObject2 toJson() {
        return new JsonObject2().put("lon", lon).put("lat", lat);
    }
}
