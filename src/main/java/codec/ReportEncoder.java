package codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import payload.ReportPayload;

/**
 * Builds the session's report packets: the session id (4 bytes), a sequence number (4 bytes), the
 * payloads appended since the last packet, and an HMAC-SHA256 of all that with the session's key,
 * cut to 16 bytes, so the server can tell the packet is the session's.
 */
public class ReportEncoder {
    private final int id;
    private final byte[] key;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private int sequence = 0;

    public ReportEncoder(int id, byte[] key) {
        this.id = id;
        this.key = key;
    }

    public void append(ReportPayload payload) throws IOException {
        content.write(payload.getBytes());
    }

    public EncodedPacket finish() throws IOException {
        byte[] body = content.toByteArray();
        content.reset();
        ByteBuffer packet = ByteBuffer.allocate(8 + body.length + 16);
        packet.putInt(id).putInt(++sequence).put(body);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.length > 0 ? key : new byte[1], "HmacSHA256"));
            mac.update(packet.array(), 0, 8 + body.length);
            packet.put(mac.doFinal(), 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return new EncodedPacket(packet.array());
    }
}
