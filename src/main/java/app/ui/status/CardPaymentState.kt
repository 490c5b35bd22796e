package app.ui.status

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.m0_2

/**
 * Idle is the initial value. Processed.amount is null for payments without tipping.
 */
sealed class CardPaymentState {
    object Idle : CardPaymentState()
    object Started : CardPaymentState()
    object Loading : CardPaymentState()
    class Failed(val error: m0_2) : CardPaymentState()
    class Processed(val amount: Long?) : CardPaymentState()
    class Completed(val payload: Transaction.ResultPayload) : CardPaymentState()
}
