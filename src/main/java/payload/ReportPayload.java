package payload;

import java.nio.ByteBuffer;

import model.Job2;

/**
 * A location report as bytes: latitude and longitude (doubles), fix time (long), flags (byte),
 * speed and bearing (floats), the device state's length (short) and bytes; big-endian.
 */
public class ReportPayload {
    private final byte[] bytes;

    public ReportPayload(Job2 job) {
        byte[] state = job.getDeviceState();
        ByteBuffer out = ByteBuffer.allocate(8 + 8 + 8 + 1 + 4 + 4 + 2 + state.length);
        out.putDouble(job.position.latitude).putDouble(job.position.longitude).putLong(job.time)
                .put((byte) job.flags).putFloat(job.getSpeed()).putFloat(job.getBearing())
                .putShort((short) state.length).put(state);
        bytes = out.array();
    }

    public byte[] getBytes() {
        return bytes;
    }
}
