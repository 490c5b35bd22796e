package app.connection;

import java.io.IOException;

import kotlin.Triple;

/**
 * Reads consecutive BER-TLV elements from data[offset, offset + length) without descending into
 * constructed values; elements share data rather than copy it.
 */
public final class TlvStreamReader implements TlvReader {
    public final byte[] data;
    public final int offset;
    public final int length;

    /**
     * Position of the buffer to start reading next tag
     */
    public int position;

    public TlvStreamReader(byte[] data, int start, int size) {
        this.data = data;
        this.offset = start;
        this.length = size;
        this.position = offset;
    }

    /**
     * Returns (tag number, top 3 bits of the first byte, raw tag bytes). Example: 0x9F 0x23 gives
     * 0x23, 4 and 0x9F23.
     */
    public Triple<Long, Integer, Long> readTag() throws IOException {
        int tagClass;
        long tagValue;
        long tagClassAndValue;

        if (position >= offset + length) throw new IOException("Unexpected end of data in tag");
        byte byte_ = data[position];
        tagClassAndValue = byte_ & 0xFF;
        int classField = (byte_ & 0xE0) >> 5;

        position += 1;

        long tagSingleByteValue = tagClassAndValue & 0x1F;

        //If all bits in tagnumber are set, then it is multi-byte tag
        if (tagSingleByteValue != 0x1F) {
            tagClass = classField;
            tagValue = tagSingleByteValue & 0x1F;
        } else {
            long tagNumber = 0;
            long byteValueLong;
            do {
                if (position >= offset + length) throw new IOException("Unexpected end of data in tag");
                byte byteValue = data[position];
                byteValueLong = byteValue & 0xFF;

                position += 1;
                tagClassAndValue = (tagClassAndValue << 8) | byteValueLong;
                tagNumber = (tagNumber << 7) | (byteValueLong & 0x7F);
                //Tag number should fit at most 4 bytes
                if (tagNumber > 0xFFFFFFFFL) throw new IOException("Tag value is bigger than 4 bytes");
            } while ((byteValueLong & 0x80) == 0x80);

            tagClass = classField;
            tagValue = tagNumber;
        }

        return new Triple<>(tagValue, tagClass, tagClassAndValue);
    }

    public int readLength() throws IOException {
        // Example: 0x81 0xC8 gives 200, 0x82 0x01 0x00 gives 256, and 0x80 gives 0.
        if (position >= offset + length) throw new IOException("Unexpected end of data in length");
        int lengthValue = data[position++] & 0xFF;
        if ((lengthValue & 0x80) != 0x80) return lengthValue & 0x7F;

        // Long form: the low 7 bits give the number of length bytes that follow
        int byteCount = lengthValue & 0x7F;
        lengthValue = 0;
        for (int i = byteCount; i > 0; i -= 1) {
            if (position >= offset + length) throw new IOException("Unexpected end of data in length");
            lengthValue = (lengthValue << 8) | (data[position++] & 0xFF);
            if (lengthValue > 0xFFFF) throw new IOException("Length is too big");
        }
        return lengthValue;
    }

    @Override public TlvElement next() {
        try {
            if (position >= offset + length) return null;

            Triple<Long, Integer, Long> tag = readTag();
            int valueLength = readLength();
            //If the value size is bigger than the rest of the buffer, TLV object is probably corrupted
            if (valueLength > offset + length - position) throw new IOException("Tag [" + tag + "] value size is bigger than buffer");

            TlvElement element =
                TlvElement.Default.create(tag.getFirst(), tag.getSecond(), tag.getThird(), data, position, valueLength);
            // Skipping the value leaves position on the next tag.
            position += valueLength;
            return element;
        } catch (IOException e) {
            // Rethrown unwrapped: callers that handle it must catch Exception, since javac rejects
            // catching IOException around next().
            throw sneakyThrow(e);
        }
    }

    // Lets the IOException pass through next(), which declares no checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
