package monitor;

import android.app.Activity;
import android.widget.Toast;

import app.callbacks.EventListener;
import app.jobs.SessionManager;

import com.cyridor.dispatch.sip.SipPhoneManager;
import com.cyridor.dispatch.x.R;

import phone.SipPhoneService;

/**
 * Watches the session and the SIP phone for a screen: with notify set it tells the driver when
 * the SIP registration fails, and it registers the SIP account again when the session changes.
 */
public class SessionMonitor implements SessionManager.StateListener, EventListener {
    private final Activity activity;
    private final SessionManager session;
    private final SipPhoneService phone;
    private final boolean notify;

    public SessionMonitor(Activity activity, SessionManager session, SipPhoneService phone, boolean notify) {
        this.activity = activity;
        this.session = session;
        this.phone = phone;
        this.notify = notify;
        session.addListener(this);
        phone.addStatusListener(this);
    }

    @Override
    public void onStateChanged(int changedMask, Object extra) {
        if (session.hasSession()) {
            phone.registerAccount();
        }
    }

    @Override
    public void onEvent(SipPhoneManager.RegistrationStatus status) {
        if (notify && status == SipPhoneManager.RegistrationStatus.REGISTRATION_FAILED) {
            activity.runOnUiThread(() -> Toast.makeText(activity, R.string._sip_phone_not_available_on_device, Toast.LENGTH_SHORT).show());
        }
    }

    public void stop() {
        session.removeListener(this);
        phone.removeStatusListener(this);
    }
}
