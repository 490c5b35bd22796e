package payment.state;

import card.reader.ReaderEvent;

/**
 * Reader event carrying reply bytes; DatecsV2ChannelReader fills it with the VerifyKey challenge's
 * IV.
 */
public final class ReplyPayload implements ReaderEvent {
    private final byte[] data;

    public ReplyPayload(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
