package gps;

import geo.GeoMath;
import geo.GeoPoint;

/**
 * The vehicle's last known position, kept up to date by its owner, and distances from it.
 */
public class CurrentPosition {
    private final GeoPoint point = new GeoPoint();

    public GeoPoint getPoint() {
        return point;
    }

    /** Metres from here to the point. */
    public double distanceTo(GeoPoint other) {
        return GeoMath.distance(point, other);
    }
}
