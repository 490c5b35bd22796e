/*
 * Describes a message made of TLV parts plus a context string, written to and read from data
 * streams. FACTORY builds instances. create wraps the parts and context in a PayloadMessage, and
 * read hands parsing to PayloadMessage.READER.
 */
package card.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public interface Message2 {

    MessageFactory FACTORY = MessageFactory.INSTANCE;

    void writeTo(DataOutputStream stream) throws IOException;

    String getContext();

    List<TlvMessage> getParts();

    public final class MessageFactory {

        public final Message2 create(List<? extends TlvMessage> parts, String context) {
            return new PayloadMessage(parts, context);
        }

        public final Message2 read(DataInputStream stream) throws IOException {
            return PayloadMessage.READER.readFrom(stream);
        }

        static final MessageFactory INSTANCE = new MessageFactory();

        private MessageFactory() {}
    }
}
