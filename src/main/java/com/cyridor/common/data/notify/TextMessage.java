package com.cyridor.common.data.notify;

/**
 * A text notice the server asks the app to send by SMS: the number and the message.
 */
public class TextMessage {
    public static class Body {
        public String body;
    }

    public String phone_number;
    public Body message = new Body();
}
