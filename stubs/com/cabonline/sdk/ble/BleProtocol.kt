package com.cabonline.sdk.ble

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Stand-in for the BLE meter library (not served): the library is not bundled, so opening a BLE
 * meter fails as it does without it at runtime, and the app reports BLE as unavailable.
 */
class BleProtocol(context: Context, device: BluetoothDevice) {
    init {
        throw NoClassDefFoundError("BLE meter library not bundled")
    }
}
