/*
 * Splits a byte stream into three length-prefixed records of types 1, 2 and 1, keeping their
 * payloads back to back in one array and returning copies of the first two. The constructor reads
 * the whole input, then parseRecords checks each header and fills data and recordSizes.
 */
package firmware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RecordReader {

    private static final int[] RECORD_TYPES = new int[] { 1, 2, 1 };

    private byte[] data;

    private int[] recordSizes;

    public RecordReader(InputStream input) throws IOException {
        final byte[] dataFull = readAll(input);
        parseRecords(dataFull);
    }

    // Each record: 0x80 marker, type byte, 4-byte little-endian size, then the payload.
    private void parseRecords(byte[] dataFull) throws IOException {
        final InputStream is = new ByteArrayInputStream(dataFull);
        // The three headers take 3 × 6 = 18 bytes, so data holds only the payload bytes.
        if (dataFull.length < 18) throw new EOFException();
        data = new byte[dataFull.length - 18];
        recordSizes = new int[RECORD_TYPES.length];
        int bytesCopied = 0;
        int sizesTotal = 0;
        for (int i = 0; i < RECORD_TYPES.length; i++) {
            if (is.read() != 0x80) throw new IOException("Start marker missing");
            if (is.read() != RECORD_TYPES[i]) throw new IOException("Incorrect record type");
            // Sizes are little-endian: bytes 0x10, 0, 0, 0 give 16. A top byte of 0x80 or more
            // makes the sum negative, which the check below rejects.
            int recordSize = is.read() + (is.read() << 8) + (is.read() << 16) + (is.read() << 24);
            // Bounding the running total by data.length also guarantees that the remaining headers
            // are still in the stream.
            if (recordSize < 0 || recordSize > data.length - sizesTotal)
                throw new IOException("Incorrect record size");
            sizesTotal += recordSize;
            recordSizes[i] = recordSize;
            int copied = is.read(data, bytesCopied, recordSize);
            if (copied < 0)
                throw new EOFException();
            bytesCopied += copied;
        }
    }

    private byte[] readAll(InputStream input) throws IOException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final byte[] buffer = new byte[65535];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
            result.write(buffer, 0, bytesRead);
        return result.toByteArray();
    }

    public byte[] getFirstRecord() {
        return Arrays.copyOfRange(data, 0, recordSizes[0]);
    }

    public byte[] getSecondRecord() {
        return Arrays.copyOfRange(data, recordSizes[0], recordSizes[0] + recordSizes[1]);
    }

}
