package geo;

import java.util.Locale;

import units.DistanceUnit;
import units.UnitSystem;

/**
 * Formats distances in the session's unit system (metric: km, imperial: miles). The unit system is
 * set from the server's session info or restored from the preferences.
 */
public class DistanceFormat {
    public enum Style {
        SHORT,
        LONGEST
    }

    /** Turns a distance in kilometres into text in the given unit. */
    public interface ValueFormatter {
        String format(double kilometers, DistanceUnit unit);
    }

    public interface DistanceFormatter extends ValueFormatter {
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
            setUnitSystem(UnitSystem.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (RuntimeException e) {
            setUnitSystem(UnitSystem.METRIC);
        }
    }

    public static UnitSystem getUnitSystem() {
        return unitSystem;
    }

    public static DistanceUnit getUnits() {
        return unitSystem == UnitSystem.IMPERIAL ? DistanceUnit.MILE : DistanceUnit.KILOMETER;
    }

    /** meters as "12.3 km" (or miles), one decimal. */
    public static String format(double meters) {
        DistanceUnit unit = getUnits();
        return String.format(Locale.getDefault(), "%.1f %s", unit.convert(meters / 1000.0), unit.getSymbol());
    }

    public static String formatDistance(double meters) {
        return format(meters);
    }

    /** kilometers through the caller's formatter, in the session's unit. */
    public static String format(double kilometers, Style style, ValueFormatter formatter) {
        return formatter.format(kilometers, getUnits());
    }
}
