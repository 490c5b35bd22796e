package android.net.sip;

/**
 * Stand-in for android.net.sip (the platform SIP stack, absent from the Android 35 runtime this
 * app is built and run against): a SIP operation failed.
 */
public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
