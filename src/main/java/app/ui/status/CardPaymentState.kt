/*
 * States of one card payment, set by CardPaymentViewModel and rendered by CardPaymentFragment.
 * Processed carries the paid amount or null, Completed the result payload, Failed the failure to
 * show.
 */
package app.ui.status

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure

sealed class CardPaymentState {
    object Idle : CardPaymentState()
    object Started : CardPaymentState()
    object Loading : CardPaymentState()
    class Failed(val error: PaymentFailure) : CardPaymentState()
    class Processed(val amount: Long?) : CardPaymentState()
    class Completed(val payload: Transaction.ResultPayload) : CardPaymentState()
}
