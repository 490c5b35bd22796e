package jobsource;

import jobs.LocationWatchdog;

/**
 * Where the meters find the app's location watchdog (registered by DriverApp.onCreate).
 */
public class JobSourceRegistry {
    private static LocationWatchdog watchdog;

    public static void register(LocationWatchdog locationWatchdog) {
        watchdog = locationWatchdog;
    }

}
