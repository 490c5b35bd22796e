package com.torlatro.sdk.feature.cardreader.payment

/**
 * Tip status of a payment: Searching until a tip is chosen, Connected when the tip step is taken,
 * Failed carrying the tip step's timeout (TransactionStepper, PaymentFragment).
 */
sealed class ReaderStatus {
    object Searching : ReaderStatus()

    object Connected : ReaderStatus()

    class Failed(val timeoutMillis: Long) : ReaderStatus()
}
