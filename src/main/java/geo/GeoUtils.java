package geo;

/**
 * Distances between points, in metres.
 */
public class GeoUtils {
    public static double distance(GeoPoint a, GeoPoint b) {
        return GeoMath.distance(a, b);
    }

    public static double distanceMeters(GeoPoint a, GeoPoint b) {
        return GeoMath.distance(a, b);
    }

    public static double toKilometers(float meters) {
        return meters / 1000.0;
    }

    public static float toMeters(float meters) {
        return meters;
    }

    /** Whole metres. */
    public static float roundMeters(float meters) {
        return Math.round(meters);
    }

    /**
     * A street job's price estimate from its straight-line distance: one currency unit per
     * kilometre, in cents; the meter prices the trip itself.
     */
    public static float estimatePrice(float meters) {
        return Math.round(meters / 10f) / 100f;
    }
}
