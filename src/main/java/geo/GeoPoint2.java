package geo;

import json.JsonArray2;
import json.JsonObject2;

/**
 * A position in degrees as the dispatch protocol carries it: on the wire each coordinate is an
 * integer in millionths of a degree, and an array "coords" holds [lat, lon].
 */
public class GeoPoint2 {
    public static final double coordinateScale = 1000000.0;

    public double lon;
    public double lat;

    public static Integer toWire(double degrees) {
        return (int) Math.round(degrees * coordinateScale);
    }

    public static double fromWire(int wire) {
        return wire / coordinateScale;
    }

    /** Rounds degrees to the wire's precision. */
    public static double toFixed(double degrees) {
        return fromWire(toWire(degrees));
    }

    public GeoPoint2() {
    }

    public GeoPoint2(double lon, double lat) {
        set(lon, lat);
    }

    public GeoPoint2(GeoPoint point) {
        this(point.lon, point.lat);
    }

    public GeoPoint2(JsonArray2 coords) {
        this(fromWire(coords.getInt(1)), fromWire(coords.getInt(0)));
    }

    public GeoPoint2(JsonObject2 json) {
        load(json);
    }

    public void set(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public void load(JsonObject2 json) {
        set(json.optDouble("lon", 0), json.optDouble("lat", 0));
    }

    public boolean isValid() {
        return lon != 0 || lat != 0;
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(lon, lat);
    }
}
