package bluetooth

import app.logging.Logger2

private val bleLazy = lazy { Logger2.bluetooth.get("Ble") }

/** The logger of the LE scanner and GATT layer, a child of the Bluetooth logger. */
val Logger2.Companion.ble: Logger2 get() = bleLazy.value
