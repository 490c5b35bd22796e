package geo;

import android.location.Location;

/** The vehicle's current position and its straight-line distance to a point. */
public class GeoHelper {
    /** A position; 0,0 is none. */
    public static class Position {
        public double latitude;
        public double longitude;
    }

    private final Position current = new Position();

    public Position getCurrentPosition() {
        return current;
    }

    /** Meters to point, -1 while the position or point is unknown. */
    public float distanceTo(GeoPoint point) {
        if ((current.latitude == 0 && current.longitude == 0) || point == null || !point.isValid()) {
            return -1;
        }
        float[] result = new float[1];
        Location.distanceBetween(current.latitude, current.longitude, point.lat, point.lon, result);
        return result[0];
    }
}
