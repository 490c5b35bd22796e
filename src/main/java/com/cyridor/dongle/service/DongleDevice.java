package com.cyridor.dongle.service;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import java.util.UUID;

import kb.ConnectionCallback;

/**
 * Wraps a scanned BluetoothDevice. Each connect builds a new GattConnection on the given handler
 * thread.
 */
public final class DongleDevice {

    private final BluetoothDevice device;
    private final mb.LooperThread handler;
    private final DongleService service;

    private static final IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

    DongleDevice(DongleService service, BluetoothDevice device, mb.LooperThread handler) {
        this.service = service;
        this.device = device;
        this.handler = handler;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    /**
     * The callback gets the connection through its connect listener once GATT connects, or null if
     * the failure callback fires. For GATT, connect does nothing, because the constructor already
     * starts the connection.
     */
    public void connect(final ConnectionCallback callback, UUID serviceUuid, UUID candidateUuid, UUID commitUuid) {
        GattConnection connection = new GattConnection(
                service,
                handler.getHandler(),
                device,
                serviceUuid,
                candidateUuid,
                commitUuid,
                () -> deliverNull(callback)
        );
        connection.addConnectListener(callback::onConnection);
        connection.connect();
    }

    private static void deliverNull(ConnectionCallback callback) {
        callback.onConnection(null);
    }

}
