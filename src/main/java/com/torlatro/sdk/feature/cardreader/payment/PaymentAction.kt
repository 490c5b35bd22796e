/*
 * Events a payment flow passes to a reader; each one is also a ReaderEvent. Every event except
 * TransactionCreated names its transaction by UUID, and TransactionCreated carries the whole
 * PaymentTransaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.CardRecordGroups
import app.cardpayment.Label
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardpayment.AccessibilityMode
import card.reader.ContrastOption
import card.reader.ReaderEvent
import card.reader.ReaderMessage
import java.util.UUID

sealed class PaymentAction : ReaderEvent {
    class TransactionCreated(val transaction: PaymentTransaction) : PaymentAction()

    class ReaderUpdated(val id: UUID, val status: TransactionRequest) : PaymentAction()

    /**
     * type is private, so receivers outside this class can read tag, reader and status but not the
     * ReaderMessage.
     */
    class PaymentUpdated(
        val id: UUID,
        val tag: String,
        val reader: Label,
        val status: TransactionRequest,
        private val type: ReaderMessage
    ) : PaymentAction()

    class ReaderFailed(val id: UUID, val config: CardRecordGroups) : PaymentAction()

    class ErrorOccurred(val id: UUID, val error: PaymentError) : PaymentAction()

    class ReaderConnected(val id: UUID, val event: AccessibilityMode) : PaymentAction()

    class AccessibilityConfigured(val id: UUID, val event: AccessibilityMode, val result: ContrastOption) : PaymentAction()

    class TransactionCancelled(val id: UUID) : PaymentAction()

    /**
     * Emitted by PaymentReaderRegistry.ReaderSession two seconds after a PaymentListener state,
     * unless a later state cancels the timer first.
     */
    class TransactionCompleted(val id: UUID) : PaymentAction()
}
