/*
 * Sends one "CardNotPresent" aborted-payment analytics event for each connected reader whose
 * payment enters the not-presented state. On connect, a PinEntranceReporter is created and stored
 * under the reader tag while holding the lock, and then attached outside the lock as an observer
 * of that reader's state on the given dispatcher. On disconnect it is removed and detached. Each
 * reporter turns PaymentState events into an idle or not-presented state, and the holder's mutate
 * hook sends the event on entry. Connecting a tag that is already registered throws an
 * AssertionError.
 */
package com.torlatro.sdk.feature.cardreader.payment

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardpayment.PaymentTransaction
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import json.JsonObject2
import app.observable.MutableValue
import app.observable.Observer
import card.reader.CardEntryMethod
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import app.thread.Dispatcher

/**
 * Reports an aborted payment for each connected reader when the card was not presented.
 */
internal class ReaderTransactionPinEntranceAnalyticsReporter(private val analytics: EventTracker2, private val stateStore: Dispatcher) :
    ReaderCallback {

    /**
     * Maps each reader tag to its reporter. Every read and write happens inside synchronized on
     * the outer instance.
     */
    private val reporters = LinkedHashMap<String, PinEntranceReporter>()

    override fun onReaderConnected(tag: String, model: ReaderModel, stateListener: ReaderStateListener) {
        val pinEntranceReporter = synchronized(this@ReaderTransactionPinEntranceAnalyticsReporter) {
            if (reporters.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            PinEntranceReporter(stateListener, analytics).also {
                reporters[tag] = it
            }
        }
        // Runs after the lock is released, so subscribing to the reader never holds the map lock.
        pinEntranceReporter.attach(stateStore)
    }

    override fun onReaderDisconnected(tag: String) {
        val pinEntranceReporter = synchronized(this@ReaderTransactionPinEntranceAnalyticsReporter) {
            reporters.remove(tag)
        }
        // Null when the tag was never connected or was already removed, and then nothing is
        // detached.
        pinEntranceReporter?.detach()
    }

    private class PinEntranceReporter(
        private val reader: ReaderStateListener,
        private val analytics: EventTracker2,
    ) {

        /**
         * Starts idle. mutate is passed as the hook and receives the previous and the new state.
         */
        private val stateHolder: MutableValue<State> = MutableValue.create(State.IdleState, ::mutate)

        /**
         * Events that are not PaymentState keep the current state. nextState decides only from the
         * event's entry method and ignores the current state.
         */
        private val stateListener = Observer<ReaderState> { event ->
            stateHolder.update { state ->
                if (event is PaymentState) nextState(event, state) else state
            }
        }

        private fun sendEvent(payload: JsonObject2) {
            analytics.track(
                EventRecord("Payments", "Card", "Background", "AbortedPayment", payload),
            )
        }

        internal fun mutate(prev: State, next: State) {
            // Reports only when the state first enters NotPresentedState. nextState returns the
            // state to IdleState on any other entry method, so later payments are reported too.
            if (prev !is State.NotPresentedState && next is State.NotPresentedState) {
                // The transaction id is sent as paymentSessionId, together with its reference
                // string, its amount and the fixed reason.
                val payload = JsonObject2().apply {
                    put("paymentSessionId", next.transaction.id)
                    putString("reference", next.transaction.reference.value)
                    put("amount", next.transaction.amount)
                    put("reason", "CardNotPresent")
                    put("sdkVersionV2", "2.16.2")
                }
                sendEvent(payload)
            }
        }

        fun nextState(
            event: PaymentState,
            state: State,
        ): State = when (event.session.entryMethod) {
            // Any other entry method returns the state to IdleState, including from an existing
            // NotPresentedState.
            CardEntryMethod.NotPresented -> State.NotPresentedState(event.transaction)
            else -> State.IdleState
        }

        fun attach(dispatcher: Dispatcher) {
            reader.state.addObserverWithContext(stateListener, dispatcher)
        }

        /**
         * Must be the same observer instance that attach registered for removal to match.
         */
        fun detach() {
            reader.state.removeObserver(stateListener)
        }
    }

    private sealed class State {
        object IdleState : State()
        class NotPresentedState(val transaction: PaymentTransaction) : State()
    }
}
