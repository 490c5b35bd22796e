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
}
