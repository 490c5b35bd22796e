/*
 * Provides a shared 16-byte all-zero array and an IvParameterSpec built from it.
 */
package app.update.storage;

import javax.crypto.spec.IvParameterSpec;

public final class CryptoConstants {
    private static final byte[] ZERO_BYTES;
    private static final IvParameterSpec ZERO_IV_SPEC;

    static {
        // getZeroBytes returns this array itself, so a caller that writes into it changes it for
        // every later caller.
        final byte[] array = new byte[16];
        ZERO_BYTES = array;
        ZERO_IV_SPEC = new IvParameterSpec(array);
    }

    public static final IvParameterSpec getZeroIvSpec() {
        return CryptoConstants.ZERO_IV_SPEC;
    }

    public static final byte[] getZeroBytes() {
        return CryptoConstants.ZERO_BYTES;
    }
}
