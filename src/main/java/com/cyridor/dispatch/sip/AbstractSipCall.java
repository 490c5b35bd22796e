package com.cyridor.dispatch.sip;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.cyridor.dispatch.x.R;

import phone.CallDescriptor;

/**
 * What every SIP call of a backend keeps: its descriptor, backend id, state, names, number, error
 * and times. A backend reads its stack's state codes in onCallState (or setSipId) and sets the state.
 */
public abstract class AbstractSipCall implements SipCall {
    private final CallDescriptor id;
    private int sipId;
    private CallState state = CallState.NULL;
    private String displayName = "";
    private String number = "";
    private String errorMessage;
    private long establishedTime;
    private long endTime;

    protected AbstractSipCall(CallDescriptor id, int sipId) {
        this.id = id;
        this.sipId = sipId;
    }

    protected void setState(CallState state) {
        this.state = state;
    }

    /** The backend's call state code. */
    protected void onCallState(int stateCode) {
    }

    public void endCall(Context context) {
    }

    public void answerCall(Context context) {
    }

    public String getRemotePeerName() {
        return null;
    }

    @Override
    public void setSipId(int state) {
        this.sipId = state;
        onCallState(state);
    }

    @Override
    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean isActive() {
        return state != CallState.NULL && endTime == 0;
    }

    @Override
    public String getRemoteName() {
        return getRemotePeerName();
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public int getStateCode() {
        return sipId;
    }

    @Override
    public CallDescriptor getId() {
        return id;
    }

    @Override
    public CallState getState() {
        return state;
    }

    @Override
    public void setEstablishedTime(long time) {
        establishedTime = time;
    }

    @Override
    public void setEndTime(long time) {
        endTime = time;
    }

    @Override
    public void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
    }

    @Override
    public void showNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id.hashCode(),
                new NotificationCompat.Builder(context, "tc-sip-calls")
                        .setSmallIcon(R.drawable.ic_dialog_alert)
                        .setContentTitle(state.getLabel(context))
                        .setContentText(errorMessage != null ? errorMessage : displayName)
                        .build());
    }
}
