/*
 * Formats a counter's distance, time and fare as one fixed-width text line. Each value is divided
 * by 1000 and shown with two decimals, so 1500 prints as "1.50".
 */
package quanetro.format;

import com.cyridor.common.quanetro.core.CoreMeterState;

import java.text.DecimalFormat;

public class MeterFormatter {
    static DecimalFormat kilometerFormat = new DecimalFormat("0.00");

    public static String formatLine(String title, CoreMeterState.Counter counter) {
        return String.format("%-10s: %10s km, %10s s, fare: %10s", title, formatKilometers(counter.distance),
                formatKilometers(counter.time), formatKilometers(counter.fare));
    }

    public static String formatKilometers(long meters) {

        return kilometerFormat.format((double) meters / (double) 1000);
    }

}
