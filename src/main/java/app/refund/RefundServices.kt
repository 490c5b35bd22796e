/*
 * Lazily creates one shared "Refund" logger for Logger2 callers.
 */
@file:JvmName("RefundServices")

package app.refund

import app.logging.Logger2

private val lazyRefunds = lazy {
    Logger2.create("Refund")
}

fun Logger2.Companion.refundLogger() = lazyRefunds.value
