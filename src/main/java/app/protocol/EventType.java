package app.protocol;

/**
 * The meter's running totals that head each event: the distance counter, in the meter's units.
 */
public final class EventType implements Keyed {
    private final int distance;

    private EventType(int distance) {
        this.distance = distance;
    }

    /** Throws NumberFormatException when the token is not a decimal number. */
    public static EventType fromWire(String token) {
        return new EventType(Integer.parseInt(token));
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public String wireName() {
        return Integer.toString(distance);
    }
}
