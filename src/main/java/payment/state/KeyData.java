/*
 * Reader event wrapping a byte array, stored as passed without copying.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class KeyData implements ReaderEvent {
    private final byte[] data;

    public KeyData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
