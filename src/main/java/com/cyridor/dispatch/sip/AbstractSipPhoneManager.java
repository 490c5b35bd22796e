/*
 * Base class for SIP phone backends that keeps per-instance registries of live and ended calls, a
 * numbered map of call listeners and the registration status, and leaves account, call and service
 * operations to subclasses. Backend events flow through onCallStateChange, onCallEstablished2,
 * onCallEnd and onError2, which move calls between the two registries and notify every listener.
 * Incoming calls arrive as a broadcast that enable() subscribes to and stop() unsubscribes from,
 * so enable() must run before stop() and before anything that updates the call count. Account work
 * is routed through runWhenRegistered, which defers it until the subclass reports the account
 * ready.
 */
package com.cyridor.dispatch.sip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import phone.CallCountNotifier;
import phone.CallDescriptor;
import phone.SipPhoneBackend;

import app.callbacks.CallListener;
import app.callbacks.ConnectionListener;
import app.callbacks.EventListener;
import app.callbacks.SipDisconnectCallback;

import com.cyridor.dispatch.activity.SipCallActivity;
import com.cyridor.dispatch.sip.CallStore.CallRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSipPhoneManager implements SipPhoneBackend {
    /**
     * Static, so call ids are unique across all manager instances in the process; the first id
     * handed out is 1.
     */
    private static int callIdCounter = 1;

    /**
     * Calls move one way only, from liveCalls to endedCalls, in removeEndedCall and refreshCalls;
     * findCall checks both registries.
     */
    private final CallRegistry liveCalls = new CallRegistry();
    private final CallRegistry endedCalls = new CallRegistry();

    /**
     * Incremented before use in addListener, so the first listener id returned is 1.
     */
    private int listenerIdCounter = 0;

    private final Map<Integer, CallListener> listeners = new HashMap<>();


    private boolean started = false;
    private boolean enabled = false;
    /**
     * Assigned only in enable(), so updateCallCount and stop() depend on enable() having run
     * first.
     */
    private CallCountNotifier notifier;

    protected static int nextCallId() {
        return callIdCounter++;
    }


    /**
     * Stores the status before notifying, so a listener that calls getStatus() during onEvent sees
     * the new value; with no status listener the status is only stored.
     */
    protected final void setStatus(SipPhoneManager.RegistrationStatus status) {
        this.status = status;
        if (statusListener != null) {
            statusListener.onEvent(status);
        }
    }

    private EventListener statusListener = null;
    private final Context context;

    private SipPhoneManager.RegistrationStatus status = SipPhoneManager.RegistrationStatus.NOT_REGISTERED;

    @Override
    public final List<SipCall> getCalls() {
        // Only live calls are returned, so this size is what updateCallCount publishes.
        return liveCalls.getAll();
    }


    /**
     * Receives the broadcast that enable() registers for, the same action used by
     * createIncomingCallPendingIntent, and hands the intent to onIncomingCall.
     */
    private final BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onIncomingCall(intent);
        }

    };

    public AbstractSipPhoneManager(Context context, final EventListener statusListener) {
        this.context = context;
        this.statusListener = statusListener;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;

    }

    protected final Context getContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * A live call is first moved to endedCalls, then looked up there to stamp its end time, so a
     * call already ended only has its end time overwritten. An id found in neither registry is
     * reported through onError2 instead.
     */
    private void removeEndedCall(CallDescriptor id) {
        SipCall call = liveCalls.find(id);
        if (call != null) {
            liveCalls.remove(call.getId());
            endedCalls.add(call);
        }
        call = endedCalls.find(id);
        if (call != null) {
            call.setEndTime(System.currentTimeMillis());
        } else {
            onError2(id, new IllegalArgumentException(String.format("Call %s does not exist", id.getName())));
        }
    }

    /**
     * Runs the action immediately if there is no account, otherwise runs it once the
     * account is ready.
     */
    public final void runWhenRegistered(final SipDisconnectCallback runnable) {
        if (!hasAccount()) {
            runnable.run();
            return;
        }

        // With an account, the action is handed to the subclass hook and runs only when that hook
        // invokes it.
        runAfterAccountReady(() -> runAction(runnable));
    }

    private static void runAction(SipDisconnectCallback runnable) {
        runnable.run();
    }

    /**
     * Completion for checkCallAllowed: on acceptance, a SIP id already held in liveCalls for this
     * call id is copied onto the call before it is added, so the stored value carries over to the
     * new call object.
     */
    private void finishInitiateCall(String phoneNumber, String displayName, ConnectionListener callback, SipCall newCall, boolean accepted) {
        if (accepted) {
            Integer sipId = liveCalls.findSipId(newCall.getId());
            if (sipId != null) {
                newCall.setSipId(sipId);
            }
            newCall.setDisplayName(displayName);
            newCall.setNumber(phoneNumber);
            liveCalls.add(newCall);
            callback.onStatusChanged(newCall, true);
        } else {
            callback.onStatusChanged(null, false);
        }
    }

    /**
     * Creates a pending intent to receive incoming calls
     */
    protected final PendingIntent createIncomingCallPendingIntent() {
        Intent i = new Intent();
        i.setAction("com.cyridor.driver.INCOMING_CALL");
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : 2;
        return PendingIntent.getBroadcast(getContext(), 0, i, flags);
    }

    /**
     * Live calls take precedence; ended calls are searched only when no live call matches, and
     * null is returned when neither has the id.
     */
    protected final SipCall findCall(CallDescriptor id) {
        SipCall call = liveCalls.find(id);
        if (call == null) {
            call = endedCalls.find(id);
        }
        return call;
    }

    protected void onCallEnd(CallDescriptor id) {
        Log.d("AbstractSipPhoneManager", String.format("onCallEnd: %s", id.getName()));

        removeEndedCall(id);
        // Listeners are told onClosed whether or not the call was found, since removeEndedCall
        // reports an unknown id separately through onError2.
        for (CallListener listener : listeners.values()) {
            listener.onClosed(id);
        }
    }

    protected void onCallEstablished2(CallDescriptor id) {
        Log.d("AbstractSipPhoneManager", String.format("onCallEstablished: %s", id.getName()));
        // Only live calls count here; an ended call with this id is treated as missing and
        // reported as an error.
        SipCall call = liveCalls.find(id);
        if (call != null) {
            call.setEstablishedTime(System.currentTimeMillis());
            for (CallListener listener : listeners.values()) {
                listener.onConnected(id);
            }
        } else {
            onError2(id, new IllegalArgumentException(String.format("Call %s does not exist", id.getName())));
        }
    }

    protected void onCallStateChange(CallDescriptor id, int state, Exception error) {
        Log.d("AbstractSipPhoneManager", String.format("onCallStateChange: %s", id.getName()));
        // The state code is stored on the call if one exists in either registry; otherwise it is
        // recorded against the id in liveCalls.
        SipCall call = findCall(id);
        if (call != null) {
            call.setSipId(state);
        } else {
            liveCalls.setStateCode(id, state);
        }
        // Listeners get onProgress only for a known call with no error; an unknown call with no
        // error becomes an "does not exist" error, and any passed error is forwarded unchanged.
        if (error == null && call != null) {
            updateCallCount();
            for (CallListener listener : listeners.values()) {
                listener.onProgress(id, state);
            }
        } else {
            onError2(id, error == null ? new IllegalArgumentException(String.format("Call %s does not exist", id.getName())) : error);
        }
    }

    protected void onError2(CallDescriptor id, Exception e) {
        Log.d("AbstractSipPhoneManager", String.format("onError: %s", id.getName()));
        String msg = e.getMessage();
        Log.d("listener", String.format("onError: %s", id.getName()));
        Log.d("listener", "onError: ", e);

        // A known call gets the message, or "Unknown error" when the exception has none, and is
        // moved to endedCalls; every listener then gets onFailed with the raw message, which may
        // be null.
        SipCall call = findCall(id);
        if (call != null) {
            call.setErrorMessage(msg == null ? "Unknown error" : msg);
            removeEndedCall(id);

        }
        for (CallListener listener : listeners.values()) {
            listener.onFailed(id, msg);
        }
    }

    protected final void updateCallCount() {
        notifier.setCallCount(getCalls().size());
    }

    private void beginRegistration(String username, String domain, int port, String password, String proxy, int expires, String caller_id) {
        // Status goes to REGISTERING before the subclass hook runs, so listeners see it before any
        // result the hook reports.
        setStatus(SipPhoneManager.RegistrationStatus.REGISTERING);
        registerAccountNow(username, domain, port, password, proxy, expires, caller_id);
    }

    public abstract boolean hasAccount();

    protected abstract void registerAccountNow(String username, String domain, int port, String password, String proxy, int expires, String caller_id);

    public abstract SipCall findCallFromIntent(Intent i);

    protected abstract void runAfterAccountReady(SipDisconnectCallback runnable);

    protected abstract void clearAccount();

    protected abstract void endCall(SipCall call);

    protected abstract boolean isServiceActive();

    protected abstract void checkCallAllowed(String phone_number, ConnectionListener callback);

    @Override
    public final synchronized int addListener(CallListener listener) {
        listenerIdCounter++;
        listeners.put(listenerIdCounter, listener);
        return listenerIdCounter;
    }

    @Override
    public final void removeListener(final CallListener listener) {
        // Matching keys are collected first and removed afterwards, so the map is not changed
        // while its key set is being iterated. Matching is by identity, so a listener added
        // several times is removed under every id.
        Set<Integer> keys = new HashSet<>();
        for (Integer key : listeners.keySet()) {
            if (listeners.get(key) == listener) {
                keys.add(key);
            }
        }
        listeners.keySet().removeAll(keys);
    }

    public final void onIncomingCall(Intent intent) {
        // The subclass resolves the intent to a call; a null result means the broadcast is
        // ignored.
        SipCall call = findCallFromIntent(intent);

        if (call != null) {
            liveCalls.add(call);
            Intent i = new Intent(context, SipCallActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a plain
            // Context rather than from an Activity.
            context.startActivity(i
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_FROM_BACKGROUND));
            updateCallCount();
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void enable() {
        // Rejects a second enable() only while enabled is true, which depends on isServiceActive()
        // at the time of the last enable().
        if (isEnabled()) {
            throw new IllegalStateException("Phone manager is already enabled");
        }

        notifier = new CallCountNotifier(getContext(), SipCallActivity.class);

        IntentFilter f = new IntentFilter();
        f.addAction("com.cyridor.driver.INCOMING_CALL");
        getContext().registerReceiver(incomingCallReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        // enabled mirrors whether the service is active, so when it is not, the receiver is
        // registered but isEnabled() stays false.
        setEnabled(isServiceActive());
    }

    @Override
    public final void stop() {
        // Requires a prior enable() that left enabled true; otherwise the receiver and notifier
        // are left untouched.
        if (!isEnabled()) {
            throw new IllegalStateException("Phone manager is disabled");
        }

        // Steps run in order: register() goes through runWhenRegistered, then the receiver is
        // unregistered, the shown count is reset to zero, the account is cleared and the manager
        // is marked disabled.
        register();
        getContext().unregisterReceiver(incomingCallReceiver);
        notifier.setCallCount(0);
        clearAccount();
        setEnabled(false);
    }

    @Override
    public final SipPhoneManager.RegistrationStatus getStatus() {
        return status;
    }

    @Override
    public boolean isAvailable() {
        // Once the status becomes API_UNAVAILABLE, initiateCall and registerAccount fail early
        // until a later setStatus changes it.
        return getStatus() != SipPhoneManager.RegistrationStatus.API_UNAVAILABLE;
    }

    /**
     * Moves calls that are no longer active to the ended calls and ends them
     */
    @Override
    public final void refreshCalls() {
        // Active calls stay in liveCalls. Only calls that are no longer active are moved to
        // endedCalls and ended.
        for (SipCall call : liveCalls.getAll()) {
            if (call.isActive()) {
                continue;
            }
            liveCalls.remove(call.getId());
            endedCalls.add(call);
            // endCall is the subclass hook; the call is already in endedCalls when it runs.
            endCall(call);
        }
        // Runs after the loop so the published count reflects only the calls still live.
        updateCallCount();
    }

    /**
     * Runs an empty action through runWhenRegistered
     */
    @Override
    public final void register() {
        // The no-op only has an effect through runWhenRegistered: with an account, it makes
        // runAfterAccountReady run.
        runWhenRegistered(AbstractSipPhoneManager::doNothing);
    }

    @Override
    public final void initiateCall(String phoneNumber, String displayName, ConnectionListener callback) {

        Log.d("AbstractSipPhoneManager", "initiateCall: phoneNumber: " + phoneNumber + " displayName: " + displayName);

        // Both checks run before failing, so a missing API still sets API_UNAVAILABLE even when
        // there is also no account.
        boolean failed = false;

        if (!isAvailable()) {
            failed = true;
            setStatus(SipPhoneManager.RegistrationStatus.API_UNAVAILABLE);
        }

        if (!hasAccount()) {
            failed = true;
        }
        Log.d("AbstractSipPhoneManager", "initiateCall: sipAvailable: " + isAvailable() + " hasAccount: " + hasAccount() + " regStatus: " + getStatus());

        if (failed) {
            callback.onStatusChanged(null, false);
            return;
        }


        // The subclass decides whether the call may go ahead and calls back with the call object
        // and an accepted flag, which finishInitiateCall turns into the result passed to callback.
        checkCallAllowed(phoneNumber, (number, status) -> finishInitiateCall(phoneNumber, displayName, callback, number, status));
    }

    /**
     * 1. Checks whether SIP is available on device
     * 2. Starts registration
     */
    @Override
    public final void registerAccount(String username, String domain, int port, String password, String proxy, int expires, String caller_id) {
        if (!isAvailable()) {
            setStatus(SipPhoneManager.RegistrationStatus.API_UNAVAILABLE);
            return;
        }

        // When an account already exists, the new registration waits in runAfterAccountReady; with
        // none, it starts at once.
        runWhenRegistered(() -> beginRegistration(username, domain, port, password, proxy, expires, caller_id));
    }

    private static void doNothing() {
    }

}
