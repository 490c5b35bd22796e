/*
 * Defines the two gratuity outcomes a reader event can carry: a cancel for a transaction, or an
 * error with a message and a display kind.
 */
package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderEvent
import card.reader.ReaderMessage
import java.util.UUID

sealed class GratuityResult : ReaderEvent {
    data class GratuityCancelled(val transactionId: UUID) : GratuityResult()
    data class GratuityError(
        val transactionId: UUID,
        val message: String,
        val kind: ReaderMessage,
    ) : GratuityResult()
}
