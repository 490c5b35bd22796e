package codec;

/**
 * A finished report packet, ready to send.
 */
public class EncodedPacket {
    private final byte[] data;

    public EncodedPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
