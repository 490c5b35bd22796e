/*
 * Abstracts starting and stopping an LE scan; startScan reports whether the scan request was
 * handed off.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

public interface LeScanner {
   boolean startScan(ScanFilter filter, ScanSettings settings, ScanCallback callback);

   void stopScan(ScanCallback callback);
}
