/*
 * Reads a JSON reply into an EmvProtocolResponse, requiring EMV_PROTOCOL_STATE and wrapping JSON
 * syntax errors in IOException.
 */
package emv;

import app.http2.ApiResult;

import java.io.IOException;

public final class EmvProtocolResponseParser implements ApiResult.Parser<EmvProtocolResponse> {

	@Override
	public EmvProtocolResponse read(json.JsonObject2 r) throws IOException {
		try {
			String protocolState = PaymentUtils.getString(r, "EMV_PROTOCOL_STATE");
			String conversationResult;
			if (protocolState == null) {
				throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
			}
			// Unlike the state, the conversation result is optional and may be passed on as null.
			conversationResult = PaymentUtils.getString(r, "EMV_CONVERSATION_RESULT");
			return new EmvProtocolResponse(protocolState, conversationResult);
		} catch (json.JsonException e) {
			throw new IOException("Syntax error", e);
		}
	}
}
