package geo;

/**
 * Distances on the earth's surface.
 */
public class GeoMath {
    static final double EARTH_RADIUS_M = 6371000.0;

    /** Great-circle distance in metres. */
    public static double distance(GeoPoint a, GeoPoint b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
