/*
 * Wraps the Nordic BLE library's BleManager for one device with one write characteristic and an
 * optional read characteristic. connectWithCallbacks queues the connection request. Once
 * connected, the library calls isRequiredServiceSupported, which picks characteristics by UUID and
 * property flags and reports the device as unsupported when no writable one exists. writeBytes
 * queues a write split into MTU-sized chunks and returns true before the write has run.
 * onServicesInvalidated clears both characteristics under the manager's lock.
 */
package com.cyridor.dongle.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

final class GattManager extends no.nordicsemi.android.ble.BleManager {

    private final BluetoothDevice device;
    private final Handler handler;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final UUID readUuid;
    /**
     * Starts as write-without-response and switches to an acknowledged write only when the chosen
     * characteristic has PROPERTY_WRITE. A characteristic with both properties therefore gets
     * acknowledged writes.
     */
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;

    public GattManager(Context context, Handler handler, BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, UUID readUuid) {
        super(context, handler);
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.readUuid = readUuid;
        this.handler = handler;
    }

    public void connectWithCallbacks(no.nordicsemi.android.ble.callback.SuccessCallback onConnected, no.nordicsemi.android.ble.callback.FailCallback onDisconnected) {
        connect(device)
                .done(onConnected)
                .fail(onDisconnected)
                .enqueue();
    }

    public boolean writeBytes(byte[] data) {
        writeCharacteristic(writeCharacteristic, data, writeType)
                .split()
                .enqueue();
        return true;
    }

    @Override
    protected no.nordicsemi.android.ble.BleManager.BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {
            @Override
            protected void initialize() {
                GattManager.this.overrideMtu(67);
            }

            @Override
            protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                // If several services share the UUID, or a characteristic UUID repeats, the last
                // match wins.
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().equals(serviceUuid)) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            int propertyFlags = characteristic.getProperties();
                            if (characteristic.getUuid().equals(readUuid) && (propertyFlags & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                                readCharacteristic = characteristic;
                            }
                            // Accepts a characteristic with write, write-without-response or
                            // signed write. For example, a characteristic with only
                            // WRITE_NO_RESPONSE leaves writeType unchanged.
                            if (characteristic.getUuid().equals(characteristicUuid) && (propertyFlags & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) != 0) {
                                writeCharacteristic = characteristic;
                                if ((propertyFlags & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                                }
                            }
                        }
                    }
                }
                // Only the write characteristic is required; readCharacteristic may stay null.
                return writeCharacteristic != null;
            }

            @Override
            protected void onServicesInvalidated() {
                synchronized (GattManager.this) {
                    writeCharacteristic = readCharacteristic = null;
                }
            }
        };
    }
}
