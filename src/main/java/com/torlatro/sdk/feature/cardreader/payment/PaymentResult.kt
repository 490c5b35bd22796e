/*
 * Result event with one case: a text message for a transaction id, plus a private reader message
 * kind.
 */
package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderEvent
import card.reader.ReaderMessage
import java.util.UUID

internal sealed class PaymentResult : ReaderEvent {
    class PaymentResultMessage(val id: UUID, val message: String, private val kind: ReaderMessage) :
        PaymentResult()
}
