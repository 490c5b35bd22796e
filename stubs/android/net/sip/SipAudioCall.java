package android.net.sip;

/**
 * Stand-in for android.net.sip (absent from the Android 35 runtime): a voice call. Without the
 * platform stack no call is ever set up (SipManager refuses), so this only holds a call's state.
 */
public class SipAudioCall {
    public static class Listener {
        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onChanged(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    private boolean muted;
    private int state;

    public SipAudioCall(SipProfile localProfile, SipProfile peerProfile) {
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
    }

    public void startAudio() {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public int getState() {
        return state;
    }

    public void answerCall(int timeout) throws SipException {
        throw new SipException("SIP is not available");
    }

    public void endCall() throws SipException {
        state = 0;
    }

    public void close() {
        state = 0;
    }

    public SipProfile getLocalProfile() {
        return localProfile;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }
}
