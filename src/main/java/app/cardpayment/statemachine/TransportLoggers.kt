package app.cardpayment.statemachine

import app.logging.Logger

/**
 * scope is ignored. Every caller shares one "Transport" logger, created on first use.
 */
fun getTransportLogger(scope: Logger.Companion): Logger = lazyLogger(scope)

private val loggerLazy = lazy { Logger.get("Transport") }

private fun lazyLogger(scope: Logger.Companion): Logger = loggerLazy.value
