/*
 * Lets the app switch between SIP backends behind one service object. It starts with a null
 * backend, and creates, enables and registers a real manager only when an account is registered or
 * the backend type changes. Status events from whichever manager is current reach this object's
 * listeners through one shared forwarder. Account settings come from the session, plus a password
 * read from default shared preferences.
 */
package com.cyridor.dispatch.sip;

import app.jobs.SessionManager;

import android.content.Context;
import android.net.sip.SipManager;
import android.preference.PreferenceManager;

import app.callbacks.CallListener;
import app.callbacks.ConnectionListener;
import app.callbacks.EventListener;

import fallback.NullSipBackend;

import phone.SipBackend;
import phone.SipPhoneBackend;
import phone.SipPhoneService;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.sip.SipAccountSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the current SIP phone manager and forwards calls to it.
 */
public class SipPhoneController implements SipPhoneService {

    /**
     * Keeps track of all status listeners added to this instance
     */
    List<EventListener> listeners = new CopyOnWriteArrayList<>();

    final Context context;
    final SessionManager settingsProvider;

    SipPhoneBackend manager;
    SipBackend backendType;

    public SipPhoneController(Context context, SessionManager settings) {
        this.context = context;
        settingsProvider = settings;
        // While the placeholder is set, setBackendType below only records the type, so no manager
        // is created during construction.
        manager = new NullSipBackend();
        // ANDROID is chosen only when the platform SIP API is supported and the pjsip preference
        // is off or unset; in every other case PJSIP is used.
        setBackendType(SipManager.isApiSupported(context) &&
                !PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(context.getResources().getString(R.string.pref_main_key_sip_pjsip), false) ? SipBackend.ANDROID : SipBackend.PJSIP);
    }


    /**
     * Forwards status changes from the current SipPhoneManager to the listeners
     */
    EventListener forwarder = new EventListener() {

        @Override
        public void onEvent(SipPhoneManager.RegistrationStatus status) {
            // The list is copy-on-write, so listeners can be added or removed while an event is
            // being delivered.
            for (EventListener listener : listeners) {
                listener.onEvent(status);
            }
        }

    };

    private void initManager() {
        // Each new manager gets the same forwarder, so status listeners survive a manager swap.
        // Call listeners are held by the manager itself and stay with the one they were added to.
        AbstractSipPhoneManager manager = backendType.createManager(context, forwarder);
        manager.setStarted(false);
        manager.enable();

        setManager(manager);
    }

    private String getPassword() {
        String passwordKey = context.getResources().getString(R.string.pref_main_key_sip_password);
        // An unset password reads as the empty string, which hasPassword treats as no password.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(passwordKey, "");
    }

    private boolean hasPassword() {
        return !getPassword().equals("");
    }

    @Override
    public int addListener(CallListener listener) {
        return getManager().addListener(listener);
    }

    @Override
    public void removeListener(CallListener listener) {
        getManager().removeListener(listener);
    }

    @Override
    public boolean isAvailable() {
        return getManager().isAvailable();
    }

    @Override
    public void refreshCalls() {
        getManager().refreshCalls();
    }

    @Override
    public void removeStatusListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public SipPhoneManager.RegistrationStatus getStatus() {
        return getManager().getStatus();
    }

    @Override
    public List<SipCall> getCalls() {
        return getManager().getCalls();
    }

    @Override
    public void registerAccount() {
        if (!settingsProvider.isActive()) {
            return;
        }

        // The real manager is created on the first registration attempt while the session is
        // active, even if no password is stored yet.
        if (manager instanceof NullSipBackend) {
            initManager();
        }

        if (!hasPassword()) {
            return;
        }

        String password = getPassword();
        SipAccountSettings info = settingsProvider.sipAccount;
        // The password is written onto the session's shared account settings object before it is
        // read back for the call below.
        info.password = password;

        // Any parse failure, including a null or non-numeric value, keeps the default of 5060; for
        // example, "5080" gives 5080 and "abc" gives 5060.
        int port = 5060;
        try {
            port = Integer.parseInt(info.port);
        } catch (Exception e) {
        }

        // A parse failure leaves the default registration expiry of 300.
        int expires = 300;
        try {
            expires = Integer.parseInt(info.register_expires);
        } catch (Exception e) {
        }

        getManager().registerAccount(
                info.user,
                info.domain,
                port,
                info.password,
                info.proxy,
                expires,
                info.display_caller_id
        );
    }

    @Override
    public void register() {
        getManager().register();
    }

    @Override
    public void addStatusListener(EventListener listener) {
        // Removing before adding keeps a listener from being registered twice and moves it to the
        // end of the delivery order.
        listeners.remove(listener);
        listeners.add(listener);
    }

    @Override
    public void initiateCall(String phone_number, String caller_id, ConnectionListener callback) {
        getManager().initiateCall(phone_number, caller_id, callback);
    }

    @Override
    public void setBackendType(SipBackend backend) {
        backendType = backend;
        SipPhoneBackend current = getManager();

        // While the placeholder is still in place, only the type is recorded; registerAccount
        // creates the manager later.
        if (manager instanceof NullSipBackend) {
            return;
        }

        // The manager is replaced when its class is not of the new backend's manager class or it
        // is disabled; an enabled manager of a matching class is kept.
        if (
                current == null ||
                        !backend.getManagerClass().isAssignableFrom(current.getClass()) ||
                        !current.isEnabled()
        ) {

            // The old manager is stopped only if enabled, because stop() on a disabled manager
            // throws.
            if (current != null && current.isEnabled()) {
                current.stop();
            }

            initManager();
            registerAccount();

        }
    }

    @Override
    public void stop() {
        getManager().stop();
    }

    SipPhoneBackend getManager() {
        return manager;
    }

    void setManager(AbstractSipPhoneManager manager) {
        this.manager = manager;
    }


}
