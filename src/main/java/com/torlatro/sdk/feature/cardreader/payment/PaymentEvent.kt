/*
 * Events that sessions send to a reader's state listener: a created transaction to continue with,
 * an installment prompt with its options and text, a chosen option for a transaction id, or a
 * failure carrying a PaymentError.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.InstallmentOption
import app.cardpayment.PaymentTransaction
import card.reader.ReaderEvent
import card.reader.ReaderMessage
import java.util.UUID

internal sealed class PaymentEvent : ReaderEvent {
    class TransactionReady(val id: UUID, val transaction: InstallmentOption) : PaymentEvent()
    class TransactionCreated(val transaction: PaymentTransaction) : PaymentEvent()
    class PromptRequest(
        val id: UUID,
        val transactions: List<InstallmentOption>,
        val message: String,
        private val kind: ReaderMessage
    ) : PaymentEvent()

    class PaymentFailure(val id: UUID, val error: PaymentError) : PaymentEvent()
}
