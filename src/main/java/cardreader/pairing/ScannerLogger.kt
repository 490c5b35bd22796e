/*
 * Exposes one logger, lazily built by LoggerFactory2, through Logger2's companion.
 */
package cardreader.pairing

import app.logging.Logger2

private val lazyLogger = lazy(LoggerFactory2)

internal fun Logger2.Companion.getLogger(): Logger2 {
    return lazyLogger.value
}
