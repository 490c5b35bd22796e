/*
 * Describes one SIP call as the managers see it: its id, number and display names, state code and
 * state, timing stamps, error text, and the actions to answer, end and show or cancel its
 * notification. CallState ties each state to a string resource shown to the user.
 */
package com.cyridor.dispatch.sip;

import android.content.Context;

import phone.CallDescriptor;

import com.cyridor.dispatch.x.R;

public interface SipCall {

    void setErrorMessage(String msg);

    String getDisplayName();

    void setDisplayName(String displayName);

    void setNumber(String number);

    void setSipId(int state);

    boolean isActive();

    String getRemoteName();

    String getNumber();

    int getStateCode();

    CallDescriptor getId();

    CallState getState();

    void setEstablishedTime(long time);

    void setEndTime(long time);

    void cancelNotification(Context context);

    void showNotification(Context context);

    void answerCall(Context context);

    void endCall(Context context);

    /**
     * Each constant holds a string resource id and resolves it to text only when given a Context,
     * so the label follows the current locale.
     */
    enum CallState {
        NULL(R.string._call_status_ready_to_call),
        CALLING(R.string._call_status_outgoing_call),
        IN_CALL(R.string._call_status_in_call),
        RINGING(R.string._call_status_incoming_call);

        public final String getLabel(Context context) {
            return context.getString(labelRes);
        }

        CallState(int labelRes) {
            this.labelRes = labelRes;
        }

        private final int labelRes;
    }
}
