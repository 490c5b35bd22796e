/*
 * Wraps an unencrypted response container and exposes its data as a Packet.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public final class PlainResponse extends ResponseApdu implements PacketResponse {
    @NotNull
    public Packet getPacket() {
        // Skips the 6-byte header and passes the data slice to stripPadding.
        return ApduCommandsKt.stripPadding(Packet.factory.create(this.getBytes(), this.getOffset() + 6, this.getDataLength()));
    }

    public PlainResponse(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }
}
