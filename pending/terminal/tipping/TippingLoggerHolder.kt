/*
 * Builds one shared logger on first use and returns it through getLogger.
 */
package terminal.tipping

import app.logging.Logger2 as Logger

private val lazyLogger = lazy { Logger.create("TerminalTippingPredefinedOptionsViewModel") }

fun Logger.Companion.getLogger(): Logger {
    return lazyLogger.value
}
