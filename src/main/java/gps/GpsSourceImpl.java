package gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

/**
 * GpsSource over the platform's LocationManager: GPS updates every second while a listener is
 * registered (when location permission is granted); the last fix is kept.
 */
public class GpsSourceImpl implements GpsSource, LocationListener {
    private final Context context;
    private final ArrayList<GpsListener> listeners = new ArrayList<>();
    private Location lastLocation;
    private boolean requesting;

    public GpsSourceImpl(Context context, Location initial) {
        this.context = context;
        this.lastLocation = initial;
    }

    @Override
    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public synchronized void addListener(GpsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        start();
    }

    @Override
    public synchronized void removeListener(GpsListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && requesting) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(this);
            requesting = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void start() {
        if (requesting) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            requesting = true;
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null && lastLocation == null) lastLocation = last;
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no GPS provider yet; retried on the next listener.
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        GpsListener[] copy;
        synchronized (this) {
            lastLocation = location;
            copy = listeners.toArray(new GpsListener[0]);
        }
        for (GpsListener l : copy) l.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        GpsListener[] copy;
        synchronized (this) {
            copy = listeners.toArray(new GpsListener[0]);
        }
        for (GpsListener l : copy) l.onGpsDisabled();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
