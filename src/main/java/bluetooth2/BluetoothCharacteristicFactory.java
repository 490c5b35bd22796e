/*
 * Creates a new ClassicConnection on each call, for the UUID asked for. Every connection gets the
 * same device and ConnectionLock that were given to the constructor.
 */
package bluetooth2;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import bluetooth.ConnectionLock;

public final class BluetoothCharacteristicFactory implements CharacteristicFactory {
    private final BluetoothDevice device;
    private final ConnectionLock listener;

    public BluetoothCharacteristicFactory(BluetoothDevice device, ConnectionLock listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public Characteristic createCharacteristic(UUID uuid) {
        return new ClassicConnection(device, uuid, listener);
    }
}
