/*
 * Extends bluetooth.GattService with callbacks that deliver a characteristic's data or error by
 * UUID, or remove it.
 */
package app.ble;

import java.io.Closeable;
import java.util.UUID;

import bluetooth.RemoteGattService;

public interface GattService extends bluetooth.GattService {
   void onCharacteristicError(UUID uuid, Throwable error);

   void removeCharacteristic(UUID uuid);

   void onCharacteristicData(UUID uuid, byte[] data);
}
