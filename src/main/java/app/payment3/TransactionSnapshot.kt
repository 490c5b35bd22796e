/*
 * A read-only snapshot of a transaction, its reader and the accessibility modes on offer. It
 * serves as the SelectAccessibilityModeEvent state and also as a
 * PaymentViewModelImpl.TransactionHolder.
 */
package app.payment3

import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import gratuity.AmountTiming
import app.payment3.CardReaderPayment.PaymentEventState.SelectAccessibilityModeEvent
import card.reader.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.Transaction

class TransactionSnapshot(
    override val paymentTransaction: PaymentTransaction,
    override val reader: ReaderDescriptor,
    override val accessibilityModes: List<AccessibilityMode>,
    override val transaction: Transaction,
    val timing: AmountTiming? = null,
    val count: Int? = null,
    val verified: Boolean? = null
) : SelectAccessibilityModeEvent, PaymentViewModelImpl.TransactionHolder {
    /**
     * Returns the state name only, so logs leave out the transaction details.
     */
    override fun toString() = "SelectAccessibilityMode"
}
