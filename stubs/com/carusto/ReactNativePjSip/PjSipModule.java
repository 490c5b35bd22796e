package com.carusto.ReactNativePjSip;

import android.content.Context;
import android.content.Intent;

import com.carusto.ReactNativePjSip.dto.AccountConfigurationDTO;
import com.carusto.ReactNativePjSip.dto.CallSettingsDTO;
import com.carusto.ReactNativePjSip.dto.SipMessageDTO;
import com.carusto.ReactNativePjSip.utils.MessageTypes;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the react-native-pjsip module (the PJSIP stack, not served): keeps SIP accounts and
 * calls in memory and answers with the module's events (intents with an action and extras).
 * An account with a domain registers (code 200), one without fails (code 400); a call is placed
 * (state 1, calling) until it is hung up (terminated) or answered (state 5, confirmed).
 */
public class PjSipModule {
    /** Receives the module's events and replies. */
    public interface Callback {
        void onEvent(Intent intent);
    }

    private final CopyOnWriteArrayList<Callback> listeners = new CopyOnWriteArrayList<>();
    private final HashSet<Integer> accounts = new HashSet<>();
    private final HashSet<Integer> calls = new HashSet<>();
    private static int nextId = 1;

    public PjSipModule(Context context) {
    }

    public void registerEventListener(Callback callback) {
        listeners.add(callback);
    }

    public void close() {
        accounts.clear();
        calls.clear();
        listeners.clear();
    }

    public synchronized void createAccount(AccountConfigurationDTO account, Callback reply) {
        int id = nextId++;
        accounts.add(id);
        reply.onEvent(new Intent("com.carusto.account.created").putExtra("data", id));
        boolean ok = account.domain != null && !account.domain.isEmpty();
        emit(new Intent("com.carusto.registration.changed").putExtra("data", id).putExtra("code", ok ? 200 : 400));
    }

    public synchronized void deleteAccount(int accountId, Callback reply) {
        accounts.remove(accountId);
        reply.onEvent(new Intent("com.carusto.account.deleted").putExtra("data", accountId));
    }

    public synchronized void makeCall(int accountId, String destination, CallSettingsDTO settings, SipMessageDTO message, Callback reply) {
        if (!accounts.contains(accountId)) {
            reply.onEvent(new Intent("com.carusto.call.made").putExtra("type", MessageTypes.EXCEPTION));
            return;
        }
        int id = nextId++;
        calls.add(id);
        reply.onEvent(new Intent("com.carusto.call.made").putExtra("type", MessageTypes.RESULT).putExtra("data", id));
        emit(new Intent("com.carusto.call.changed").putExtra("data", id).putExtra("state", 1));
    }

    public synchronized void answerCall(int callId, Callback reply) {
        if (calls.contains(callId)) {
            reply.onEvent(new Intent("com.carusto.call.answered").putExtra("data", callId));
            emit(new Intent("com.carusto.call.changed").putExtra("data", callId).putExtra("state", 5));
        }
    }

    public synchronized void hangupCall(int callId, Callback reply) {
        if (calls.remove(callId)) {
            reply.onEvent(new Intent("com.carusto.call.hungup").putExtra("data", callId));
            emit(new Intent("com.carusto.call.terminated").putExtra("data", callId));
        }
    }

    private void emit(Intent event) {
        for (Callback listener : listeners) {
            listener.onEvent(event);
        }
    }
}
