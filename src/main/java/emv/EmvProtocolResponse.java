package emv;

/**
 * An immutable pair read from the response. The conversation result may be null, because the
 * parser does not require it.
 */
public final class EmvProtocolResponse {

	private final String protocolState;

	private final String conversationResult;

	public EmvProtocolResponse(String protocolState, String conversationResult) {
		this.protocolState = protocolState;
		this.conversationResult = conversationResult;
	}

	/**
	 * @return The EMV conversation result.
	 */
	public final String getConversationResult() {
		return conversationResult;
	}

	/**
	 * Return the EMV protocol state.
	 *
	 * @return The EMV protocol state.
	 */
	public final String getProtocolState() {
		return protocolState;
	}
}
