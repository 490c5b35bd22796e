/*
 * Message of type TRIP_INFO carrying a TripInfo, which getInfo returns as the same object.
 */
package app.meter;

public class TripInfoMessage extends MeterMessage {
    private TripInfo info;

    public TripInfoMessage(TripInfo info) {
        super(MessageType.TRIP_INFO);
        this.info = info;
    }

    public TripInfo getInfo() {
        return info;
    }
}
