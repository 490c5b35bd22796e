/*
 * Reassembles one length-prefixed frame from chunks that may split it at any point. The buffer
 * starts at 6 bytes to catch the header. Once it is full, the big-endian length in header bytes 4
 * and 5 fixes the final size: header plus payload plus one checksum byte. The buffer is then
 * regrown to that size. Callers append until isComplete, then call build, which subclasses
 * implement over getBuffer.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public abstract class FrameAssembler<T> {
    private int position;

    private int expectedSize;

    @NotNull
    private byte[] buffer;

    /**
     * Fills in skipped arguments: bit 2 resets offset to 0, and bit 4 takes the rest of the array
     * from offset.
     */
    public static int appendWithDefaults(FrameAssembler instance, byte[] bytes, int offset, int length, int flags, Object invokeTarget) {
        if (invokeTarget != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: append");
        } else {
            if ((flags & 2) != 0) {
                offset = 0;
            }

            if ((flags & 4) != 0) {
                length = bytes.length - offset;
            }

            return instance.append(bytes, offset, length);
        }
    }

    public final int append(byte[] bytes, int offset, int length) {
        // Copies no more than is still missing, so the bytes of a following frame stay unread in
        // the caller's array.
        int copy = Math.min(this.expectedSize - this.position, length);
        System.arraycopy(bytes, offset, this.buffer, this.position, copy);

        this.position += copy;
        int bytesRead = copy;
        // once the 6-byte header is in, grow the buffer to header + payload + checksum
        if (this.position == this.expectedSize && this.position == 6) {

            // For example, header bytes 0x01 and 0x02 give a 258-byte payload and a 265-byte
            // frame; a zero length gives 7.
            this.expectedSize = ((this.buffer[4] & 255) << 8 | this.buffer[5] & 255) + 6 + 1;
            byte[] newBuf = new byte[this.expectedSize];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);

            // Takes as much of the new size as this call still has, so a header and payload
            // arriving in one chunk need only one append.
            int remaining = Math.min(this.expectedSize - 6, length - bytesRead);
            System.arraycopy(bytes, offset + bytesRead, newBuf, this.buffer.length, remaining);

            this.position = this.buffer.length + remaining;
            this.buffer = newBuf;
            bytesRead += remaining;
        }

        // Returns the caller's next unread index, not a count, so it can be fed straight back in
        // as the next offset.
        return offset + bytesRead;
    }

    @NotNull
    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final boolean isComplete() {
        return this.expectedSize == this.position;
    }

    public abstract T build();

    public FrameAssembler() {
        this.expectedSize = 6;
        this.buffer = new byte[this.expectedSize];
    }
}
