/*
 * Shared base for external devices that also acts as a BroadcastReceiver, keeping the current
 * ConnectionState, a connected flag, the address, the callback and a set of state listeners.
 * Subclasses report progress through setState, which notifies every listener. Entering
 * STATE_CONNECTED also arms a one-minute watchdog that stops the service and shows a notification
 * unless setConnected(true) comes first. Subclasses supply stopService and showNotification.
 */
package com.cyridor.taximeterconnection.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import printer.bluetooth.ConnectionState;

public abstract class ExternalDeviceImpl extends BroadcastReceiver implements ExternalDevice {
    private Context context;
    private ConnectionState state = ConnectionState.STATE_NONE;
    protected boolean connected = false;
    private Set<StateListener> stateListeners = new HashSet<>();

    private void notifyStateListeners() {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public ConnectionState getState() {
        return this.state;
    }

    protected ConnectedCallback callback;
    protected String address;

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void addStateListener(StateListener listener) {
        this.stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(StateListener listener) {
        this.stateListeners.remove(listener);
    }

    @Override
    public void setStateListeners(Set<StateListener> listeners) {
        // Stores the given set itself rather than a copy, so later add and remove calls change the
        // caller's set.
        this.stateListeners = listeners;
    }


    // Gives up and notifies the user if the device has not answered within a minute
    public void scheduleTimeout() {
        // The flag is checked both now and when the task runs, so a setConnected(true) at any
        // point within the 60000 ms makes the task do nothing. The Handler binds to the calling
        // thread's Looper, so that thread must have one.
        if (!connected) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connected) {
                        ExternalDeviceImpl.this.stopService();
                        ExternalDeviceImpl.this.showNotification();
                    }
                }
            }, 60 * 1000);
        }
    }

    protected Context getContext() {
        return context;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    protected void setState(ConnectionState state) {
        this.state = state;
        if (state.equals(ConnectionState.STATE_CONNECTED)) {
            scheduleTimeout();
        }
        notifyStateListeners();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public abstract void stopService();

    protected abstract void showNotification();
}
