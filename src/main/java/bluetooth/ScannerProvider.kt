/*
 * Exposes a lazily created "Scanner" child of the bluetooth logger as a Logger2 extension
 * property.
 */
package bluetooth

import app.logging.Logger
import app.logging.Logger2

private val scannerLazy = lazy { Logger2.bluetooth.get("Scanner") }

val Logger2.Companion.scanner: Logger get() = scannerLazy.value
