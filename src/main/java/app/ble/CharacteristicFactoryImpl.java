/*
 * Implements CharacteristicFactory by wrapping each characteristic in a new channel object. Every
 * channel shares the BleConnection and WriterFactory given at construction. The method called
 * picks which reading, writing or streaming class is built, and chunk size and notify flag pass
 * straight through.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import bluetooth.WriterFactory;

public final class CharacteristicFactoryImpl implements CharacteristicFactory {
   /**
    * Shared by every channel this factory creates, so they all use one connection.
    */
   private final BleConnection session;
   /**
    * Passed on to each channel; CharacteristicSession uses it to build its stream buffer from the
    * notify flag.
    */
   private final WriterFactory characteristics;

   @Override
   public CharacteristicCallback createReadable(BluetoothGattCharacteristic characteristic) {
      return new DataChannel(this.session, characteristic, this.characteristics);
   }

   @Override
   public CharacteristicCallback createReadableWriteable(BluetoothGattCharacteristic characteristic, int chunkSize) {
      return new WriteChannel(this.session, characteristic, this.characteristics, chunkSize);
   }

   @Override
   public CharacteristicCallback createStreamable(BluetoothGattCharacteristic characteristic, boolean notify) {
      // Streamable channels connect on their first subscribe and disconnect when the last
      // subscription closes.
      return new CharacteristicSession(this.session, characteristic, this.characteristics, notify);
   }

   @Override
   public CharacteristicCallback createStreamableWritable(BluetoothGattCharacteristic characteristic, boolean notify, int chunkSize) {
      return new ChunkedCharacteristicWriter(this.session, characteristic, this.characteristics, notify, chunkSize);
   }

   @Override
   public CharacteristicCallback createWritable(BluetoothGattCharacteristic characteristic, int chunkSize) {
      return new CharacteristicWriter(this.session, characteristic, this.characteristics, chunkSize);
   }

   public CharacteristicFactoryImpl(BleConnection session, WriterFactory characteristics) {
      this.session = session;
      this.characteristics = characteristics;
   }
}
