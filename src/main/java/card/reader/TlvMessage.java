/*
 * Describes a TLV message that writes itself to a data stream and hands out a TlvBuilder for
 * tagged values. TlvFactory, reached through FACTORY, creates messages from a stream, a JSON
 * template or a hex tag. Each path calls CommandSequence.Parser.
 */
package card.reader;

import json.JsonObject2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface TlvMessage {

    TlvFactory FACTORY = TlvFactory.INSTANCE;

    void writeTo(DataOutputStream stream) throws IOException;

    TlvBuilder builder();

    public static interface TlvBuilder {

        /**
         * add and addInt each return a TlvBuilder, so calls can be chained before build.
         */
        TlvBuilder add(String tag, AmountWriter value);

        TlvBuilder addInt(String tag, int value);

        boolean isEmpty();

        boolean getChecksum();

        byte[] build();
    }

    public final class TlvFactory {

        // Default-argument bridge: bit 2 defaults secure to true
        public static TlvMessage createFromWithDefaults(TlvFactory factory, String tag, boolean secure, int mask, Object marker) throws IOException {
            // Only bit 2 of mask is read; when it is clear, the caller's secure value is passed
            // through unchanged.
            return factory.createFrom(tag, (mask & 2) != 0 ? true : secure);
        }

        public TlvMessage read(DataInputStream stream) throws IOException {
            return CommandSequence.Parser.read(stream);
        }

        public TlvMessage parse(JsonObject2 json) throws IOException {
            return CommandSequence.Parser.fromTemplate(json);
        }

        public TlvMessage createFrom(String tag, boolean secure) throws IOException {
            return CommandSequence.Parser.fromHex(tag, secure);
        }

        static final TlvFactory INSTANCE = new TlvFactory();

        /**
         * The private constructor leaves INSTANCE as the only factory.
         */
        private TlvFactory(){}
    }
}
