package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for android.net.sip (the platform SIP stack, absent from the Android 35 runtime): the
 * device has no SIP stack, so the API reports itself unsupported and every operation fails, as the
 * platform's does on such a device. The app then uses its PJSIP backend.
 */
public class SipManager {
    public static boolean isApiSupported(Context context) {
        return false;
    }

    public static boolean isVoipSupported(Context context) {
        return false;
    }

    public static SipManager newInstance(Context context) {
        return null;
    }

    public void open(SipProfile profile) throws SipException {
        throw new SipException("SIP is not available");
    }

    public void open(SipProfile profile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) throws SipException {
        throw new SipException("SIP is not available");
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) throws SipException {
        throw new SipException("SIP is not available");
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        throw new SipException("SIP is not available");
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) throws SipException {
        throw new SipException("SIP is not available");
    }

    public void close(String localProfileUri) throws SipException {
        throw new SipException("SIP is not available");
    }
}
