/*
 * Provides one shared 16-byte array of zeros; every caller receives the same instance.
 */
package payment.state;

public final class ZeroBlocks {
    private static final byte[] ZERO_BLOCK;

    static {
        ZERO_BLOCK = new byte[16];
    }

    public static final byte[] getZeroBlock() {
        return ZERO_BLOCK;
    }
}
