/*
 * Base of every meter message, pairing a type fixed by the subclass constructor with an id.
 */
package app.meter;

public class MeterMessage {
    public enum MessageType { TRIP_INFO, METER_INFO, METER_STATUS, COMMAND_SUCCESS, ERROR }
    /**
     * Shared across all subclasses, so ids are unique among all messages rather than per type;
     * nextId is synchronized for concurrent constructors.
     */
    private static long counter = 1;
    private MessageType type;
    private final long id;

    protected MeterMessage(MessageType type) {
        this.type = type;
        this.id = nextId();
    }

    private static synchronized long nextId() {
        return counter++;
    }

    public MessageType getType() {
        return type;
    }
}
