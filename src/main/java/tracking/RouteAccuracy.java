package tracking;

import com.cyridor.common.quanetro.driver.AccuracyStats;

import quanetro.location.AccuracyTracker;

/**
 * The GPS accuracy of the route driven for the current trip: the route tracker adds each fix's
 * accuracy, and the finished trip's receipt takes the statistics, which starts a new count.
 */
public class RouteAccuracy {
    private static AccuracyTracker tracker = new AccuracyTracker();

    public static synchronized void addSample(double accuracy, boolean included) {
        tracker.addSample(accuracy, included);
    }

    public static synchronized void countNoAccuracy() {
        tracker.countNoAccuracy();
    }

    public static synchronized AccuracyStats getStats() {
        AccuracyStats stats = tracker.snapshot();
        tracker = new AccuracyTracker();
        return stats;
    }
}
