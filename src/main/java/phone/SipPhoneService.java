package phone;

import app.callbacks.EventListener;

import com.cyridor.dispatch.sip.SipPhoneManager;

/**
 * The app's SIP phone: forwards to the current backend and reports its registration status.
 */
public interface SipPhoneService extends SipPhoneManager {
    void removeStatusListener(EventListener listener);

    void addStatusListener(EventListener listener);

    void registerAccount();

    void setBackendType(SipBackend backend);

    void stop();
}
