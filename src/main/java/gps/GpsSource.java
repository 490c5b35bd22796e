package gps;

import android.location.Location;

/**
 * The device's position: the last fix and listeners told of each new one and of the GPS being
 * switched off.
 */
public interface GpsSource {
    interface GpsListener {
        void onLocationChanged(Location location);

        default void onGpsDisabled() {
        }
    }

    Location getLastLocation();

    void addListener(GpsListener listener);

    void removeListener(GpsListener listener);
}
