/*
 * Holds shared crypto helpers: one SecureRandom for the whole process and a per-thread slot for a
 * MessageDigest that callers fill on first use.
 */
package apdu;

import java.security.MessageDigest;
import java.security.SecureRandom;

public final class CryptoContext {
    private static final SecureRandom random = new SecureRandom();
    /**
     * Starts empty on every thread; RequestFactory.getDigest stores a SHA-256 instance here the
     * first time a thread needs one.
     */
    private static final ThreadLocal<MessageDigest> digests = new ThreadLocal<>();

    public static final SecureRandom getRandom() {
        return random;
    }

    public static final ThreadLocal<MessageDigest> getDigests() {
        return digests;
    }
}
