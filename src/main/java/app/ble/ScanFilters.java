/*
 * Converts the library's scan key into a platform ScanFilter, or null, and builds low-latency scan
 * settings.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.UUID;

import app.sdk.info.ApiLevel;
import app.sdk.info.ConnectionInfo;

public final class ScanFilters {
   public static final ScanFilter getScanFilter(bluetooth.ScanFilter key) {
      return buildFilter(key);
   }

   @SuppressLint("NewApi")
   public static final ScanSettings getScanSettings(ConnectionInfo info) {
      ScanSettings.Builder builder = new ScanSettings.Builder();
      builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
      // setMatchMode needs API level 23, hence the Marshmallow check and the NewApi suppression.
      if (info.isAtLeast(ApiLevel.Marshmallow)) {
         builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
      }

      return builder.build();
   }

   private static final ScanFilter buildFilter(bluetooth.ScanFilter key) {
      UUID serviceUuid = key.getServiceUuid();
      // A key with neither a service UUID nor an address yields null, which AndroidLeScanner logs
      // and treats as an unfiltered scan.
      if (serviceUuid != null || key.getAddress() != null) {
         ScanFilter.Builder builder = new ScanFilter.Builder();
         // Either part may be null: an address-only key gives a filter on the device address with
         // no service UUID.
         return builder.setServiceUuid(serviceUuid != null ? new ParcelUuid(serviceUuid) : null).setDeviceAddress(key.getAddress()).build();
      } else {
         return null;
      }
   }
}
