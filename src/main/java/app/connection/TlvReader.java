/*
 * Reads TLV elements one at a time from a byte slice through repeated next() calls. The companion
 * creates a TlvStreamReader over buffer[start, start + size).
 */
package app.connection;

public interface TlvReader {
    /**
     * Returns null once the slice is used up.
     */
    TlvElement next();

    final class Companion {
        static final Companion Instance = new Companion();

        private Companion() {}

        /**
         * @return Empty TLV stream if size is 0
         */
        public TlvReader createStream(byte[] buffer, int start, int size) {return new TlvStreamReader(buffer, start, size);}
    }

    TlvReader.Companion Default = Companion.Instance;
}
