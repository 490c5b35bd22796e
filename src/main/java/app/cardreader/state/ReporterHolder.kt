/*
 * Provides one lazily created logger, shared by every caller, as transactionFinishedReporter.
 */
package app.cardreader.state

import app.logging.Logger2 as Logger

private val Logger.Companion.reporter: Logger by lazy {
    Logger.create("DatecsTransactionFinishedReporter")
}

val Logger.Companion.transactionFinishedReporter: Logger
    get() = reporter
