/*
 * Reader event pairing a byte payload with a flag telling whether it is encrypted; both are fixed
 * at construction and the array is not copied.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class DataFrame implements ReaderEvent {
    private final boolean encrypted;
    private final byte[] data;

    public DataFrame(boolean encrypted, byte[] data) {
        this.encrypted = encrypted;
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }

    public final boolean isEncrypted() {
        return encrypted;
    }
}
