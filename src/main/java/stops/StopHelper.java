package stops;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.cyridor.driver.app.DriverApp;

import model.Job;

/**
 * Adds a stop to the active job where the vehicle is now: the dispatch server gets the position
 * as a new node of the job's route. One stop at a time; the screen's follow-up runs on the main
 * thread once the server has answered (or there was nothing to send).
 */
public class StopHelper {
    private final DriverApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean busy;

    public StopHelper(DriverApp app) {
        this.app = app;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    /** Sends the stop, then runs done. */
    public void runWhenFree(final Runnable done) {
        Job job = app.getDriverManager().getActiveJob();
        Location here = app.getLocationService().getLastLocation();
        if (job == null || here == null) {
            handler.post(done);
            return;
        }
        synchronized (this) {
            busy = true;
        }
        com.cyridor.common.data.geo.Location stop = new com.cyridor.common.data.geo.Location();
        stop.coords = new geo.GeoPoint(here.getLongitude(), here.getLatitude());
        app.getDriverManager().updateJobLocation(job.id, stop, 0, () -> {
            synchronized (StopHelper.this) {
                busy = false;
            }
            handler.post(done);
        });
    }
}
