/*
 * Reader event wrapping a byte array, kept as passed without copying.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class CipherData implements ReaderEvent {
    private final byte[] data;

    public CipherData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
