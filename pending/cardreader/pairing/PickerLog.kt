package cardreader.pairing

import com.torlatro.sdk.app.logging.Logger

/**
 * Created once, on first use of the logger property.
 */
private val loggerLazy = lazy { Logger.create("ReaderModelPicker") }

val Logger.Companion.logger: Logger get() = loggerLazy.value
