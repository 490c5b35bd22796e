package app.connection;

import java.nio.charset.Charset;

import kotlin.sequences.Sequence;

public interface TlvElement extends Sequence<Byte> {
    /**
     * Tag number, without the class and constructed bits of the first tag byte.
     */
    long getTag();

    /**
     * Tag bytes as a single long: the 2 bytes tag 0x9F23 is encoded as 0x00009F23.
     */
    long getPrimitiveTag();

    /**
     * Index 0 is the first value byte; tag and length bytes are excluded.
     */
    byte get(int index);

    int getSize();

    String asString(Charset charset);

    /**
     * Parses this element's value as a nested TLV stream, for constructed tags.
     */
    TlvReader read();

    final class Companion {
        static final Companion Instance = new Companion();

        private Companion() {}

        public TlvElement create(long tag, int tagClass, long primitiveTag, byte[] buffer, int start, int size) {
            return new TlvElementImpl(tag, tagClass, primitiveTag, buffer, start, size);
        }
    }

    Companion Default = Companion.Instance;
}
