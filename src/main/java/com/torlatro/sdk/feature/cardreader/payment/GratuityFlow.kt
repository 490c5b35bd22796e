/*
 * Declares the callbacks a gratuity flow receives, which are transaction state transitions and
 * flow state changes. It also declares the FlowState values the flow reports: a final transaction,
 * or a prompt with an optional detail line. The companion is itself a function, so
 * GratuityFlow(tracker, observable, dispatcher) builds a CardPaymentTracker.
 */
package com.torlatro.sdk.feature.cardreader.payment

import analytics.dispatch.EventTracker2
import com.torlatro.android.entities.UserConfig
import app.observable.Observable
import app.thread.Dispatcher

interface GratuityFlow {
    sealed class FlowState {
        data class ResultState(val result: PaymentTransaction) : FlowState()
        data class Prompt(val message: String, val cancellable: Boolean) : FlowState()
        data class PromptWithDetail(val message: String, val cancellable: Boolean, val detail: String?) : FlowState()
    }

    fun onTransactionUpdate(previous: Transaction.State, current: Transaction.State)

    fun onStateChanged(state: FlowState)

    companion object GratuityFlowFactory :
        (EventTracker2, Observable<UserConfig>, Dispatcher) -> GratuityFlow {
        override fun invoke(
            tracker: EventTracker2,
            observable: Observable<UserConfig>,
            dispatcher: Dispatcher,
        ): GratuityFlow = CardPaymentTracker(tracker, observable, dispatcher)
    }
}
