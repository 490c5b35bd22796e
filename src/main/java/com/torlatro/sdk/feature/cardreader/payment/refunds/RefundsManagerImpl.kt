/*
 * Runs refunds as a small state machine and looks up card payments that may be refunded. Every
 * change goes through dispatch, which passes the current state and an action to reduce; reduce
 * picks reduceIdle or reduceLoaded by the state's type. Scheduling builds a RefundProcess,
 * observes it and starts it. When that process completes or fails, refundListener dispatches a
 * RefundIdAction, which moves it from refunds to pendingRefunds. Payment lookup loads the user
 * config, turns its currency into a Currency, sends a request and hands the response to
 * TariffMapper, which is given checkRefundable as a function reference.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.util.Log
import auth.UserConfigStore
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundCallback
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundAction
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundAction.RefundResultAction
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundAction.ScheduleRefundAction
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundState
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundState.EmptyState
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundState.HasRefundsState
import emv.CardPaymentParser
import app.http2.ApiConfig
import app.http2.PaymentAction
import card.reader.Translations
import log.cardReader
import app.logging.Logger2
import app.http.NetworkClientFactory
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import java.net.URLEncoder
import java.util.Currency
import java.util.UUID

/**
 * dispatcher defaults to TransactionsManagerApi.scope and is used here only to wrap retrieval
 * callbacks in DispatchingCallback.
 */
internal class RefundsManagerImpl(
    private val userConfigStore: UserConfigStore,
    private val networkClientFactory: NetworkClientFactory,
    private val translations: Translations,
    private val refundMapper: (RefundInfo) -> RefundProcess,
    private val dispatcher: Dispatcher = TransactionsManagerApi.scope,
) : RefundStore {

    // Reports a refund that has completed or failed back to this manager.
    private val refundListener = object : Observer<RefundProcess.RefundState> {
        override fun onEvent(event: RefundProcess.RefundState) {
            // Completed and failed both produce the same RefundIdAction, so either outcome moves
            // the refund out of the active list; every other state is ignored.
            when (event) {
                is RefundProcess.RefundState.RefundStateCompleted -> {
                    dispatch(RefundResultAction.RefundIdAction(event.refundInfo.id))
                }
                is RefundProcess.RefundState.RefundStateFailed -> {
                    dispatch(RefundResultAction.RefundIdAction(event.refundInfo.id))
                }
                else -> { }
            }
        }
    }

    private fun createRefundProcess(scheduleRefund: ScheduleRefundAction): RefundProcess {
        // The observer is attached before the start event is sent, so any state change caused by
        // the start reaches refundListener.
        return refundMapper.invoke(scheduleRefund.refundInfo).apply {
            state.addObserver(refundListener)
            send(RefundProcess.RefundEvent.RefundEventStart)
        }
    }

    /**
     * Starts as EmptyState and is changed only through dispatch.
     */
    override val state: MutableValue<RefundState> = MutableValue.create(EmptyState)

    /**
     * A result action in EmptyState is ignored, because there is no active refund it could refer
     * to.
     */
    private fun reduceIdle(state: EmptyState, action: RefundAction): RefundState {
        return when (action) {
            is ScheduleRefundAction -> {
                HasRefundsState(
                    refunds = listOf(createRefundProcess(action)),
                    pendingRefunds = emptyList()
                )
            }
            is RefundResultAction.RefundIdAction -> {
                state
            }
        }
    }

    private fun reduceLoaded(state: HasRefundsState, action: RefundAction): RefundState {
        return when (action) {
            is ScheduleRefundAction -> {
                val refundId = action.refundInfo.id
                // An id already in either list leaves the state unchanged. createRefundProcess
                // sits only in the else branch, so a duplicate schedule neither creates nor starts
                // a second process. A finished refund stays in pendingRefunds, so its id cannot be
                // scheduled again while this state lasts.
                val hasActiveOrPending = state.refunds.any { it.id == refundId }
                        || state.pendingRefunds.any { it.id == refundId }
                if (hasActiveOrPending) state
                else state.copy(
                    refunds = state.refunds + createRefundProcess(action),
                )
            }
            is RefundResultAction.RefundIdAction -> {
                applyRefundLookup(state, action.refundId)
            }
        }
    }

    /**
     * Uses the enum constant's name as the currency code; an unknown code returns null, and the
     * caller reports that as NotAuthorized.
     */
    private fun parseCurrency(config: UserConfig): Currency? {
        return try {
            Currency.getInstance(config.userInfo.currency.name)
        } catch (e: IllegalArgumentException) {
            Logger2.cardReader.d("Can't get currency from name '${config.userInfo.currency}'", e)
            null
        }
    }

    internal fun checkRefundable(
        payload: CardPaymentPayload,
        callback: RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        // The uuid is URL-encoded so it stays within its own path segment.
        val url = "resources/payment/card/refundable/" + URLEncoder.encode(payload.paymentUuid, Charsets.UTF_8.name())

        Logger2.cardReader.d("App -> Backend [CheckRefundable:${payload.paymentUuid}]")

        val networkClient = NetworkClientFactory.Defaults.createNetworkClientWithDefaults(networkClientFactory, ApiConfig.Api, PaymentAction.Refund, null, null, 0L, 0L, 0L, null, 252, null)

        networkClient.sendRequest(
            url,
            emptyMap(),
            RefundableResponseHandler(payload, translations, callback),
        )
    }

    private fun retrieveCardPayment(
        reference: String,
        currency: Currency,
        callback: RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        // The reference travels as the apiReference header rather than in the path, and the parser
        // is built with the same currency and reference.
        val url: String = "resources/payment/card"

        val headers = mapOf("apiReference" to reference)
        val parser = CardPaymentParser(currency, reference)

        Logger2.cardReader.d("App -> Backend [RetrieveCardPayment:$reference]")

        val networkClient = NetworkClientFactory.Defaults.createNetworkClientWithDefaults(networkClientFactory, ApiConfig.Api, PaymentAction.Refund, null, null, 0L, 0L, 0L, null, 252, null)

        networkClient.sendRequest(
            url,
            headers,
            TariffMapper(reference, translations, callback, parser, ::checkRefundable)
        )
    }

    /**
     * Each branch returns a HasRefundsState once one exists, so after the first schedule the state
     * never goes back to EmptyState.
     */
    fun reduce(state: RefundState, action: RefundAction): RefundState {
        return when (state) {
            is EmptyState -> reduceIdle(state, action)
            is HasRefundsState -> reduceLoaded(state, action)
        }
    }

    /**
     * For example, with refunds [A, B], pending [] and id A, the result is refunds [B], pending
     * [A]. An id not found among the active refunds, such as one already moved, leaves the state
     * unchanged.
     */
    private fun applyRefundLookup(
        state: HasRefundsState,
        refundId: UUID,
    ): RefundState {
        val refund = state.refunds.firstOrNull { it.id == refundId }
        if (refund != null) {
            // Detaching stops further events from this process from dispatching again.
            refund.state.removeObserver(refundListener)
            // The finished refund is added to the pending list, after whatever the pending
            // list held before.
            val pendingRefunds = state.pendingRefunds + refund
            return HasRefundsState(
                state.refunds - refund,
                pendingRefunds,
            )
        } else {
            return state
        }
    }

    override fun dispatch(action: RefundAction) {
        // The new state is computed from the old one inside update, and each transition is logged
        // along with its action.
        state.update { oldState ->
            return@update reduce(oldState, action).also { newState ->
                Logger2.cardReader.d("State $oldState -> $newState. Action: $action")
            }
        }
    }

    /**
     * An empty reference fails at once with NotFound and sends no request. A config that cannot be
     * loaded, or whose currency cannot be parsed, fails with NotAuthorized. Only a valid config
     * leads to the network lookup.
     */
    override fun retrieveCardPayment(
        reference: String,
        callback: RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    ) {
        Log.d("###", "Retrieving in Manager")
        // Shadows the parameter, so every outcome below is delivered through the dispatcher.
        val callback = DispatchingCallback(dispatcher, callback)
        if (reference.isEmpty()) {
            Log.d("###", "No reference")
            callback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
        } else {
            Log.d("###", "Getting merchant config")
            userConfigStore.getUserConfigAsync { result ->
                when {
                    result.isSuccess -> {
                        val config = result.getOrThrow()
                        Log.d("###", "Has merchant config -> $config")
                        val currency = parseCurrency(config)
                        if (currency != null) {
                            Log.d("###", "Do retrieve")
                            retrieveCardPayment(reference, currency, callback)
                        } else {
                            callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                        }
                    }
                }
                // Checked separately from the when. On failure the success branch does not run, so
                // exactly one outcome is reported per result.
                result.exceptionOrNull()?.let {
                    callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                }
            }
        }
    }
}
