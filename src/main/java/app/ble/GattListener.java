/*
 * Contract for GATT results, implemented by the connection object that GattCallback feeds; every
 * method is called on the handler thread after GattCallback reposts the event.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public interface GattListener {
    /**
     * Service, UUID and bytes may each be null when the platform passed a null characteristic.
     */
    void onCharacteristicChangedResult(final BluetoothGattService bluetoothGattService, final UUID uuid, final byte[] bytes);

    void onCharacteristicReadResult(final int status, final BluetoothGattService bluetoothGattService, final UUID uuid, final byte[] bytes);

    void onCharacteristicWriteResult(final int status, final BluetoothGattService bluetoothGattService, final UUID uuid, final byte[] bytes);

    void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState);

    void onDescriptorWriteResult(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor bluetoothGattDescriptor, final int status);

    void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status);
}
