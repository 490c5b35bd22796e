package com.torlatro.sdk.feature.cardreader.payment

import card.reader.AccessibilityMode
import app.cardpayment.CardRecordGroups
import app.cardpayment.PaymentTransaction
import card.reader.ContrastOption
import card.reader.ReaderEvent
import java.util.UUID

/** What a payment tells the reader it runs on (through [card.reader.ReaderStateListener.onEvent]). */
sealed class PaymentReaderMessage : ReaderEvent {
    class StartPayment(val transaction: PaymentTransaction) : PaymentReaderMessage()
    class CancelPayment(val id: UUID, val error: PaymentError) : PaymentReaderMessage()
    class SignatureCaptured(val id: UUID, val groups: CardRecordGroups) : PaymentReaderMessage()
    class StartAccessibilityMode(val id: UUID, val mode: AccessibilityMode) : PaymentReaderMessage()
    class SetAccessibilityOption(val id: UUID, val mode: AccessibilityMode, val contrast: ContrastOption?) : PaymentReaderMessage()
    class SkipAccessibility(val id: UUID) : PaymentReaderMessage()
}
