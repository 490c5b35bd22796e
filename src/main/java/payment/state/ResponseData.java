/*
 * Reader event carrying the bytes that DatecsV2Reader decrypted from a WakingUp state's data.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class ResponseData implements ReaderEvent {
    private final byte[] data;

    public ResponseData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
