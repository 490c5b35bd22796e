package printer.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks for Bluetooth printer discovery and for losing the connection.
 */
public interface DeviceSearchListener {

    void onDeviceFound(BluetoothDevice device);
    void onDisconnected();
}
