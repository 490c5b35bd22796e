/*
 * Starts and cancels classic Bluetooth discovery on the default adapter. When there is no adapter,
 * start reports false and stop does nothing.
 */
package bluetooth2;

import android.bluetooth.BluetoothAdapter;

public final class AndroidClassicScanner implements Scanner {

    @Override
    public boolean start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.startDiscovery() : false;
    }

    @Override
    public void stop() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

}
