/*
 * Follows each connected reader's payment through a small state machine and sends SCA analytics
 * events when it changes state. Reporters are kept per reader tag with the same locked connect and
 * disconnect handling as the other reader callbacks. Each reporter's observer sends reader events
 * to extension functions on the current State. The holder's mutate hook compares the previous and
 * next state and sends the Initiated, Failed or Completed SCA event. A typical flow is Idle, then
 * Challenge on a session event for an ScaChallenge transaction, then Completed or Failed.
 */
package com.torlatro.sdk.feature.cardreader.payment

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardpayment.CardholderPrompt
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderSessionListener
import app.cardpayment.PaymentLabelsKt.getPaymentErrorName
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import json.JsonObject2
import app.observable.MutableValue
import app.observable.Observer
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import app.thread.Dispatcher

/**
 * Reports the SCA transaction lifecycle of each connected reader.
 */
internal class ReaderTransactionSCAAnalyticsReporter(private val analytics: EventTracker2, private val stateStore: Dispatcher) :
    ReaderCallback {

    /**
     * Maps each reader tag to its reporter. Every access happens inside synchronized on the outer
     * instance.
     */
    private val reporters = LinkedHashMap<String, ScaReporter>()

    override fun onReaderConnected(tag: String, model: ReaderModel, stateListener: ReaderStateListener) {
        val scaReporter = synchronized(this@ReaderTransactionSCAAnalyticsReporter) {
            if (reporters.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ScaReporter(stateListener, analytics).also {
                reporters[tag] = it
            }
        }
        // Attached after the lock is released. A duplicate tag has already thrown before this
        // point.
        scaReporter.attach(stateStore)
    }

    override fun onReaderDisconnected(tag: String) {
        val scaReporter = synchronized(this@ReaderTransactionSCAAnalyticsReporter) {
            reporters.remove(tag)
        }
        // Null for unknown or already removed tags, which are ignored.
        scaReporter?.detach()
    }

    private class ScaReporter(
        private val reader: ReaderStateListener,
        private val analytics: EventTracker2,
    ) {

        /**
         * Starts idle. mutate receives the previous and new state so that events are tied to
         * transitions and not to raw reader events.
         */
        private val stateHolder: MutableValue<State> = MutableValue.create(State.IdleState, ::mutate)

        private val stateListener = Observer<ReaderState> { event ->
            stateHolder.update { state ->
                when (event) {
                    is ReaderSessionListener -> state.onScaInitiated(event)
                    is PaymentReaderState.Started -> state.toChallenge(event)
                    is PaymentReaderState.Failed -> state.onScaFailed(event)
                    // Branch order matters: the three payment events are matched first. Any other
                    // state except Ready resets to Idle. Ready keeps the current state.
                    !is ReaderState.Ready -> State.IdleState
                    else -> state
                }
            }
        }

        private fun sendEvent(name: String, payload: JsonObject2) {
            // Modifies the caller's payload in place, so every SCA event carries the version
            // field.
            payload.put("sdkVersionV2", "2.16.2")
            analytics.track(
                EventRecord("Payments", "SCA", "Background", name, payload),
            )
        }

        internal fun mutate(prev: State, next: State) {
            // Fires when the same transaction id moves from InitiatedState to ChallengeState.
            // A challenge seen straight from IdleState also sends the initiated event.
            if (next is State.ChallengeState && (prev is State.IdleState || prev is State.InitiatedState && prev.transaction.id == next.transaction.id)) {
                val payload = JsonObject2().apply {
                    put("paymentSessionId", next.transaction.id)
                }
                sendEvent("InitiatedSCATransaction", payload)
            }

            // Failure and completion are reported only when coming from ChallengeState. For
            // example, Initiated to Failed, or Idle to Completed, sends nothing.
            if (prev is State.ChallengeState && next is State.FailedState) {
                val payload = JsonObject2().apply {
                    put("paymentSessionId", next.transaction.id)
                    put("reason", getPaymentErrorName(next.failure))
                }
                sendEvent("FailedSCATransaction", payload)
            }

            // Example: Idle with a challenge session event moves to Challenge and sends Initiated.
            // A Started event with ScaChallenge then moves to Completed and sends Completed.
            if (prev is State.ChallengeState && next is State.CompletedState) {
                val payload = JsonObject2().apply {
                    put("paymentSessionId", next.transaction.id)
                }
                sendEvent("CompletedSCATransaction", payload)
            }

        }

        /**
         * Returns CompletedState from any current state when the started transaction uses
         * ScaChallenge. Otherwise the state is kept.
         */
        fun State.toChallenge(event: PaymentReaderState.Started) =
            if (event.transaction.verificationMethod == CardholderPrompt.ScaChallenge) {
                State.CompletedState(event.transaction)
            } else {
                this
            }

        /**
         * From Idle, a failure counts only for ScaChallenge transactions. From Challenge or
         * Initiated, any failure moves to Failed. Completed and Failed stay as they are.
         */
        fun State.onScaFailed(event: PaymentReaderState.Failed) =
            when (this) {
                is State.IdleState -> {
                    if (event.transaction.verificationMethod == CardholderPrompt.ScaChallenge) {
                        State.FailedState(event.transaction, event.getError())
                    } else {
                        this
                    }
                }

                is State.ChallengeState -> State.FailedState(event.transaction, event.getError())
                is State.InitiatedState -> State.FailedState(event.transaction, event.getError())
                else -> this
            }

        /**
         * Idle moves to Challenge or Initiated depending on the verification method. Initiated is
         * upgraded to Challenge. Challenge is kept. Completed or Failed reset to Idle, so a new
         * transaction needs a second session event before it leaves Idle.
         */
        fun State.onScaInitiated(event: ReaderSessionListener): State {
            val transaction = event.transaction
            val challenge = transaction.verificationMethod == CardholderPrompt.ScaChallenge
            return when (this) {
                is State.IdleState -> {
                    if (challenge) {
                        State.ChallengeState(transaction)
                    } else {
                        State.InitiatedState(transaction)
                    }
                }

                is State.ChallengeState -> this
                is State.InitiatedState -> {
                    if (challenge) {
                        State.ChallengeState(transaction)
                    } else {
                        this
                    }
                }

                else -> State.IdleState
            }
        }

        fun attach(dispatcher: Dispatcher) {
            reader.state.addObserverWithContext(stateListener, dispatcher)
        }

        fun detach() {
            reader.state.removeObserver(stateListener)
        }
    }

    /**
     * Each non-idle state carries the transaction, which mutate uses to build the
     * paymentSessionId.
     */
    private sealed class State {
        object IdleState : State()
        class InitiatedState(val transaction: PaymentTransaction) : State()
        class ChallengeState(val transaction: PaymentTransaction) : State()
        class CompletedState(val transaction: PaymentTransaction) : State()
        class FailedState(val transaction: PaymentTransaction, val failure: PaymentError) : State()
    }
}
