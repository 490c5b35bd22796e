/*
 * Block cipher abstraction that encrypts or decrypts a slice of one array into another at a given
 * offset, and reports its block size and IV.
 */
package app.update.storage;

import java.io.IOException;

public interface Cipher2 {
    void encrypt(final byte[] input, final int offset, final int length, final byte[] output, final int outputOffset);

    int getBlockSize();

    byte[] getIv();

    void decrypt(
            final byte[] input, final int offset, final int length, final byte[] output, final int outputOffset)
            throws IOException, InterruptedException;

    public final class CipherDefaults {
        // Applies the default arguments selected by the mask bits.
        public static void encrypt(final Cipher2 cipher, final byte[] input, int offset, int length, final byte[] output, int outputOffset, final int mask, final Object marker) {
            // A non-null marker signals a super call with default arguments, which is rejected.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: encrypt");
            } else {
                // Bit 0x2 resets offset to 0, 0x4 makes length cover the rest of input, 0x10
                // resets outputOffset to 0; mask 0x16 encrypts all of input into output from index
                // 0.
                if ((mask & 0x2) != 0x0) {
                    offset = 0;
                }
                // Runs after the offset default, so with mask 0x4 alone, offset 3 and a 10-byte
                // input, length becomes 7.
                if ((mask & 0x4) != 0x0) {
                    length = input.length - offset;
                }
                if ((mask & 0x10) != 0x0) {
                    outputOffset = 0;
                }
                cipher.encrypt(input, offset, length, output, outputOffset);
            }
        }
    }
}
