package printer.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks of a Bluetooth meter search: a device found, and the search over (found or not).
 */
public interface DeviceSearchListener {

    void onDeviceFound(BluetoothDevice device);
    void onSearchFailed();
}
