/*
 * Reader event reporting a transaction's outcome by UUID, with approval defaulting to false.
 */
package app.cardpayment

import card.reader.ReaderEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import java.util.UUID

class TransactionResult(val id: UUID, val status: PaymentError, val isApproved: Boolean = false) : ReaderEvent
