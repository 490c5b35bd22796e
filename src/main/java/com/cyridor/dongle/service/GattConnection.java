/*
 * Adapts a GattManager link to DeviceConnection. The constructor starts the GATT connect; success
 * marks the connection connected, and failure runs the supplied callback instead. Writes go
 * through GattManager and count as refreshes. isUsable follows the GATT link state rather than the
 * connected flag.
 */
package com.cyridor.dongle.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

public final class GattConnection extends DeviceConnection {

    private final BluetoothDevice device;
    private final GattManager gatt;

    protected GattConnection(Context context, Handler handler, BluetoothDevice device, UUID serviceUuid, UUID inputUuid, UUID outputUuid, Runnable callback) {
        super(context);
        this.device = device;
        this.gatt = new GattManager(context, handler, device, serviceUuid, inputUuid, outputUuid);
        // The failure status and device are dropped; the Runnable only learns that the connect
        // failed.
        gatt.connectWithCallbacks(this::onGattConnected, (bluetoothDevice, status) -> onGattDisconnected(callback, bluetoothDevice, status));
    }

    private void onGattConnected(BluetoothDevice bluetoothDevice) {
        markConnected();
    }

    private static void onGattDisconnected(Runnable onGattDisconnected, BluetoothDevice bluetoothDevice, int status) {
        onGattDisconnected.run();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    boolean isUsable() {
        return gatt.isConnected();
    }

    @Override
    public boolean write(byte[] data) {
        if (gatt.writeBytes(data)) {
            notifyRefreshed();
            return true;
        }
        return false;
    }

    @Override
    void disconnect() {
        // Closing first means disconnect listeners run with the GATT disconnect already queued.
        closeResources();
        markDisconnected();
    }

    @Override
    void closeResources() {
        gatt.disconnect().enqueue();
    }

    @Override
    void connect() {

    }
}
