/*
 * Reader event wrapping a byte array; the array is stored as passed, without copying.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class PlainData implements ReaderEvent {
    private final byte[] data;

    public PlainData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
