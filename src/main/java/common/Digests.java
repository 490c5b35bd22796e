package common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests the app uses for cache keys (SHA-256).
 */
public class Digests {
    public static final Digests DEFAULT = new Digests("SHA-256");

    private final String algorithm;

    Digests(String algorithm) {
        this.algorithm = algorithm;
    }

    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
