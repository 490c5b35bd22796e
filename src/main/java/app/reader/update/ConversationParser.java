/*
 * Turns a JSON response into a ParsedConversation holding the protocol state, an ordered list of
 * TLV commands and an optional context. The state is required. Commands come first from the
 * EMV_COMMANDS array, then from the single EMV_COMMAND field, and each is parsed from its string
 * form through TlvMessage.FACTORY. Any JsonException is rethrown as an IOException, so callers see
 * one failure type.
 */
package app.reader.update;

import app.http2.ApiResult;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import card.reader.TlvMessage;
import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConversationParser implements ApiResult.Parser<ParsedConversation> {
    @Override // app.http2.ApiResult.Parser
    public ParsedConversation read(JsonObject2 response) throws IOException {
        try {
            // A missing key and an explicit JSON null are both rejected here.
            if (!response.has("EMV_PROTOCOL_STATE") || response.isNull("EMV_PROTOCOL_STATE")) {
                throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
            }
            String state = response.getString("EMV_PROTOCOL_STATE");
            List list = new ArrayList();
            // An absent or null array leaves the list empty rather than failing.
            if (response.has("EMV_COMMANDS") && !response.isNull("EMV_COMMANDS")) {
                JsonArray2 array = response.getJsonArray("EMV_COMMANDS");
                Iterable until = kotlin.ranges.RangesKt.until(0, array.length());
                ArrayList encodedCommands = new ArrayList(CollectionsKt.collectionSizeOrDefault(until, 10));
                Iterator indexIterator = until.iterator();
                while (indexIterator.hasNext()) {
                    encodedCommands.add(array.getString(((IntIterator) indexIterator).nextInt()));
                }
                ArrayList parsedCommands = new ArrayList(CollectionsKt.collectionSizeOrDefault(encodedCommands, 10));
                Iterator commandIterator = encodedCommands.iterator();
                while (commandIterator.hasNext()) {
                    parsedCommands.add(TlvMessage.TlvFactory.createFromWithDefaults(TlvMessage.FACTORY, (String) commandIterator.next(), false, 2, null));
                }
                CollectionsKt.toCollection(parsedCommands, list);
            }
            // This command is appended after the array entries: an array of two strings plus this
            // field gives three commands, with the array ones first.
            if (response.has("EMV_COMMAND") && !response.isNull("EMV_COMMAND")) {
                list.add(TlvMessage.TlvFactory.createFromWithDefaults(TlvMessage.FACTORY, response.getString("EMV_COMMAND"), false, 2, null));
            }
            // An absent or null context becomes null in the result.
            String context = (!response.has("CONVERSATION_CONTEXT") || response.isNull("CONVERSATION_CONTEXT")) ? null : response.getString("CONVERSATION_CONTEXT");
            return new ParsedConversation(list, state, context);
        } catch (JsonException e) {
            throw new IOException("Syntax error", e);
        }
    }
}
