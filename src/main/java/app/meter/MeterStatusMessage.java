/*
 * Message of type METER_STATUS carrying a MeterStatus, which getStatus returns as the same object.
 */
package app.meter;

public class MeterStatusMessage extends MeterMessage {
    private MeterStatus status;

    public MeterStatusMessage(MeterStatus status) {
        super(MessageType.METER_STATUS);
        this.status = status;
    }

    public MeterStatus getStatus() {
        return status;
    }
}
