/*
 * Creates an app-level GattService from a platform service and a CharacteristicFactory.
 */
package app.ble;

import android.bluetooth.BluetoothGattService;

public interface GattServiceFactory {
   GattService createService(BluetoothGattService service, CharacteristicFactory factory);
}
