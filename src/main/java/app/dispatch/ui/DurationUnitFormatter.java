package app.dispatch.ui;

import java.util.Locale;


/**
 * Set up at start: durations are written with the device's locale.
 */
public class DurationUnitFormatter {
    private static Locale locale = Locale.getDefault();

    public static void init() {
        locale = Locale.getDefault();
    }
}
