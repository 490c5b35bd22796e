package updates;

import android.location.Location;

import com.cyridor.common.quanetro.core.CoreMeterModel;

import meter.FareRate;
import quanetro.location.FixProvider;
import quanetro.location.LocationFix;

/**
 * One meter tick: the time since the last tick and the distance between the last two valid
 * location fixes go to the meter model, then to the wait rate.
 */
public class FareUpdater {
    final FixProvider fixes;
    final CoreMeterModel model;
    final FareRate rate;
    LocationFix lastFix;
    long lastTime;

    public FareUpdater(FixProvider fixes, CoreMeterModel model, FareRate rate) {
        this.fixes = fixes;
        this.model = model;
        this.rate = rate;
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    public synchronized void update() {
        long now = now();
        long dt = lastTime == 0 ? 0 : Math.max(0, now - lastTime);
        lastTime = now;
        double distance = 0;
        LocationFix fix = fixes.getFix();
        if (fix != null && fix.isValid()) {
            if (lastFix != null && fix.getTime() != lastFix.getTime()) {
                float[] result = new float[1];
                Location.distanceBetween(lastFix.getLatitude(), lastFix.getLongitude(), fix.getLatitude(), fix.getLongitude(), result);
                distance = result[0];
            }
            lastFix = fix;
        }
        model.update(dt, distance);
        rate.update(now, dt);
    }
}
