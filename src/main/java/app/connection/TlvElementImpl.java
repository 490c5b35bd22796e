/*
 * One decoded TLV element that views its value in place inside a shared byte array, from offset
 * for length bytes, with no copy. Callers read the value by index, as a string in a given charset,
 * byte by byte through the iterator, or as nested elements through read(), which parses the same
 * slice.
 */
package app.connection;

import java.nio.charset.Charset;
import java.util.Iterator;

public final class TlvElementImpl implements TlvElement {
    public final long tag;

    public final int tagClass;

    public final long tagNumber;

    public final byte[] buffer;

    public final int offset;

    public final int length;

    @Override public String asString(Charset charset) {return new String(this.buffer, this.offset, this.length, charset);}

    @Override public Iterator<Byte> iterator() {return new ValueIterator();}

    /**
     * The index is relative to the value start, so index 0 reads buffer[offset].
     */
    @Override public byte get(int index) {return buffer[offset + index];}

    @Override public int getSize() {return length;}

    @Override public long getTag() {return tag;}

    /**
     * Returns the tagNumber field, which the constructor receives in the primitive tag position.
     */
    @Override public long getPrimitiveTag() {return tagNumber;}

    /**
     * Nested elements are parsed from this value's slice only, so the reader never runs past
     * length.
     */
    @Override public TlvReader read() {return TlvReader.Default.createStream(buffer, offset, length);}

    public TlvElementImpl(long tag, int tagClass, long tagNumber, byte[] buffer, int offset, int length) {
        super();
        this.tag = tag;
        this.tagClass = tagClass;
        this.tagNumber = tagNumber;
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public final class ValueIterator implements Iterator<Byte> {
        /**
         * Counts the bytes already returned; hasNext stops once it reaches length.
         */
        public int index;

        @Override public Byte next() {
            byte val = TlvElementImpl.this.buffer[TlvElementImpl.this.offset + this.index];
            this.index += 1;
            return val;
        }

        @Override public void remove() {throw new UnsupportedOperationException("Operation is not supported for read-only collection");}

        public ValueIterator() {}

        @Override public boolean hasNext() {return this.index < TlvElementImpl.this.length;}
    }
}
