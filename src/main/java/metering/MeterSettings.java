package metering;

/**
 * The in-app meter options the session's meter configuration gives ("options.in_app"), or null
 * when the in-app meter is not configured.
 */
public class MeterSettings {
    private static Object inAppMeter;

    public static synchronized void setInAppMeter(Object options) {
        inAppMeter = options;
    }

    public static synchronized Object getInAppMeter() {
        return inAppMeter;
    }
}
