package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.PaymentTransaction
import gratuity.TransactionValidator

/**
 * Decides what a chosen tip does to a payment (TransactionStepper): keep it, take the tip, or
 * refuse an amount below or above the tip limits.
 */
interface ReaderCommandFactory {

    fun createAction(transaction: PaymentTransaction, timestamp: Long?): ReaderAction

    /** Each action holds the payment it was decided for as [transaction]. */
    sealed class ReaderAction(val transaction: PaymentTransaction) {
        class Single(transaction: PaymentTransaction) : ReaderAction(transaction)

        /** [updated] is the payment with no tip taken. */
        class Replace(val updated: PaymentTransaction, transaction: PaymentTransaction) : ReaderAction(transaction)

        /** [updated] is the payment with the tip taken. */
        class Updated(val updated: PaymentTransaction, transaction: PaymentTransaction) : ReaderAction(transaction)

        class AmountTooLow(val amount: Long, transaction: PaymentTransaction) : ReaderAction(transaction)

        class AmountTooHigh(val amount: Long, transaction: PaymentTransaction) : ReaderAction(transaction)
    }

    companion object {
        @JvmField
        val factory = Factory

        object Factory {
            fun create(): ReaderCommandFactory = TransactionStepper(TransactionValidator.default())
        }
    }
}
