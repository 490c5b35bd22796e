package payload;

import java.nio.ByteBuffer;

import model.LocationReport;

/**
 * A location report as bytes: latitude and longitude (doubles), fix time (long), flags (byte),
 * speed and bearing (floats), the device state's length (short) and bytes; big-endian.
 */
public class ReportPayload {
    private final byte[] bytes;

    public ReportPayload(LocationReport report) {
        byte[] state = report.getDeviceState();
        ByteBuffer out = ByteBuffer.allocate(8 + 8 + 8 + 1 + 4 + 4 + 2 + state.length);
        out.putDouble(report.position.latitude).putDouble(report.position.longitude).putLong(report.time)
                .put((byte) report.flags).putFloat(report.getSpeed()).putFloat(report.getBearing())
                .putShort((short) state.length).put(state);
        bytes = out.array();
    }

    public byte[] getBytes() {
        return bytes;
    }
}
