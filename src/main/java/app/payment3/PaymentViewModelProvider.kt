/*
 * Lazily creates one shared logger named "PaymentViewModel" and returns it on each call.
 */
package app.payment3

import app.logging.Logger2

object PaymentViewModelProvider {
    private val logger = lazy { Logger2.get("PaymentViewModel") }

    fun getPaymentViewModel(logScope: Logger2.Companion) = logger.value
}
