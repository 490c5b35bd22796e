/*
 * Builds a GattServiceImpl for each platform GATT service it is given, keeping no state of its
 * own.
 */
package app.ble;

import android.bluetooth.BluetoothGattService;

public final class GattServiceFactoryImpl implements GattServiceFactory {
   @Override
   public GattService createService(BluetoothGattService service, CharacteristicFactory factory) {
      // Each call returns a new GattServiceImpl.
      return new GattServiceImpl(service, factory);
   }
}
