/*
 * Shares one lazily created logger, tagged ReaderModelPicker, through Logger.logger.
 */
package cardreader.pairing

import app.logging.Logger2 as Logger

private val loggerLazy = lazy { Logger.create("ReaderModelPicker") }

val Logger.Companion.logger: Logger get() = loggerLazy.value
