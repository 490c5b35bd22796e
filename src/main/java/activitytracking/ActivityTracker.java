package activitytracking;

import com.cyridor.driver.app.context.DriverAppActivity;

import ob.ActivityLifecycleHandler;

/**
 * Knows the app's living activities: the newest one, or one by its class's simple name.
 */
public interface ActivityTracker extends ActivityLifecycleHandler {
    DriverAppActivity getCurrentActivity();

    DriverAppActivity getActivity(String simpleName);
}
