package ob;

import com.cyridor.driver.app.context.DriverAppActivity;

/**
 * Told by each DriverAppActivity when it is created and destroyed.
 */
public interface ActivityLifecycleHandler {
    void attach(DriverAppActivity activity);

    void detach(DriverAppActivity activity);
}
