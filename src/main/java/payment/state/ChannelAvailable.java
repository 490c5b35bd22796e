/*
 * Reader event carrying the Cipher2 stored for a reader's tag, sent by DatecsV2ChannelReader when
 * that lookup succeeds.
 */
package payment.state;

import app.update.storage.Cipher2;
import card.reader.ReaderEvent;

public final class ChannelAvailable implements ReaderEvent {
    private final Cipher2 channel;

    public ChannelAvailable(Cipher2 channel) {
        this.channel = channel;
    }

    public final Cipher2 getChannel() {
        return channel;
    }
}
