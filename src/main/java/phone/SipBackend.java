package phone;

import android.content.Context;

import app.callbacks.EventListener;
import app.sip.SipAccountManager;

import com.cyridor.dispatch.sip.AbstractSipPhoneManager;
import sip.SipPhoneManager;

/**
 * The SIP stacks the app can use: the platform's android.net.sip, or PJSIP.
 */
public enum SipBackend {
    ANDROID(SipPhoneManager.class),
    PJSIP(SipAccountManager.class);

    private final Class<? extends AbstractSipPhoneManager> managerClass;

    SipBackend(Class<? extends AbstractSipPhoneManager> managerClass) {
        this.managerClass = managerClass;
    }

    public Class<? extends AbstractSipPhoneManager> getManagerClass() {
        return managerClass;
    }

    public AbstractSipPhoneManager createManager(Context context, EventListener statusListener) {
        return this == ANDROID ? new SipPhoneManager(context, statusListener) : new SipAccountManager(context, statusListener);
    }
}
