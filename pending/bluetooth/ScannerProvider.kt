package bluetooth

import app.logging.Logger

/**
 * Resolved from the bluetooth logger on first access, then reused.
 */
private val scannerLazy = lazy { Logger.bluetooth.get("Scanner") }

val Logger.Companion.scanner: Logger get() = scannerLazy.value
