package app.diagnostics

/**
 * Kotlin callers' forms of LoggerKt's logging functions.
 */
fun Loggable.logDebug(message: String) = LoggerKt.logDebug(this, message)

fun Loggable.logInfo(message: String) = app.logging.Logger2.create(logTag).info(message)

fun Loggable.logWarning(message: String) = LoggerKt.logWarning(this, message)

fun Loggable.logError(message: String, error: Throwable? = null) = LoggerKt.logError(this, message, error)

fun createLogger(tag: String, prefix: String? = null): Loggable = LoggerKt.createLogger(tag, prefix)
