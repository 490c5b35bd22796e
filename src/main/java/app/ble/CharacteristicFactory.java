/*
 * Creates CharacteristicCallback objects for a GATT characteristic: readable, writable, both,
 * streamable, and streamable plus writable. Writers take a chunk size and streamables take a
 * notify flag. DefaultImpls holds static bridges that apply a default chunk size chosen by bits in
 * mask.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicFactory {
   CharacteristicCallback createReadableWriteable(BluetoothGattCharacteristic characteristic, int chunkSize);

   CharacteristicCallback createStreamable(BluetoothGattCharacteristic characteristic, boolean notify);

   CharacteristicCallback createReadable(BluetoothGattCharacteristic characteristic);

   CharacteristicCallback createWritable(BluetoothGattCharacteristic characteristic, int chunkSize);

   CharacteristicCallback createStreamableWritable(BluetoothGattCharacteristic characteristic, boolean notify, int chunkSize);

   // Default-argument bridges: when the chunk size bit is set in the mask, a chunk size of 20 is used.
   final class DefaultImpls {
      /**
       * Any non-null marker throws UnsupportedOperationException before the factory is called.
       */
      public static CharacteristicCallback createReadableWriteableWithDefaults(CharacteristicFactory factory, BluetoothGattCharacteristic characteristic, int chunkSize, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createReadableWriteable");
         }
         // The bit value follows the parameter position: chunkSize is the second parameter, so its
         // bit is 2. For example, mask 2 with chunkSize 0 passes 20, and mask 0 with chunkSize 64
         // passes 64.
         return factory.createReadableWriteable(characteristic, (mask & 2) != 0 ? 20 : chunkSize);
      }

      public static CharacteristicCallback createStreamableWritableWithDefaults(CharacteristicFactory factory, BluetoothGattCharacteristic characteristic, boolean notify, int chunkSize, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createStreamableWritable");
         }
         // chunkSize is the third parameter here, so bit 4 is tested: mask 6 gives 20 and mask 2
         // keeps the given size. notify is passed unchanged whatever the mask.
         return factory.createStreamableWritable(characteristic, notify, (mask & 4) != 0 ? 20 : chunkSize);
      }

      public static CharacteristicCallback createWritableWithDefaults(CharacteristicFactory factory, BluetoothGattCharacteristic characteristic, int chunkSize, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createWritable");
         }
         // Same rule as the readable-writeable bridge: mask 3 passes 20 and mask 1 keeps
         // chunkSize.
         return factory.createWritable(characteristic, (mask & 2) != 0 ? 20 : chunkSize);
      }
   }
}
