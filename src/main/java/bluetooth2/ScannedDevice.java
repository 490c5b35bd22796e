/*
 * Copies a BluetoothDevice's name, address and Bluetooth class into an Advertisement. It has empty
 * manufacturer data and no service UUIDs.
 */
package bluetooth2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.util.List;
import java.util.UUID;

import bluetooth.Advertisement;

public final class ScannedDevice implements Advertisement {
    private final String name;
    private final short appearance;
    private final String address;
    private final BluetoothClass bluetoothClass;
    private final SparseArray<byte[]> manufacturerData;
    private final List<UUID> serviceUuids;

    public ScannedDevice(BluetoothDevice device, short appearance) {
        this.appearance = appearance;
        // The name, address and class are read once here, so later changes on the device are not
        // reflected.
        name = device.getName();
        address = device.getAddress();
        bluetoothClass = device.getBluetoothClass();
        // Each instance gets its own new, empty SparseArray.
        manufacturerData = new SparseArray<>();
        serviceUuids = kotlin.collections.CollectionsKt.emptyList();
    }

    @Override
    public SparseArray<byte[]> getManufacturerData() {
        return manufacturerData;
    }

    @Override
    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public short getRssi() {
        // Returns the appearance value given to the constructor as the RSSI.
        return appearance;
    }

    @Override
    public BluetoothClass getBluetoothClass() {
        return bluetoothClass;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }
}
