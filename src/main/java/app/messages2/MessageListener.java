/*
 * Callback receiving a message event type plus data whose type depends on it.
 */
package app.messages2;

public interface MessageListener{
	public void onMessageEvent(final MessageEvent type, Object data);
}
