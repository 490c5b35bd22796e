/*
 * Defines the single event that asks a reader to show a translated thank-you message for a
 * transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderEvent
import card.reader.ReaderMessage
import java.util.UUID

sealed class ThankYouEffect : ReaderEvent {
    data class ShowThankYou(
        val transactionId: UUID,
        val message: String,
        val kind: ReaderMessage,
    ) : ThankYouEffect()
}
