/*
 * Streams one GATT characteristic's incoming data to any number of readers through a shared
 * StreamBuffer. Each subscribe opens its own cursor on the buffer. The first subscriber connects
 * the session and enables notifications, and also issues an initial read when notify is set.
 * Closing the last subscription disables notifications and disconnects. onData and onError write
 * into the buffer that every cursor reads.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import bluetooth.ByteSource;
import bluetooth.CursorHandle;
import bluetooth.StreamBuffer;
import bluetooth.Subscribable;
import bluetooth.WriterFactory;
import io.DataChunk;

public class CharacteristicSession implements Subscribable, CharacteristicCallback, bluetooth.ReadCharacteristic {
   private final BleConnection session;
   private final BluetoothGattCharacteristic characteristic;
   private final boolean notify;
   private final UUID uuid;
   private final StreamBuffer channel;
   /**
    * Live subscription count, also used as the monitor. Each count change and its connect or
    * teardown steps happen as one unit.
    */
   private final AtomicInteger subscribers;

   public CharacteristicSession(BleConnection session, BluetoothGattCharacteristic characteristic, WriterFactory factory, boolean notify) {
      this.session = session;
      this.characteristic = characteristic;
      this.notify = notify;
      this.uuid = characteristic.getUuid();
      // The notify flag shapes the buffer and also decides whether the first subscribe reads the
      // characteristic.
      this.channel = factory.create(notify);
      this.subscribers = new AtomicInteger();
   }

   public static final void unsubscribe(CharacteristicSession session) {
      session.decrementSubscribers();
   }

   public static final StreamBuffer getChannel(CharacteristicSession session) {
      return session.channel;
   }

   private final void decrementSubscribers() {
      synchronized (this.subscribers) {
         // Only the drop to 0 tears down: with two subscribers, the first close leaves 1 and the
         // second reaches 0.
         if (this.subscribers.decrementAndGet() == 0) {
            this.session.setNotification(this.characteristic, false);
            this.session.disconnectGatt();
         }
      }

   }

   @Override
   public final void onData(byte[] bytes) {
      this.channel.write(bytes, 0, bytes.length);
   }

   @Override
   public void onError(Throwable throwable) {
      this.channel.error(throwable);
   }

   @Override
   public void onComplete() {
      // The stream ends only through close or onError; a completion callback throws instead of
      // ending the buffer.
      throw new AssertionError("Should never be called");
   }

   @Override
   public void close() throws IOException {
      // Closes the shared buffer, which affects every open Subscription, not just one reader.
      this.channel.close();
   }

   @Override
   public final UUID getUuid() {
      return this.uuid;
   }

   // The V2 reader's transport reads a notifying characteristic as a ReadCharacteristic.
   @Override
   public ByteSource openReader() {
      return this.subscribe();
   }

   @Override
   public final ByteSource subscribe() {
      Subscription subscription = new Subscription();
      // The Subscription's field initialiser has already opened its cursor, so the cursor exists
      // before the connection starts and the initial read is issued.
      synchronized (this.subscribers) {
         // Only the change from 0 to 1 connects; later subscribers share the running
         // notifications.
         if (this.subscribers.incrementAndGet() == 1) {
            this.session.connect();
            this.session.setNotification(this.characteristic, true);
            if (this.notify) {
               this.session.readCharacteristic(this.characteristic);
            }
         }
      }
      return subscription;
   }

   public final class Subscription implements ByteSource {
      /**
       * Each Subscription owns one cursor on the shared buffer, opened when it is constructed.
       */
      public final CursorHandle readChannel = CharacteristicSession.getChannel(CharacteristicSession.this).openCursor();

      @Override
      public void close() {
         // The count drops only when removeCursor returns true; a false result leaves the
         // subscriber count unchanged.
         if (CharacteristicSession.getChannel(CharacteristicSession.this).removeCursor(this.readChannel)) {
            CharacteristicSession.unsubscribe(CharacteristicSession.this);
         }

      }

      @Override
      public DataChunk read() {
         // Reads through this subscription's own cursor rather than a shared read position.
         return CharacteristicSession.getChannel(CharacteristicSession.this).read(this.readChannel);
      }
   }
}
