package quanetro.location;

/**
 * One position sample with its accuracy, source and validity flags.
 */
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

    public static enum Source {
        GPS,
        NET,
        UNKNOWN
    };
}
