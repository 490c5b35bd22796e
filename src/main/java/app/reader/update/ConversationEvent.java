/*
 * Reader states that carry a ConfigEntry: a reset event with commands, payloads and context, and a
 * software update event with no extra data.
 */
package app.reader.update;

import app.device.status.ConfigEntry;
import card.reader.ReaderState;
import card.reader.TlvMessage;

import java.util.List;

public interface ConversationEvent extends ReaderState.CardRequested {

    public interface ResetEvent extends ConversationEvent {
        List<TlvMessage> getCommands();

        String getContext();

        List<byte[]> getPayloads();
    }

    public interface SoftwareUpdateEvent extends ConversationEvent {
    }

    ConfigEntry getState();
}
