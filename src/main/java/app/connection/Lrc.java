/*
 * Computes a one-byte XOR checksum over a slice of a byte array. checksumWithDefaults first fills
 * in omitted arguments from a bit mask, then delegates to checksum.
 */
package app.connection;

import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.sequences.SequencesKt;

public final class Lrc {


    public static byte checksumWithDefaults(byte[] buffer, int start, int size, int mask, Object marker) {
        // Bit 0 resets start to 0 and bit 1 makes the slice run to the buffer end. Start is
        // settled first, so the size default uses the final start: with a 10-byte buffer and mask
        // 3, start is 0 and size is 10.
        if ((mask & 0x1) != 0) start = 0;
        if ((mask & 0x2) != 0) size = buffer.length - start;
        return checksum(buffer, start, size);
    }

    // Longitudinal redundancy check: XOR of the bytes in [start, start + size)
    public static byte checksum(byte[] buffer, int start, int size) {
        int result = 0;
        // Kotlin drop and take stop at the sequence end, so a range past the buffer covers fewer
        // bytes, and an empty range gives 0.
        for (Iterator iterator = SequencesKt.take(SequencesKt.drop(ArraysKt.asSequence(buffer), start), size).iterator(); iterator.hasNext();) {
            Number value = (Number) iterator.next();
            result ^= value.byteValue() & 0xff;
        }
        return (byte) result;
    }
}
