/*
 * Hands out one shared Transport logger, created on first request and reused by every caller.
 */
package app.cardpayment.statemachine

import app.logging.Logger
import app.logging.Logger2

fun getTransportLogger(scope: Logger2.Companion): Logger = lazyLogger(scope)

private val loggerLazy = lazy { Logger.get("Transport") }

private fun lazyLogger(scope: Logger2.Companion): Logger = loggerLazy.value
