/*
 * Exposes a lazily created "Bluetooth" logger as an extension property on Logger2's companion.
 */
package bluetooth

import app.logging.Logger
import app.logging.Logger2

private val bluetoothLazy = lazy { Logger2.create("Bluetooth") }

val Logger2.Companion.bluetooth: Logger get() = bluetoothLazy.value
