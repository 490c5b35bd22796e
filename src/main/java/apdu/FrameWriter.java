/*
 * Builds an outgoing plain frame. Byte 0 holds the type, bytes 1 and 2 the request id big-endian,
 * byte 3 stays zero, and bytes 4 and 5 hold the payload length big-endian. The payload and a final
 * Lrc checksum byte follow. The withPayload overloads only record a slice of the caller's array,
 * and build copies it.
 */
package apdu;

import app.connection.Lrc;
import kotlin.collections.ArraysKt;

/**
 * Writes data to packets
 */

public final class FrameWriter {

    private byte[] payload;

    private int offset;

    private int length;

    private final short type;

    private final int requestId;

    public FrameWriter(short type, int requestId) {
        this.type = type;
        this.requestId = requestId;
        // With the default empty payload, build without withPayload yields a bare 7-byte frame.
        payload = new byte[0];
        length = 0;
    }

    /**
     * Bit 2 of mask resets offset to 0 and bit 4 takes the rest of the array; marker is ignored.
     */
    public static FrameWriter withPayloadWithDefaults(FrameWriter writer, byte[] payload, int offset, int length, int mask, Object marker) {
        if ((mask & 2) != 0) offset = 0;
        if ((mask & 4) != 0) length = payload.length - offset;
        return writer.withPayload(payload, offset, length);
    }

    public final FrameWriter withPayload(byte[] payload) {
        return withPayload(payload, 0, payload.length);
    }

    public final FrameWriter withPayload(byte[] payload, int offset) {
        return withPayload(payload, offset, payload.length - offset);
    }

    public final FrameWriter withPayload(byte[] payload, int offset, int length) {
        // The array is kept by reference, so changes to it before build show up in the frame.
        this.payload = payload;
        this.offset = offset;
        this.length = length;
        return this;
    }

    public final Packet build() {
        // Seven extra bytes, six of header and one of checksum: a 10-byte payload gives a 17-byte
        // frame.
        var data = new byte[this.length + 7];
        data[0] = (byte) this.type;
        data[1] = (byte) ((this.requestId >> 8) & 0xff);
        data[2] = (byte) (this.requestId & 0xff);
        data[4] = (byte) ((this.length >> 8) & 0xff);
        data[5] = (byte) (this.length & 0xff);
        System.arraycopy(this.payload, this.offset, data, 6, this.length);
        // the last byte holds the checksum of everything before it
        data[ArraysKt.getLastIndex(data)] = Lrc.checksumWithDefaults(data, 0, ArraysKt.getLastIndex(data), 1, null);
        return new PlainContainer(data, 0, data.length);
    }
}
