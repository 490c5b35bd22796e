/*
 * Keeps an RFCOMM socket link to one device, trying a secure socket first and falling back to an
 * insecure one, and reconnecting after ACL drops. The constructor connects the socket; connect()
 * then registers for ACL broadcasts and marks the link connected. A disconnect broadcast for this
 * device triggers up to MAX_RECONNECT_ATTEMPTS reconnects, counted since the last ACL connected
 * broadcast, before the link counts as lost. isClosed, and so isUsable and write, reflect three
 * flags: ACL lost, close requested, or reconnect under way. closeResources closes the socket once,
 * and disconnect unregisters the receiver and marks the connection disconnected.
 */
package com.cyridor.dongle.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kb.ListenerList;
import t0.BroadcastRegistry;

public final class RfcommConnection extends DeviceConnection {
    static final IntentFilter aclFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    /**
     * A one-element array lets the final field hold a socket that reconnects replace.
     */
    private final BluetoothSocket[] socket;
    private final BroadcastRegistry broadcastManager;
    private final UUID uuid;
    private final boolean secure;
    private final mb.LooperThread handler;
    /**
     * These lists are separate from the base class lists; ACL broadcasts notify them, not
     * markConnected or markDisconnected.
     */
    private final ListenerList<RfcommConnection, Object> disconnectListeners2;
    private final ListenerList<RfcommConnection, Object> connectListeners2;
    /**
     * Set only when reconnecting ends without a new socket, and cleared by an ACL connected
     * broadcast.
     */
    private volatile boolean aclDisconnected;
    private volatile boolean disconnectRequested;
    private volatile boolean reconnecting;
    private final BroadcastReceiver aclReceiver;
    /**
     * Both the reconnect loop and the reset on ACL connected lock on this counter.
     */
    private final AtomicInteger retryCount;
    /** Reconnect attempts after an ACL drop before the link gives up. */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;

    RfcommConnection(Context context, UUID uuid, BluetoothDevice device, mb.LooperThread handler) throws IOException {
        super(context);
        disconnectListeners2 = new ListenerList<>();
        connectListeners2 = new ListenerList<>();
        aclDisconnected = false;
        disconnectRequested = false;
        reconnecting = false;
        retryCount = new AtomicInteger(0);
        aclReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Moves the work off the broadcast thread, so the blocking socket connects in the
                // reconnect loop run on the handler thread.
                handler.getHandler().post(() -> handleAclEvent(intent));
            }

            private void handleAclEvent(Intent intent) {
                BluetoothDevice connected = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The filter matches every device's ACL events, so broadcasts for other devices
                // are dropped here.
                if (connected.getAddress().equals(getAddress())) {
                    switch (intent.getAction()) {
                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            synchronized (retryCount) {
                                // Retries until a new socket connects, a disconnect is requested
                                // or MAX_RECONNECT_ATTEMPTS attempts have failed. Each attempt uses
                                // the same secure or insecure mode as the first connection. While
                                // this runs, isClosed reports true.
                                while (!isDisconnectRequested()) {
                                    if (retryCount.incrementAndGet() <= MAX_RECONNECT_ATTEMPTS) {
                                        try {
                                            reconnecting = retryCount.get() != -1;
                                            closeSocket();
                                            if (isSecure()) {
                                                socket[0] = connected.createRfcommSocketToServiceRecord(uuid);
                                            } else {
                                                socket[0] = connected.createInsecureRfcommSocketToServiceRecord(uuid);
                                            }
                                            socket[0].connect();
                                            reconnecting = false;
                                            // Success leaves aclDisconnected and the listeners
                                            // untouched. The attempt count keeps growing until an
                                            // ACL connected broadcast resets it.
                                            return;
                                        } catch (IOException e) {
                                            closeSocket();
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            // Reached once a disconnect is requested or the attempts run out;
                            // after three failed attempts the fourth increment gives 4 > 3 and the
                            // loop breaks.
                            aclDisconnected = true;
                            try {
                                // Any IllegalArgumentException from unregistering is ignored, so
                                // the listeners below are still notified.
                                broadcastManager.unregisterReceiver(aclReceiver);
                            } catch (IllegalArgumentException e) {
                            }
                            disconnectListeners2.notifyListeners(RfcommConnection.this);
                            break;
                        case BluetoothDevice.ACTION_ACL_CONNECTED:
                            synchronized (retryCount) {
                                retryCount.set(0);
                            }
                            aclDisconnected = false;
                            // A link that comes back after closeResources is closed again at once
                            // instead of being reported.
                            if (disconnectRequested) {
                                closeSocket();
                            } else {
                                connectListeners2.notifyListeners(RfcommConnection.this);
                            }
                    }
                }
            }
        };
        this.handler = handler;
        this.uuid = uuid;
        broadcastManager = BroadcastRegistry.getInstance(context);
        socket = new BluetoothSocket[1];
        // Stays false unless the secure connect succeeds; every reconnect reuses this choice.
        boolean isSecure_ = false;
        try {
            socket[0] = device.createRfcommSocketToServiceRecord(uuid);
            socket[0].connect();
            isSecure_ = true;
        } catch (IOException e) {
            // socket[0] is null only when creating the secure socket threw, leaving nothing to
            // close.
            if (socket[0] != null) {
                closeSocket();
            }
            socket[0] = device.createInsecureRfcommSocketToServiceRecord(uuid);
            try {
                socket[0].connect();
            } catch (IOException e2) {
                closeSocket();
                // When the insecure connect also fails, the socket is closed and the IOException
                // propagates, so createConnection returns null.
                throw e2;
            }
        }
        secure = isSecure_;
    }

    /**
     * Close errors are printed and swallowed, so callers can close unconditionally.
     */
    private void closeSocket() {
        try {
            socket[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isClosed() {
        return aclDisconnected || isDisconnectRequested() || isReconnecting();
    }

    protected boolean isDisconnectRequested() {
        return disconnectRequested;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    void disconnect() {
        // Does not close the socket; onDestroy and disconnectIfIdle pair it with closeResources.
        broadcastManager.unregisterReceiver(aclReceiver);
        markDisconnected();
    }

    @Override
    synchronized void closeResources() {
        if (isDisconnectRequested()) {
            return;
        }
        disconnectRequested = true;
        closeSocket();
    }

    @Override
    void connect() {
        // Registers for ACL broadcasts only after the constructor's socket connect. markConnected
        // then notifies listeners and sends a refresh.
        broadcastManager.registerReceiver(aclReceiver, aclFilter);
        markConnected();
    }

    @Override
    public String getAddress() {
        return socket[0].getRemoteDevice().getAddress();
    }

    @Override
    public String getName() {
        return socket[0].getRemoteDevice().getName();
    }

    @Override
    boolean isUsable() {
        return !isClosed();
    }

    @Override
    public boolean write(byte[] data) {
        // Refuses writes while closed or reconnecting, returning false without touching the
        // socket.
        if (isClosed()) {
            return false;
        }
        try {
            socket[0].getOutputStream().write(data);
            notifyRefreshed();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write closes the link for good: disconnectRequested becomes true, so later
            // writes return false and the ACL handler does not reconnect.
            closeResources();
            return false;
        }
    }

    static {
        // Adds the ACL connected action to the filter built with ACL disconnected, so the receiver
        // gets both actions.
        aclFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    }
}
