/*
 * Receives GATT events from the Android Bluetooth stack, logs connection, notification, descriptor
 * and discovery events, and forwards every event to a GattListener by posting onto the supplied
 * Handler. The listener therefore always runs on the handler's thread, not on the thread that
 * delivered the callback. Tasks posted without delay to one handler run in posting order, so the
 * listener sees events in arrival order. Null gatt, device or characteristic arguments are
 * tolerated and become null values in logs and listener calls.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import app.logging.Logger2;

public final class GattCallback extends BluetoothGattCallback {
    /**
     * Handler whose thread runs every listener call.
     */
    private final Handler handler;
    /**
     * Receives each event after it has been moved onto the handler thread.
     */
    private final GattListener listener;

    public GattCallback(Handler handler, GattListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Notification of a value change; unlike reads and writes it carries no status, only service,
     * UUID and value.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        bluetooth.BleLoggerKt.getBle(Logger2.Companion).log("Characteristic changed: " + ((characteristic == null) ? null : characteristic.getUuid()) + " device: " + (((gatt == null) || (gatt.getDevice() == null)) ? null : gatt.getDevice().getAddress()), null);
        // The value reference is taken now, when the callback fires, rather than when the posted
        // task runs.
        final byte[] value = characteristic == null ? null : characteristic.getValue();
        GattCallback.this.handler.post(() -> GattCallback.this.listener.onCharacteristicChangedResult(characteristic == null ? null : characteristic.getService(), characteristic == null ? null : characteristic.getUuid(), value));
    }

    /**
     * Read completion; the status is passed through unchecked, so the listener must decide whether
     * the bytes are valid.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
        final byte[] value = bluetoothGattCharacteristic == null ? null : bluetoothGattCharacteristic.getValue();
        handler.post(() -> listener.onCharacteristicReadResult(status, (bluetoothGattCharacteristic == null) ? null : bluetoothGattCharacteristic.getService(), (bluetoothGattCharacteristic == null) ? null : bluetoothGattCharacteristic.getUuid(), value));
    }

    /**
     * Write completion; same capture-then-post pattern as reads, with the characteristic's value
     * at callback time.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
        final byte[] value = bluetoothGattCharacteristic == null ? null : bluetoothGattCharacteristic.getValue();
        handler.post(() -> listener.onCharacteristicWriteResult(status, (bluetoothGattCharacteristic == null) ? null : bluetoothGattCharacteristic.getService(), (bluetoothGattCharacteristic == null) ? null : bluetoothGattCharacteristic.getUuid(), value));
    }

    /**
     * Logs the raw state and status codes, then hands the gatt object to the listener unchanged.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        bluetooth.BleLoggerKt.getBle(Logger2.Companion).log("New connection state for [" + (((gatt == null) || (gatt.getDevice() == null)) ? null : gatt.getDevice().getAddress()) + "] state: " + newState + ", status " + status, null);
        handler.post(() -> listener.onConnectionStateChange(gatt, status, newState));
    }

    /**
     * Logs the descriptor UUID and forwards the descriptor object itself rather than its value.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor bluetoothGattDescriptor, final int status) {
        bluetooth.BleLoggerKt.getBle(Logger2.Companion).log("Descriptor updated: " + ((bluetoothGattDescriptor == null) ? null : bluetoothGattDescriptor.getUuid()) + " device: " + (((bluetoothGatt == null) || (bluetoothGatt.getDevice() == null)) ? null : bluetoothGatt.getDevice().getAddress()), null);
        handler.post(() -> listener.onDescriptorWriteResult(bluetoothGatt, bluetoothGattDescriptor, status));
    }

    /**
     * Logs the discovery status and forwards the gatt object, whose services the listener reads.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        bluetooth.BleLoggerKt.getBle(Logger2.Companion).log("Services discovered: " + status + " device: " + (((gatt == null) || (gatt.getDevice() == null)) ? null : gatt.getDevice().getAddress()), null);
        handler.post(() -> listener.onServicesDiscovered(gatt, status));
    }
}
