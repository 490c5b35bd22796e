/*
 * Reads a JSON reply into SignatureData, made of parsed TLV commands plus the EMV protocol state
 * and conversation context strings. Commands come from the EMV_COMMANDS array when present,
 * otherwise from the single EMV_COMMAND string. Each string goes through TlvMessage.FACTORY, and
 * strings that do not parse are left out. All three values are required, and a missing one or a
 * JSON syntax error surfaces as IOException.
 */
package emv;

import card.reader.TlvMessage;
import app.http2.ApiResult;
import kotlin.collections.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class EmvCommandsParser2 implements ApiResult.Parser<SignatureData> {

	@Override
	public SignatureData read(json.JsonObject2 r) throws IOException {
		json.JsonArray2 ar;
		try {
			ar = PaymentUtils.getArray(r, "EMV_COMMANDS");
			List<TlvMessage> commands = null;

			if (ar != null) {
				// Walks indices 0 to length-1. A zero-length array yields an empty list, which is
				// not null, so the single-command fallback is then skipped.
				Iterable<?> indices = kotlin.ranges.RangesKt.until(0, ar.length());
				ArrayList<String> commandStrings = new ArrayList<String>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(indices, 10));
				Iterator<?> indexIterator = indices.iterator();
				while (indexIterator.hasNext()) {
					// The range iterator hands out primitive indices
					commandStrings.add(ar.getString(((IntIterator) indexIterator).nextInt()));
				}
				Collection<TlvMessage> arrayList = new ArrayList<TlvMessage>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(commandStrings, 10));
				for (String commandData : commandStrings) {
					// A null result drops that entry silently, so an array of two strings where
					// one fails to parse gives a one-element list.
					TlvMessage parsed = TlvMessage.TlvFactory.createFromWithDefaults(TlvMessage.FACTORY, commandData, false, 2, null);
					if (parsed != null) {
						arrayList.add(parsed);
					}
				}
				commands = kotlin.collections.CollectionsKt.toList(arrayList);
			}
			// Fall back to a single EMV_COMMAND entry
			if (commands == null) {
				String commandData = PaymentUtils.getString(r, "EMV_COMMAND");
				if (commandData != null) {
					TlvMessage msg = TlvMessage.TlvFactory.createFromWithDefaults(TlvMessage.FACTORY, commandData, false, 2, null);
					if (msg != null) {
						commands = kotlin.collections.CollectionsKt.listOf(msg);
					}
				}
			}
			// The checks run in this order, so when several fields are missing the message names
			// the protocol state first, then the context, then the commands.
			String protocolState = PaymentUtils.getString(r, "EMV_PROTOCOL_STATE");
			if (protocolState == null) {
				throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
			}
			String conversationContext = PaymentUtils.getString(r, "CONVERSATION_CONTEXT");
			if (conversationContext == null) {
				throw new IOException("CONVERSATION_CONTEXT field is missed or null");
			}
			if (commands == null) {
				throw new IOException("EMV_COMMAND field is missed or null");
			}
			return new SignatureData(protocolState, commands, conversationContext);
		} catch (json.JsonException e) {
			throw new IOException("Syntax error", e);
		}

	}
}
