package cardreader.pairing

import app.logging.Logger2

/** The readers-info loader's trace log (its instance: Logger.logger). */
class Logger private constructor(private val log: Logger2) {

    fun trace(message: String) = log.d(message)

    companion object {
        fun create(tag: String): Logger = Logger(Logger2.create(tag))
    }
}

private val readerSettingsLogLazy = lazy { Logger2.create("ReaderSettings") }

/** Parent log of the pairing machines; each machine takes a child tagged with its uuid. */
val Logger2.Companion.readerSettingsLog: Logger2 get() = readerSettingsLogLazy.value
