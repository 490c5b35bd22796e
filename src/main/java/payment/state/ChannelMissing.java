/*
 * Stateless singleton event sent when no cipher is stored for a reader.
 */
package payment.state;

import card.reader.ReaderEvent;

public final class ChannelMissing implements ReaderEvent {
    public static final ChannelMissing INSTANCE = new ChannelMissing();

    private ChannelMissing() {
    }
}
