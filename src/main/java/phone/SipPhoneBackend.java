package phone;

import com.cyridor.dispatch.sip.SipPhoneManager;

/**
 * One SIP stack (the platform's or PJSIP) as SipPhoneController drives it.
 */
public interface SipPhoneBackend extends SipPhoneManager {
    void registerAccount(String username, String domain, int port, String password, String proxy, int expires, String caller_id);

    boolean isEnabled();

    void stop();
}
