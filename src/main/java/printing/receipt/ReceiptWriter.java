/*
 * Contract for building receipt content line by line and exporting it as bytes.
 */
package printing.receipt;

import java.io.IOException;

public interface ReceiptWriter {
    ReceiptWriter addLine(String text);

    byte[] getData() throws IOException;

    enum Alignment {
        LEFT,
        RIGHT,
        CENTER
    }
}
