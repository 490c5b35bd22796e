package util;

/** Time values as the meter's TIME command writes them: milliseconds since the epoch. */
public final class TimeUtil {
    private TimeUtil() {
    }

    public static String format(long time) {
        return Long.toString(time);
    }
}
