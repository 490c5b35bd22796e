package app.ble;

import android.bluetooth.BluetoothGattService;

public final class GattServiceFactoryImpl implements GattServiceFactory {
   @Override
   public GattService createService(BluetoothGattService service, CharacteristicFactory factory) {
      // Each call returns a new GattService2.
      return new GattService2(service, factory);
   }
}
