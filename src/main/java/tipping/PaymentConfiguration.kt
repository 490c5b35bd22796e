/*
 * Holds a shared twelve-hour cache duration and a lazily created PaymentConfiguration logger.
 */
package tipping

import app.logging.Logger2
import java.util.concurrent.TimeUnit

val cacheTimeMillis: Long = TimeUnit.HOURS.toMillis(12)

private val paymentConfigLazy = lazy {
    Logger2.get("PaymentConfiguration")
}

internal fun Logger2.Companion.getPaymentConfiguration(): Logger2 = paymentConfigLazy.value
