/*
 * Reader event pairing an int status with a payload array; the fields have no setters, so they
 * stay as constructed.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class Response implements ReaderEvent {
    private int status;
    private byte[] payload;

    public Response(int status, byte[] payload) {
        this.status = status;
        this.payload = payload;
    }

    public final int getStatus() {
        return status;
    }

    public final byte[] getPayload() {
        return payload;
    }
}
