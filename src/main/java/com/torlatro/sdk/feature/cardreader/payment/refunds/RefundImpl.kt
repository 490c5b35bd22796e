/*
 * Drives one refund through a state machine that runs from Initial to WaitingConfirmation to
 * Refunding, then ends in Completed or Failed. Callers push events through send, which reduces the
 * current state on the dispatcher and logs each transition. The handler passed to
 * MutableValue.create, mutate, watches for the step into Refunding and only then builds and posts
 * the refund request. The network response comes back through the private callback, which wraps it
 * in a result event and feeds it to send again, so the final state is set by the same reduction
 * path. Completed and Failed ignore every later event.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import app.http.NetworkClientFactory
import app.http2.ApiConfig
import app.http2.PaymentAction
import app.logging.Logger2
import app.refund.refundLogger
import app.refund.refundsManagerLogger
import app.observable.MutableValue
import app.sdk.info.AppInfo
import app.sdk.info.ConnectionInfo
import app.thread.Dispatcher
import card.reader.Translations
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventConfirm
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventFail
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventStart
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventResult.RefundEventResultCompleted
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventResult.RefundEventResultFailed
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState as State
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateCompleted
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateFailed
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateInitial
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateRefunding
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateWaitingConfirmation
import emv.RefundBuilder
import java.util.UUID

/**
 * [Refund] implementation.
 */
internal class RefundImpl(
    private val client: NetworkClientFactory,
    private val cardReader: Translations,
    private val refundInfo: RefundInfo,
    private val context: AppInfo,
    private val session: ConnectionInfo,
    private val platform: LocationInfo,
    private val dispatcher: Dispatcher = TransactionsManagerApi.scope,
) : RefundProcess {
    /** Refund Callback */
    private val callback = object : RefundStore.RefundCallback<RefundPayload, RefundFailureReason> {

        /** Sends the failed result action. */
        override fun onFailure(reason: RefundFailureReason) = send(RefundEventResultFailed(reason))

        /** Sends the completed result action. */
        override fun onSuccess(payload: RefundPayload) = send(RefundEventResultCompleted(payload))
    }

    /** Transaction reference associated with the payment. */
    private val transactionReference: TransactionReference = refundInfo.reference

    /** Refund id. */
    private val refundId: UUID = refundInfo.id

    /** The model describing the current state. */
    override val state: MutableValue<State> = MutableValue.create(RefundStateInitial, this::mutate)

    /** The id identifying the Refund process. */
    override val id: UUID get() = refundId

    /** Applies the action to the current state on the dispatcher. */
    override fun send(action: RefundEvent) {
        // The reduction runs inside dispatcher.dispatch rather than inline, and the default
        // dispatcher is TransactionsManagerApi.scope.
        dispatcher.dispatch {
            // reduce returns the same state instance for events the current state does not handle;
            // for example, RefundEventConfirm sent while in Initial falls to the else branch and
            // leaves Initial unchanged.
            state.update { model ->
                val updated = reduce(model, action)
                // Logs before and after on every event, including the ones that change nothing.
                Logger2.refundLogger().log("State $model -> $updated. Action: $action")
                // The value returned from the lambda becomes the new state.
                updated
            }
        }
    }

    /** Called on state changes; requests the refund when entering the refunding state. */
    private fun mutate(old: State, new: State) = when {
        // Only the edge into Refunding triggers a request. Refunding is entered only from
        // WaitingConfirmation, and it leaves only for a terminal state, so each instance sends at
        // most one request.
        old !is RefundStateRefunding && new is RefundStateRefunding -> requestRefund(refundInfo, callback)
        else -> Unit
    }

    /** Requests a Refund. */
    fun requestRefund(info: RefundInfo, callback: RefundStore.RefundCallback<RefundPayload, RefundFailureReason>) {
        // The request combines app and connection info, the current location, and the amount, card
        // payment uuid and reference from the refund info that mutate passes in.
        val request = RefundBuilder.FACTORY.create(context, session, platform.location)
            .withRefundAmount(info.amount)
            .withCardPaymentUuid(info.cardPayment.paymentUuid)
            .withReference(info.reference)
            .build()
        // Logs the built request before it is sent.
        Logger2.refundsManagerLogger().log("App -> Backend [Refund] $request")
        // A new network client is built for each request, set up for the card payment API and the
        // refund action. The remaining arguments are passed as they stand.
        val resolver = NetworkClientFactory.Defaults.createNetworkClientWithDefaults(client, ApiConfig.CardPayment, PaymentAction.Refund, null, null, 0L, 0L, 0L, null, 252, null)
        // RefundRequest receives the callback, so the response returns through onSuccess or
        // onFailure. That becomes a result event, which reduceScheduled maps to Completed or
        // Failed.
        val listener = RefundRequest(info, cardReader, callback)
        // The request is posted as a form named "refund".
        return resolver.sendForm("refund", request, listener)
    }

    /** Transitions from the initial state. */
    private fun reduceScheduling(state: RefundStateInitial, action: RefundEvent) = when (action) {
        is RefundEventStart -> when {
            // Only an online card payment can move on to confirmation. For an offline payment,
            // RefundEventStart leads straight to Failed with NotRefundable, and no request is ever
            // made.
            refundInfo.cardPayment.isOnline -> RefundStateWaitingConfirmation(refundInfo)
            else -> RefundStateFailed(refundInfo, RefundFailureReason.NotRefundable(cardReader))
        }
        is RefundEventFail -> RefundStateFailed(refundInfo, RefundFailureReason.Failed(cardReader))
        else -> state
    }

    /** Transitions from the refunding state. */
    private fun reduceScheduled(state: RefundStateRefunding, action: RefundEvent) = when (action) {
        is RefundEventResultCompleted -> RefundStateCompleted(refundInfo, action.payload)
        is RefundEventResultFailed -> RefundStateFailed(refundInfo, action.failureReason)
        else -> state
    }

    /** Transitions from the waiting confirmation state. */
    private fun reduceRefundable(state: RefundStateWaitingConfirmation, action: RefundEvent) = when (action) {
        is RefundEventConfirm -> RefundStateRefunding(state.refundInfo)
        else -> state
    }

    /** Completed is a terminal state. */
    private fun reduceTerminal(state: RefundStateCompleted, action: RefundEvent) = state

    /** Failed is a terminal state. */
    private fun reduceFailed(state: RefundStateFailed, action: RefundEvent) = state

    /** Computes the next state. */
    fun reduce(state: State, action: RefundEvent) = when (state) {
        is RefundStateInitial -> reduceScheduling(state, action)
        is RefundStateWaitingConfirmation -> reduceRefundable(state, action)
        is RefundStateRefunding -> reduceScheduled(state, action)
        is RefundStateFailed -> reduceFailed(state, action)
        is RefundStateCompleted -> reduceTerminal(state, action)
    }
}
