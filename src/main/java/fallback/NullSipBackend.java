package fallback;

import app.callbacks.CallListener;
import app.callbacks.ConnectionListener;

import com.cyridor.dispatch.sip.SipCall;

import java.util.Collections;
import java.util.List;

import phone.SipPhoneBackend;

/**
 * The SIP backend until an account is registered: no calls, never available.
 */
public class NullSipBackend implements SipPhoneBackend {
    @Override
    public RegistrationStatus getStatus() {
        return RegistrationStatus.NOT_REGISTERED;
    }

    @Override
    public int addListener(CallListener listener) {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public List<SipCall> getCalls() {
        return Collections.emptyList();
    }

    @Override
    public void removeListener(CallListener listener) {
    }

    @Override
    public void refreshCalls() {
    }

    @Override
    public void initiateCall(String phone_number, String callid, ConnectionListener callback) {
        callback.onStatusChanged(null, false);
    }

    @Override
    public void register() {
    }

    @Override
    public void registerAccount(String username, String domain, int port, String password, String proxy, int expires, String caller_id) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void stop() {
    }
}
