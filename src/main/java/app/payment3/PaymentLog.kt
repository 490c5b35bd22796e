package app.payment3

import app.logging.Logger2

private val paymentLogger by lazy { Logger2.create("Payment") }

/** The card payment view model's logger, created on first use. */
val Logger2.Companion.payment: Logger2
    get() = paymentLogger
