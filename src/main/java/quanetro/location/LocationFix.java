/*
 * Describes one location reading: position, accuracy, bearing, speed, time, source, and valid and
 * mock flags.
 */
package quanetro.location;

public interface LocationFix {
    double getLatitude();
    double getLongitude();
    float getAccuracy();
    float getBearing();
    float getSpeed();
    long getTime();
    Source getSource();
    boolean hasAltitude();
    boolean isValid();
    boolean isMock();

    default boolean hasAccuracy() { return getAccuracy() > 0; }

    default boolean hasSpeed() { return getSpeed() > 0; }

    /**
     * A bearing of exactly 0 counts as absent, as do zero or negative accuracy and speed.
     */
    default boolean hasBearing() { return getBearing() != 0; }

    public static enum Source {
        GPS,
        NET,
        UNKNOWN
    };
}
