package bluetooth

import app.logging.Logger

/**
 * Created on first access and reused by every later caller.
 */
private val bluetoothLazy = lazy { Logger.logger("Bluetooth") }

val Logger.Companion.bluetooth: Logger get() = bluetoothLazy.value
