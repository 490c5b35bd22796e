package com.torlatro.sdk.feature.cardreader.payment

import cardpayment.PaymentDetails
import app.cardpayment.PaymentTransaction2
import java.util.UUID

abstract class PaymentTransaction {
    abstract fun getId(): UUID

    abstract fun getAmount(): Long

    abstract fun getReference(): TransactionReference

    abstract fun getStatus(): ReaderStatus

    abstract fun getDetails(): PaymentDetails

    abstract fun isManual(): Boolean

    abstract fun isSigned(): Boolean

    abstract fun isOnline(): Boolean

    companion object {
        /**
         * Callers only see the abstract type; the object returned is a PaymentTransaction2 built
         * from the same arguments, in the same order.
         */
        fun create(
            id: UUID,
            amount: Long,
            reference: TransactionReference,
            status: ReaderStatus,
            isManual: Boolean,
            isSigned: Boolean,
            isOnline: Boolean,
            details: PaymentDetails
        ): PaymentTransaction = PaymentTransaction2(id, amount, reference, status, isManual, isSigned, isOnline, details)
    }
}
