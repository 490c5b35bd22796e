package positioning;

import android.content.Context;

/**
 * Holds the application context for the positioning hardware; DriverApp creates it at start.
 */
public class GpsManager {
    private final Context context;

    public GpsManager(Context context) {
        this.context = context;
    }
}
