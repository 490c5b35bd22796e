/*
 * Encodes a non-negative amount as packed BCD into a fixed-width field of a caller's byte array.
 */
package card.reader;

public final class AmountBcdWriter implements AmountWriter {
    public final long amount;

    public AmountBcdWriter(long amount) {
        this.amount = amount;
        // Zero passes this check and encodes as all zero bytes; only negative amounts throw.
        if (amount < 0) {
            throw new IllegalArgumentException("Only positive values are allowed");
        }
    }

    // Writes the amount as right-aligned packed BCD, two digits per byte
    @Override
    public void writeTo(byte[] dst, int dstOffset, int len) {
        long amount = this.amount;
        // The new array starts zero-filled, so unused leading bytes stay 0x00. Digits beyond 2*len
        // are dropped once idx goes below 0.
        byte[] buffer = new byte[len];

        int idx = kotlin.collections.ArraysKt.getLastIndex(buffer);
        while ((amount > 0) && idx >= 0) {
            long d = amount % 100L;
            int pos = idx--;
            // Example: 12345 with len 3 gives 0x01 0x23 0x45.
            buffer[pos] = (byte) ((d / 10L) * 16L + d % 10L);
            amount /= 100L;
        }
        // dst needs len bytes from dstOffset, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(buffer, 0, dst, dstOffset, len);
    }
}
