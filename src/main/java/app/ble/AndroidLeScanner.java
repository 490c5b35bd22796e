/*
 * Starts and stops Bluetooth LE scans through the platform's default adapter. A missing or
 * disabled adapter, or a missing LE scanner, makes start return false and stop do nothing. The
 * single optional filter reaches the platform only when the adapter supports offloaded filtering;
 * otherwise the scan runs with no filters.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import bluetooth.BluetoothProviderKt;
import kotlin.collections.CollectionsKt;
import app.logging.Logger2;

public final class AndroidLeScanner implements LeScanner {
   @Override
   public void stopScan(ScanCallback callback) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // Stopping is silent without an enabled adapter, so it is harmless for a scan that never
      // started.
      boolean enabled = adapter != null && adapter.isEnabled();
      if (enabled) {
         BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
         if (scanner != null) {
            scanner.stopScan(callback);
         }
      }

   }

   @Override
   public boolean startScan(ScanFilter filter, ScanSettings settings, ScanCallback callback) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null) {
         return false;
      } else if (!adapter.isEnabled()) {
         return false;
      } else {
         boolean offloadedFilteringSupported = adapter.isOffloadedFilteringSupported();
         List<ScanFilter> filters;
         // Without offloaded filtering the filter is dropped, so the platform does not narrow
         // results to it.
         if (offloadedFilteringSupported) {
            if (filter != null) {
               filters = CollectionsKt.listOf(filter);
            } else {
               BluetoothProviderKt.getBluetooth(Logger2.Companion).d("LE scanner started without filters. It may slowdown scanning", null);
               filters = null;
            }
         } else {
            filters = null;
         }

         BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
         boolean started;
         if (scanner != null) {
            scanner.startScan(filters, settings, callback);
            started = true;
         } else {
            started = false;
         }

         // true only means the request was handed to the platform scanner, not that any result has
         // arrived.
         return started;
      }
   }
}
