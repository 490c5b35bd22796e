package app.dispatch.ui;

/**
 * Where the app hands text messages (SMS) to send: to the listener that sends them
 * (TextMessageManager registers itself); without one nothing goes out.
 */
public class MessageSource {
    public interface MessageListener {
        void onMessage(String phoneNumber, String text);
    }

    public static final MessageSource instance = new MessageSource();
    public static MessageListener listener;

    public void send(String phoneNumber, String text) {
        MessageListener target = listener;
        if (target != null && phoneNumber != null && text != null) {
            target.onMessage(phoneNumber, text);
        }
    }
}
