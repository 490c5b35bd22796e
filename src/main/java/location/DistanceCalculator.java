package location;

import android.location.Location;

import geo.GeoPoint;

/** The straight-line distance from the driver's current position to a job's pickup. */
public class DistanceCalculator {
    /** A position; 0,0 means none is known. */
    public static class Position {
        public double latitude;
        public double longitude;

        public boolean hasLocation() {
            return latitude != 0 || longitude != 0;
        }
    }

    private final Position current = new Position();

    public Position current() {
        return current;
    }

    /** Meters from the current position to pickup. */
    public float distanceToPickup(GeoPoint pickup) {
        float[] result = new float[1];
        Location.distanceBetween(current.latitude, current.longitude, pickup.lat, pickup.lon, result);
        return result[0];
    }
}
