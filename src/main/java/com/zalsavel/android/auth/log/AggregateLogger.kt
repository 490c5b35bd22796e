package com.zalsavel.android.auth.log

/** Hands every line to each logger added. */
class AggregateLogger(vararg loggers: Logger) : Logger {
    private val loggers = loggers.toMutableList()

    fun add(logger: Logger) {
        loggers.add(logger)
    }

    override fun log(message: String, error: Throwable?) = loggers.forEach { it.log(message, error) }
}
