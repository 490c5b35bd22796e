/*
 * Caches one BLE connection for a Bluetooth device and creates it lazily when services are
 * requested. getPeripheral first returns a cached connection that is still connected. Otherwise it
 * scans for an unbonded device, then, under the lock, re-checks the cache, takes a slot from the
 * shared connection limiter and calls the connector. An observer registered in the constructor
 * reacts to controller state: Disabled or Stopped marks the peripheral stopped and tears the
 * connection down, and Working clears the flag. While the peripheral is stopped, getPeripheral
 * throws IOException.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import bluetooth.ConnectionLock;
import bluetooth.DeviceController;
import bluetooth.GattService;
import bluetooth.ScanEvent;
import bluetooth.ScanFilterMode;
import bluetooth.ScanIterator;
import bluetooth.ScanFilter;
import bluetooth.ScanSource;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.observable.Observer;
import app.thread.Dispatcher;

public final class BlePeripheral implements GattScanner {
   public final String address;
   /**
    * Volatile so the unlocked fast path in getPeripheral sees a stop made by the observer.
    */
   public volatile boolean isStopped;
   /**
    * Written only while holding lock, in getPeripheral and in the observer, but read without it on
    * the fast path.
    */
   public volatile BleConnection peripheral;
   public final ReentrantLock lock;
   /**
    * Used only for devices that are not bonded, with lookupKey as the scan filter.
    */
   public final ScanSource deviceLookup;
   public final ScanFilter lookupKey;
   /**
    * A slot is taken before each connector call; getPeripheral gives it back only when the
    * connector throws.
    */
   public final ConnectionLock connectionLimiter;
   /**
    * Receives the device name, or its address when the name is null, and returns the new
    * connection.
    */
   public final Function1<String, BleConnection> connector;
   public final BluetoothDevice device;

   @Override
   public String getAddress() {
      return this.address;
   }

   @Override
   public void setShutdownListener(Function0<Unit> block) {
      // With no connection the block runs at once, so the caller is still notified when nothing is
      // connected.
      BleConnection connection = this.peripheral;
      if (connection != null) {
         connection.setListener(block);
      } else if (block != null) {
         block.invoke();
      }

   }

   @Override
   public List<GattService> getServices() throws IOException, InterruptedException {
      return this.getPeripheral().discoverServices();
   }

   /**
    * Throws IOException when stopped, when an unbonded device is not seen within 40 seconds, or
    * when no limiter slot frees within 5 seconds; connector failures propagate after their slot is
    * released.
    */
   public final BleConnection getPeripheral() throws IOException {
      if (this.isStopped) {
         throw new IOException("Peripheral is stopped");
      }
      // Fast path without the lock: a cached connection that no longer reports connected is
      // ignored and replaced below.
      BleConnection cached = this.peripheral;
      if (cached != null) {
         if (!cached.isConnected()) {
            cached = null;
         }
         if (cached != null) {
            return cached;
         }
      }

      // Devices not bonded are looked up by a scan first
      if (this.device.getBondState() != BluetoothDevice.BOND_BONDED) {
         // Scans for this device's address and waits up to 40 seconds in poll for a matching
         // event.
         ScanIterator iterator = this.deviceLookup.startScan(this.lookupKey);
         ScanEvent event = null;
         try {
            // poll may throw TimeoutException without declaring it
            if (false) {
               // The unreachable throw lets javac accept the catch of the checked TimeoutException
               // below.
               throw new TimeoutException();
            }
            event = iterator.poll(40L, TimeUnit.SECONDS);
         } catch (TimeoutException e) {
         } catch (Throwable e) {
            // Any other failure closes the iterator with the error attached through closeFinally,
            // then is rethrown.
            try {
               throw e;
            } finally {
               CloseableKt.closeFinally(iterator, e);
            }
         }
         // The normal path closes the iterator too, whether or not an event arrived.
         CloseableKt.closeFinally(iterator, null);
         if (event == null) {
            throw new IOException("The device lookup failed");
         }
      }

      // While this thread scanned, another may have connected or the observer may have stopped the
      // peripheral, so both are read again under the lock.
      Lock peripheralLock = this.lock;
      peripheralLock.lock();
      BleConnection created;
      try {
         if (this.isStopped) {
            throw new IOException("Peripheral is stopped");
         }

         BleConnection current = this.peripheral;
         if (current != null) {
            BleConnection working = null;
            if (current.isConnected()) {
               working = current;
            }
            if (working != null) {
               return working;
            }
         }

         // Waits up to 5 seconds for a slot in the shared limiter; failing that is reported as a
         // GATT connection timeout.
         if (!this.connectionLimiter.lock("BlePeripheral", 5L, TimeUnit.SECONDS)) {
            throw new IOException("GATT connection timeout");
         }

         try {
            String name = this.device.getName();
            created = this.connector.invoke(name == null ? this.device.getAddress() : name);
            this.peripheral = created;
         } catch (Exception e) {
            this.connectionLimiter.unlock();
            throw e;
         }
      } finally {
         peripheralLock.unlock();
      }

      return created;
   }

   @SuppressWarnings("unchecked")
   public BlePeripheral(DeviceController controller, Dispatcher dispatcher, BluetoothDevice device, ScanSource deviceLookup, ConnectionLock connectionLimiter, Function1<? super String, ? extends BleConnection> connector) {
      this.device = device;
      this.deviceLookup = deviceLookup;
      this.connectionLimiter = connectionLimiter;
      this.connector = (Function1<String, BleConnection>) connector;
      this.lock = new ReentrantLock();
      // Matches LE advertisements from this device's address only; getPeripheral uses it for
      // unbonded devices.
      this.lookupKey = new ScanFilter.Builder(ScanFilterMode.LowEnergy).setAddress(device.getAddress()).build();
      this.address = device.getAddress();
      controller.getState().addObserverWithContext(new Observer() {
         @Override
         public void onEvent(Object o) {
            DeviceController.State event = (DeviceController.State) o;
            // Both teardown branches set the flag and clear the cache under the lock. A
            // getPeripheral call that takes the lock afterwards sees the flag and throws instead
            // of installing a connection. Disabled closes the GATT, while Stopped calls shutdown.
            if (event instanceof DeviceController.State.Disabled) {
               Lock stateLock = BlePeripheral.this.lock;
               stateLock.lock();

               try {
                  BlePeripheral.this.isStopped = true;
                  BleConnection connection = BlePeripheral.this.peripheral;
                  if (connection != null) {
                     connection.closeGatt();
                  }

                  BlePeripheral.this.peripheral = null;
               } finally {
                  stateLock.unlock();
               }
            } else if (event instanceof DeviceController.State.Stopped) {
               Lock stateLock = BlePeripheral.this.lock;
               stateLock.lock();

               try {
                  BlePeripheral.this.isStopped = true;
                  BleConnection connection = BlePeripheral.this.peripheral;
                  if (connection != null) {
                     connection.shutdown();
                  }

                  BlePeripheral.this.peripheral = null;
               } finally {
                  stateLock.unlock();
               }
            } else if (event instanceof DeviceController.State.Working) {
               // Only the flag is cleared; the next getPeripheral call reconnects on demand, and a
               // volatile write needs no lock.
               BlePeripheral.this.isStopped = false;
            }

         }
      }, dispatcher);
   }
}
