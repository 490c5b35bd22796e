/*
 * Common contract for SIP phone managers: listing calls, adding and removing call listeners,
 * starting calls, registering, refreshing calls and reporting availability and registration
 * status. RegistrationStatus holds the states a manager reports to its status listener.
 */
package com.cyridor.dispatch.sip;

import app.callbacks.CallListener;
import app.callbacks.ConnectionListener;

import java.util.List;

public interface SipPhoneManager {

    RegistrationStatus getStatus();

    int addListener(CallListener listener);

    boolean isAvailable();

    List<SipCall> getCalls();

    void removeListener(CallListener listener);

    void refreshCalls();

    void initiateCall(String phone_number, String callid, ConnectionListener callback);

    void register();

    enum RegistrationStatus {
        REGISTERING,
        REGISTRATION_DONE,
        CONNECTION_ERROR,
        INVALID_CONNECTION_SETTINGS,
        REGISTRATION_FAILED,
        NOT_REGISTERED,
        API_UNAVAILABLE
    }
}
