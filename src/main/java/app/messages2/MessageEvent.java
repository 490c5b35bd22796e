/*
 * Kinds of message events passed to MessageListener together with untyped data.
 */
package app.messages2;

public enum MessageEvent {
	MESSAGE_REMOVED,
	MESSAGE_LOGGED,
	MESSAGE_LOG_INITIALIZED,
	MESSAGE_TEMPLATES_CHANGED,
	UPDATED_UNSEEN_AMOUNT,
}
