/*
 * Turns a platform ScanResult into the library's Advertisement view. Name, address, RSSI, device
 * class, manufacturer data and service UUIDs are all read once at construction. Missing
 * scan-record parts become empty collections rather than null, while a result with no device or no
 * address is rejected with IllegalArgumentException.
 */
package app.ble;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import bluetooth.Advertisement;
import kotlin.collections.CollectionsKt;

public final class ScanResultInfo implements Advertisement {
   private final BluetoothClass bluetoothClass;
   /**
    * Narrowed from the platform's int; RSSI values in dBm fit in a short, so -70 stays -70.
    */
   private final short rssi;
   private final String address;
   private final SparseArray<byte[]> manufacturerData;
   private final String name;
   private final List<UUID> serviceUuids;

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public short getRssi() {
      return this.rssi;
   }

   @Override
   public String getAddress() {
      return this.address;
   }

   @Override
   public BluetoothClass getBluetoothClass() {
      return this.bluetoothClass;
   }

   @Override
   public SparseArray<byte[]> getManufacturerData() {
      return this.manufacturerData;
   }

   @Override
   public List<UUID> getServiceUuids() {
      return this.serviceUuids;
   }

   public ScanResultInfo(ScanResult scanResult) {
      ScanRecord scanRecord = scanResult.getScanRecord();
      String deviceName;
      // Prefers the name in the scan record, falls back to the device's own name, and stays null
      // when neither exists.
      if (scanRecord == null || (deviceName = scanRecord.getDeviceName()) == null) {
         BluetoothDevice device = scanResult.getDevice();
         if (device != null) {
            deviceName = device.getName();
         } else {
            deviceName = null;
         }
      }
      this.name = deviceName;

      // Only a device with a non-null address reaches the return; every other path ends at the
      // throw, so no half-built object escapes.
      BluetoothDevice device = scanResult.getDevice();
      if (device != null) {
         String deviceAddress = device.getAddress();
         if (deviceAddress != null) {
            this.address = deviceAddress;
            this.rssi = (short) scanResult.getRssi();
            this.bluetoothClass = scanResult.getDevice().getBluetoothClass();

            ScanRecord dataRecord = scanResult.getScanRecord();
            SparseArray<byte[]> specificData;
            // A missing record or missing data gives an empty SparseArray, so getManufacturerData
            // never returns null.
            if (dataRecord == null || (specificData = dataRecord.getManufacturerSpecificData()) == null) {
               specificData = new SparseArray<>();
            }
            this.manufacturerData = specificData;

            ScanRecord uuidRecord = scanResult.getScanRecord();
            List<ParcelUuid> parcelUuids;
            List<UUID> uuids;
            if (uuidRecord != null && (parcelUuids = uuidRecord.getServiceUuids()) != null) {
               // For a list, collectionSizeOrDefault gives its size, used as the initial capacity;
               // each ParcelUuid is unwrapped in advertised order.
               uuids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parcelUuids, 10));
               for (ParcelUuid uuid : parcelUuids) {
                  uuids.add(uuid.getUuid());
               }
            } else {
               // Kotlin's emptyList is immutable, so callers should treat getServiceUuids as
               // read-only.
               uuids = CollectionsKt.emptyList();
            }
            this.serviceUuids = uuids;
            return;
         }
      }
      throw new IllegalArgumentException();
   }
}
