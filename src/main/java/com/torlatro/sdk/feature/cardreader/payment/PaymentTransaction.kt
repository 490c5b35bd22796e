/*
 * Abstract model of a payment transaction: identity, amount, reference, reader status,
 * accessibility details and three flags. Instances are built through create, which returns a
 * PaymentTransaction2.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.AccessibilityMode
import app.cardpayment.PaymentTransaction2
import java.util.UUID

abstract class PaymentTransaction {
    abstract val id: UUID

    abstract val amount: Long

    abstract val reference: TransactionReference

    abstract val status: ReaderStatus

    abstract val details: AccessibilityMode

    abstract val isManual: Boolean

    abstract val isSigned: Boolean

    abstract val isOnline: Boolean

    companion object {
        /**
         * Arguments are passed to PaymentTransaction2 in this parameter order, with details last,
         * which differs from the order of the property declarations above.
         */
        fun create(
            id: UUID,
            amount: Long,
            reference: TransactionReference,
            status: ReaderStatus,
            isManual: Boolean,
            isSigned: Boolean,
            isOnline: Boolean,
            details: AccessibilityMode
        ): PaymentTransaction = PaymentTransaction2(id, amount, reference, status, isManual, isSigned, isOnline, details)
    }
}
