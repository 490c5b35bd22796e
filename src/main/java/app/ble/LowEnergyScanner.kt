/*
 * Connects BaseScanner to a platform LE scanner. Start and stop go straight to the injected
 * scanner with a single shared callback. Results arriving on that callback are posted through the
 * dispatcher before they reach addDevice, removeDevice or setError. Starting returns whether the
 * hardware scan began and logs either outcome.
 */
package app.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import app.logging.Logger2
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import bluetooth.CommandingController
import bluetooth.ScanFilter
import bluetooth.scanner
import java.io.IOException

class LowEnergyScanner(
    commandingController: CommandingController,
    dispatcher: Dispatcher,
    private val scanner: LeScanner = AndroidLeScanner(),
    config: BluetoothConfig,
    private val settings: ScanSettings = ScanFilters.getScanSettings(config.apiLevel)
) : BaseScanner(commandingController, dispatcher, config.clock()) {
    /**
     * Start and stop both use this one instance, which lets stopScan name the scan it ends.
     */
    private val callback: ScanCallback = LeScanCallback(dispatcher, this)

    override fun startHardwareScan(filter: ScanFilter?): Boolean {
        // A null filter stays null here instead of being converted.
        return if (scanner.startScan(filter?.let(ScanFilters::getScanFilter), settings, callback)) {
            Logger2.scanner.info("LE scanner started")
            true
        } else {
            Logger2.scanner.error("Error starting LE scanner")
            false
        }
    }

    override fun stopHardwareScan() {
        scanner.stopScan(callback)
        Logger2.scanner.info("LE scanner stopped")
    }

    private class LeScanCallback(
        private val dispatcher: Dispatcher,
        private val scanner: LowEnergyScanner
    ) : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return

            // First-match and all-matches results both add the device. Match-lost removes it only
            // when the result carries a device. Any other callback type is ignored.
            when (callbackType) {
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanSettings.CALLBACK_TYPE_FIRST_MATCH -> {
                    dispatcher.post { scanner.addDevice(ScanResultInfo(result)) }
                }
                ScanSettings.CALLBACK_TYPE_MATCH_LOST -> {
                    if (result.device != null) {
                        dispatcher.post { scanner.removeDevice(ScanResultInfo(result)) }
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // A scan that is already running is not reported as an error
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) return
            dispatcher.post {
                scanner.setError(IOException("Scan failed with code: $errorCode"))
            }
        }
    }
}
