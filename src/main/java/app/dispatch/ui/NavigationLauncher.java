package app.dispatch.ui;

import android.app.Activity;
import android.app.Dialog;

import com.cyridor.driver.app.DriverApp;

import geo.GeoPoint;

/**
 * A screen from which the driver starts navigation to a job's leg (pickup, stop, destination).
 */
public interface NavigationLauncher {
    Activity getActivity();

    DriverApp getDriverApp();

    /**
     * A navigation app: starts navigating to a leg (type 3 pickup, 4 destination, 5 stop).
     */
    interface Navigator {
        void onLegAction(Activity activity, GeoPoint location, String text, int type);

        /** A dialog the navigator needs for a leg type, or null. */
        Dialog createDialog(Activity activity, int id);
    }
}
