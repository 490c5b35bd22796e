/*
 * Message of type METER_INFO carrying one MeterInfo.
 */
package app.meter;

public class MeterInfoMessage extends MeterMessage {
    private MeterInfo info;

    public MeterInfoMessage(MeterInfo info) {
        super(MessageType.METER_INFO);
        this.info = info;
    }
}
