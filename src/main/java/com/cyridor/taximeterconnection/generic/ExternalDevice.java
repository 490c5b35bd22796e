/*
 * Contract for an external device link: callers set an address and a connected callback, start the
 * connection, read or watch its ConnectionState through listeners, and then stop or disconnect it.
 */
package com.cyridor.taximeterconnection.generic;

import java.util.Set;

import printer.bluetooth.ConnectionState;

public interface ExternalDevice {
    void setCallback(ConnectedCallback callback);
    void initiateConnection();
    ConnectionState getState();
    void setAddress(String address);

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    interface ConnectedCallback {
        void onConnected();
    }

    void setStateListeners(Set<StateListener> managerListeners);

    void stopService();

    void disconnect();

    interface StateListener {
        void onStateChanged(ConnectionState connState);
    }


}
