package app.cardpayment.statemachine

import app.logging.Logger

/**
 * scope is ignored. Every caller shares one "Transport" logger, created on first use.
 */
fun getTransportLogger(scope: Logger.LogScope): Logger = lazyLogger(scope)

private val loggerLazy = lazy { getViewModel(Logger).get("Transport") }

private fun lazyLogger(scope: Logger.LogScope): Logger = loggerLazy.value
