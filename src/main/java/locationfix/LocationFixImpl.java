package locationfix;

import android.location.Location;
import android.location.LocationManager;

import quanetro.location.LocationFix;

/**
 * An Android location as the meter reads it; with no location every value is 0 and it is invalid.
 */
public class LocationFixImpl implements LocationFix {
    private final Location location;

    public LocationFixImpl(Location location) {
        this.location = location;
    }

    @Override
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    @Override
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    @Override
    public float getAccuracy() {
        return location != null ? location.getAccuracy() : 0;
    }

    @Override
    public float getBearing() {
        return location != null ? location.getBearing() : 0;
    }

    @Override
    public float getSpeed() {
        return location != null ? location.getSpeed() : 0;
    }

    @Override
    public long getTime() {
        return location != null ? location.getTime() : 0;
    }

    @Override
    public Source getSource() {
        if (location == null) {
            return Source.UNKNOWN;
        }
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return Source.GPS;
        }
        return LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) ? Source.NET : Source.UNKNOWN;
    }

    @Override
    public boolean hasAltitude() {
        return location != null && location.hasAltitude();
    }

    @Override
    public boolean isValid() {
        return location != null;
    }

    @Override
    public boolean isMock() {
        return location != null && location.isFromMockProvider();
    }
}
