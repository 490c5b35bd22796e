/*
 * Defines the events the gratuity logic sends to a reader's state listener, with one sealed
 * subtype per outcome: ask the reader or the app for a tip, apply a final transaction, show a
 * limit error, cancel, or fail. Each subtype overrides toString with a fixed label, so log lines
 * leave out the transaction and builder.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.PaymentTransaction
import gratuity.AmountTiming
import card.reader.ReaderEvent
import card.reader.ReaderMessage
import card.reader.TlvMessage
import java.util.UUID

sealed class GratuityEffect : ReaderEvent {
    /**
     * Carries the TLV builder that GratuityManager has already filled with timeout and amount,
     * plus the tip style and currency exponent when the V2 command is used.
     */
    data class RequestGratuity(
        val transaction: PaymentTransaction,
        val request: AmountTiming,
        val amount: Int,
        val customAmountAllowed: Boolean,
        val requestBuilder: TlvMessage.TlvBuilder,
    ) : GratuityEffect() {
        override fun toString(): String {
            return "GratuityManager.RequestGratuity($request}"
        }
    }

    data class RequestInAppGratuity(
        val transaction: PaymentTransaction,
        val request: AmountTiming,
        val amount: Int,
        val customAmountAllowed: Boolean,
    ) : GratuityEffect() {
        override fun toString(): String {
            return "GratuityManager.RequestInAppGratuity($request}"
        }
    }

    data class SetGratuityValue(
        val transaction: PaymentTransaction,
    ) : GratuityEffect() {
        override fun toString(): String {
            return "GratuityManager.SetGratuityValue"
        }
    }

    /**
     * Pairs a translated message with a GratuityLimit that holds its own label, hint and bound
     * amount.
     */
    data class ShowErrorMessage(
        val transactionId: UUID,
        val message: String,
        val error: GratuityLimit,
        val kind: ReaderMessage,
    ) : GratuityEffect() {
        override fun toString(): String {
            return "GratuityManager.ShowErrorMessage($error)"
        }
    }

    data class CancelGratuity(
        val transactionId: UUID,
        val reason: PaymentError,
    ) : GratuityEffect() {
        override fun toString(): String {
            return "GratuityManager.CancelGratuity"
        }
    }

    data class GratuityFailed(
        val transactionId: UUID,
        val reason: PaymentError,
    ) : GratuityEffect() {
        override fun toString(): String {
            return "GratuityManager.Failed"
        }
    }
}
