package sms;

/**
 * A text message to send: number and text.
 */
public class SmsPayload {
    public final String phoneNumber;
    public final String text;

    public SmsPayload(String phoneNumber, String text) {
        this.phoneNumber = phoneNumber;
        this.text = text;
    }
}
