package codec;

import java.util.Base64;

/**
 * Base64 text of binary data (digests, compressed message keys).
 */
public class Base64Codec {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
