/*
 * Represents one call held by the PjSip module. It translates the stack's numeric invite state
 * into call states and forwards answer and hangup requests using the wrapped call id. The module
 * reports the results of those requests through callbacks.
 */
package app.sip;

import android.content.Context;
import android.content.Intent;

import com.carusto.ReactNativePjSip.PjSipModule;
import com.cyridor.dispatch.sip.SipCall;

public final class PjSipCall extends com.cyridor.dispatch.sip.AbstractSipCall {
    final CallId callId;
    final PjSipModule sipModule;

    public PjSipCall(CallId callId, int sipId, PjSipModule sipModule) {
        super(callId, sipId);
        this.callId = callId;
        this.sipModule = sipModule;
    }

    @Override
    public void setSipId(int sipId) {
        // maps the numeric invite state reported by the SIP stack to a call state
        switch(sipId) {
            // Any value outside 1 to 5, including 0 and negatives, sets the state to NULL.
            case 1:
            case 3:
                setState(SipCall.CallState.CALLING);
                break;
            case 2:
                setState(SipCall.CallState.RINGING);
                break;
            case 4:
            case 5:
                setState(SipCall.CallState.IN_CALL);
                break;
            default:
                setState(SipCall.CallState.NULL);
                break;
        }
    }

    @Override
    public void endCall(Context context) {
        // Uses the stack's id from CallId, not the sipId given to the superclass.
        sipModule.hangupCall(
                callId.getValue(),
                intent -> onHangupCallResult(intent)
        );
    }

    @Override
    public void answerCall(Context context) {
        sipModule.answerCall(
                callId.getValue(),
                intent -> onAnswerCallResult(intent)
        );
    }

    private static void onAnswerCallResult(Intent intent) {

    }
    private static void onHangupCallResult(Intent intent) {

    }

    @Override
    public String getRemoteName() {

        return null;
    }
}
