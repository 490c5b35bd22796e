package jobs;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import gps.GpsSource;

/**
 * Watches the GPS while tracking is on (a job is active): when no fix arrived for timeoutMs, or
 * the GPS was switched off, it runs the timeout action once (DriverApp raises the lost-GPS warning).
 */
public class LocationWatchdog implements GpsSource.GpsListener {
    private final GpsSource source;
    private final long timeoutMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutAction;
    private Location lastFix;
    private boolean tracking = false;
    private boolean timedOut = false;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fireTimeout();
        }
    };

    public LocationWatchdog(Context context, GpsSource source, long timeoutMs) {
        this.source = source;
        this.timeoutMs = timeoutMs;
        source.addListener(this);
    }

    public void setTimeoutAction(Runnable action) {
        this.timeoutAction = action;
    }

    public synchronized void startTracking() {
        tracking = true;
        timedOut = false;
        rearm();
    }

    public synchronized void stopTracking() {
        tracking = false;
        handler.removeCallbacks(timeout);
    }

    /** Takes the source's newest location and restarts the timeout. */
    public synchronized void refresh() {
        Location location = source.getLastLocation();
        if (location != null) {
            lastFix = location;
        }
        timedOut = false;
        rearm();
    }

    public synchronized Location getLastFix() {
        return lastFix;
    }

    public synchronized Location getLastLocation() {
        return lastFix != null ? lastFix : source.getLastLocation();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastFix = location;
        timedOut = false;
        rearm();
    }

    @Override
    public void onGpsDisabled() {
        fireTimeout();
    }

    private void rearm() {
        handler.removeCallbacks(timeout);
        if (tracking) {
            handler.postDelayed(timeout, timeoutMs);
        }
    }

    private void fireTimeout() {
        Runnable action;
        synchronized (this) {
            if (!tracking || timedOut) {
                return;
            }
            timedOut = true;
            action = timeoutAction;
        }
        if (action != null) {
            action.run();
        }
    }
}
