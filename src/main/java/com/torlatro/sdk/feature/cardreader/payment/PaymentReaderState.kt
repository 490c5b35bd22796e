package com.torlatro.sdk.feature.cardreader.payment

import card.reader.AccessibilityMode
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.device.status.ConfigEntry
import card.reader.ContrastOption
import card.reader.ReaderSession
import card.reader.ReaderState
import cardpayment.SignatureInfo
import gratuity.AmountTiming

/**
 * What a payment ([CardReaderTransaction]) reads from the state of the reader it runs on: the
 * steps of the reader's payment for this [transaction], with the data each step carries.
 */
interface PaymentReaderState : ReaderState {
    val transaction: PaymentTransaction

    /** The reader took the payment up (amount, tip and installments settled). */
    interface Started : PaymentReaderState

    interface Authorizing : PaymentReaderState

    /** The card was presented or taken away: [session] tells how it was entered. */
    interface CardStatusChanged : PaymentReaderState {
        val session: ReaderSession
    }

    interface PinRequested : PaymentReaderState {
        /** how many digits the PIN has */
        val digits: Int
        val info: ConfigEntry
    }

    interface WrongPin : PaymentReaderState {
        val attemptsLeft: Boolean
    }

    /** The reader asks for a tip: [options] is how it is chosen, [amount] the percentage limit, [currency] whether a custom amount is allowed. */
    interface GratuityRequested : PaymentReaderState {
        val options: AmountTiming
        val amount: Int
        val currency: Boolean

        /** The reader cannot take this kind of tip: the user confirms to go on without it. */
        interface Confirmation : PaymentReaderState {
            val options: AmountTiming
        }

        /** The custom tip was out of bounds. */
        interface CustomAmount : PaymentReaderState {
            val customAmount: GratuityLimit
        }
    }

    interface InstallmentsRequested : PaymentReaderState {
        val options: List<InstallmentOption>
    }

    interface AccessibilityOptionsRequested : PaymentReaderState {
        val mode: AccessibilityMode
        val options: List<ContrastOption>
    }

    interface AccessibilityConfigured : PaymentReaderState

    interface SignatureRequested : PaymentReaderState {
        val signature: SignatureInfo
        val options: Label
    }

    /** The payment's result came back ([approval]: the backend's answer); the card may still be in the reader. */
    interface ResultReady : PaymentReaderState {
        val approval: TransactionRequest
    }

    interface CardStillInserted : PaymentReaderState {
        val session: ReaderSession
        val approval: TransactionRequest
    }

    /** The payment ended on the reader; [approval] is the backend's answer where the reader's state still holds it. */
    interface Completed : PaymentReaderState {
        val session: ReaderSession
        val approval: TransactionRequest?
    }

    /** A payment's end in failure: [getError] is also what the SDK's PaymentState.Errored reads (ReaderRegistry2). */
    interface Failed : PaymentReaderState, ReaderState.Failed {
        fun getError(): PaymentError
    }
}
