package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderEvent
import java.util.UUID

/**
 * Reader event carrying a transaction id and a numeric [code].
 */
sealed class ReaderCommandResult : ReaderEvent {

    /**
     * @param transactionId UUID of the transaction
     * @param code a return code
     */
    class ReaderCommandOutcome internal constructor(
        val transactionId: UUID, val code: Int
    ) : ReaderCommandResult()
}
