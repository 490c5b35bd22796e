package app.cardreader.state

import logging.Logger

/**
 * Created once on first access and returned for every LogScope receiver, so all sessions share one
 * logger.
 */
private val Logger.LogScope.reporter: Logger by lazy {
    Logger.create("DatecsTransactionFinishedReporter")
}

val Logger.LogScope.transactionFinishedReporter: Logger
    get() = reporter
