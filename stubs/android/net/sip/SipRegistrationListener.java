package android.net.sip;

/**
 * Stand-in for android.net.sip (absent from the Android 35 runtime): registration progress.
 */
public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
