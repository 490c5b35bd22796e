package geo;

import java.util.Locale;

import units.DistanceUnit;
import units.UnitSystem;

/**
 * Writes distances in the session's unit system (the company's, or the driver's setting).
 */
public class DistanceFormat {
    public enum Style { SHORT, LONGEST }

    public interface DistanceFormatter {
        String format(double kilometers, DistanceUnit units);
    }

    private static final DistanceFormat instance = new DistanceFormat();
    private static UnitSystem unitSystem = UnitSystem.METRIC;

    public static DistanceFormat getInstance() {
        return instance;
    }

    public static void setUnitSystem(UnitSystem system) {
        unitSystem = system != null ? system : UnitSystem.METRIC;
    }

    /** An unknown name keeps metric. */
    public static void setUnitSystemByName(String name) {
        try {
            setUnitSystem(UnitSystem.valueOf(name));
        } catch (RuntimeException e) {
            setUnitSystem(UnitSystem.METRIC);
        }
    }

    public static UnitSystem getUnitSystem() {
        return unitSystem;
    }

    public static DistanceUnit getUnits() {
        return unitSystem == UnitSystem.IMPERIAL ? DistanceUnit.MILES : DistanceUnit.KILOMETERS;
    }

    /** A distance in metres, e.g. 1234 gives "1.2 km" (or "0.8 mi"). */
    public static String format(double meters) {
        DistanceUnit units = getUnits();
        return String.format(Locale.getDefault(), "%.1f %s", units.convert(meters / 1000.0), units.getLabel());
    }

    /** A distance in kilometres; LONGEST adds the unit's label to what the formatter writes. */
    public static String format(double kilometers, Style style, DistanceFormatter formatter) {
        DistanceUnit units = getUnits();
        String text = formatter.format(kilometers, units);
        return style == Style.LONGEST ? text + " " + units.getLabel() : text;
    }
}
