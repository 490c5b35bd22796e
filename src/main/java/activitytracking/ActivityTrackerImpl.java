package activitytracking;

import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.ArrayList;

public class ActivityTrackerImpl implements ActivityTracker {
    private final ArrayList<DriverAppActivity> activities = new ArrayList<>();

    @Override
    public synchronized void attach(DriverAppActivity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void detach(DriverAppActivity activity) {
        activities.remove(activity);
    }

    @Override
    public synchronized DriverAppActivity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @Override
    public synchronized DriverAppActivity getActivity(String simpleName) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().getSimpleName().equals(simpleName)) {
                return activities.get(i);
            }
        }
        return null;
    }
}
