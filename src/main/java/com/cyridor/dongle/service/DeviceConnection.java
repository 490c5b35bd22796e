/*
 * Holds the connected flag and three listener lists that its subclasses share, while each subclass
 * supplies the transport, address, name and usability. A subclass calls markConnected when its
 * link is up, notifyRefreshed after each successful write and markDisconnected on teardown. Every
 * read and write of the flag locks on the AtomicBoolean itself. notifyRefreshed throws
 * IllegalStateException when the flag is false, so refreshes are only valid between markConnected
 * and markDisconnected. A connect listener added while the connection is already up is called at
 * once.
 */
package com.cyridor.dongle.service;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import kb.ConnectListener;
import kb.DisconnectListener;
import kb.ListenerList;
import kb.RefreshListener;

public abstract class DeviceConnection {
    private final Context context;
    private final ListenerList<DeviceConnection, ConnectListener> connectListeners;
    private final ListenerList<DeviceConnection, DisconnectListener> disconnectListeners;
    private final ListenerList<DeviceConnection, RefreshListener> refreshListeners;
    private final AtomicBoolean connected;

    protected DeviceConnection(Context context) {
        this.context = context;
        connectListeners = new ListenerList<>();
        disconnectListeners = new ListenerList<>();
        refreshListeners = new ListenerList<>();
        connected = new AtomicBoolean(false);
    }

    public final boolean isConnected() {
        synchronized (connected) {
            return connected.get();
        }
    }

    public abstract String getAddress();

    abstract boolean isUsable();

    public abstract boolean write(byte[] bytes);

    abstract void disconnect();

    abstract void closeResources();

    abstract void connect();

    public abstract String getName();

    protected final void markDisconnected() {
        synchronized (connected) {
            connected.set(false);
        }
        disconnectListeners.notifyListeners(this);
    }

    /**
     * Connect listeners run under the lock, and the flag is read again afterwards. A listener that
     * calls markDisconnected on this thread (the lock is reentrant) therefore prevents the
     * refresh, which would otherwise throw.
     */
    protected final void markConnected() {
        synchronized (connected) {
            connected.set(true);
            connectListeners.notifyListeners(this);
            if (connected.get()) {
                notifyRefreshed();
            }
        }
    }

    protected final void notifyRefreshed() {
        boolean isConnectedCopy;
        synchronized (connected) {
            isConnectedCopy = connected.get();
        }
        if (!isConnectedCopy) {
            throw new IllegalStateException("Attempt to refresh connection state after disconnection");
        }
        refreshListeners.notifyListeners(this);
    }

    public final void addDisconnectListener(DisconnectListener listener) {
        disconnectListeners.add(listener);
    }

    /**
     * Adding the listener and reading the flag happen under one lock, so a concurrent
     * markConnected either notifies this listener itself or has already set the flag. Either way
     * the listener is not missed, and the direct call below runs outside the lock.
     */
    public final void addConnectListener(ConnectListener listener) {
        boolean isConnectedCopy;
        synchronized (connected) {
            connectListeners.add(listener);
            isConnectedCopy = connected.get();
        }
        if (isConnectedCopy) {
            listener.onConnected(this);
        }
    }

    public final void addRefreshListener(RefreshListener listener) {
        refreshListeners.add(listener);
    }
}
