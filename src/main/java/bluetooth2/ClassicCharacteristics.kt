/*
 * Exposes Logger2.classicBluetooth, a child of the bluetooth logger that is created on first
 * access.
 */
package bluetooth2

import app.logging.Logger2
import bluetooth.bluetooth

private val lazyCharacteristics: Logger2 by lazy {
    Logger2.bluetooth.get("ClassicCharacteristic")
}

val Logger2.Companion.classicBluetooth: Logger2 get() = lazyCharacteristics
