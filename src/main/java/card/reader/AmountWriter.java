/*
 * Abstracts writing an amount into a byte field. FACTORY.create always returns an AmountBcdWriter,
 * so a negative amount throws IllegalArgumentException when the writer is created.
 */
package card.reader;

public interface AmountWriter {
    AmountWriterFactory FACTORY = AmountWriterFactory.INSTANCE;

    void writeTo(byte[] dst, int dstOffset, int len);

    public final class AmountWriterFactory {
        public final AmountWriter create(long amount) {
            return new AmountBcdWriter(amount);
        }

        static final AmountWriterFactory INSTANCE = new AmountWriterFactory();
        private AmountWriterFactory() {}
    }
}
