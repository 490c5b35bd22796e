package app.cardpayment

import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.util.UUID

/**
 * The payment request PaymentTransaction.create builds, before a payment config turns it into a
 * StandardPaymentTransaction.
 */
class PaymentTransaction2(
    override val id: UUID,
    override val amount: Long,
    override val reference: TransactionReference,
    override val status: ReaderStatus,
    override val isManual: Boolean,
    override val isSigned: Boolean,
    override val isOnline: Boolean,
    override val details: AccessibilityMode,
) : PaymentTransaction()
