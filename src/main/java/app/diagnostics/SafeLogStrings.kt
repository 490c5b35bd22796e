package app.diagnostics

fun Any?.toSafeLogString(): String = LoggerKt.toSafeLogString(this)
