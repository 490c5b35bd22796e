/*
 * Reader events tied to a transaction UUID: cancelled, completed, or status changed with a status
 * string and a private reader message.
 */
package app.cardpayment

import card.reader.ReaderEvent
import card.reader.ReaderMessage
import java.util.UUID

sealed class TransactionEvent : ReaderEvent {

    class TransactionCancelled(val id: UUID) : TransactionEvent()

    class TransactionCompleted(val id: UUID) : TransactionEvent()

    class TransactionStatusChanged(val id: UUID, val status: String, private val message: ReaderMessage) : TransactionEvent()
}
