/*
 * Sends a "RequestedOnlinePin" analytics event whenever a connected reader's state moves into an
 * authorized payment. The reporter keeps one ReaderSession per reader tag. A session is created
 * and subscribed when its reader connects, and unsubscribed and dropped when it disconnects. The
 * map is guarded by the reporter's lock, but subscribe and unsubscribe run outside that lock. Each
 * session turns every reader state into either an idle state or a payment state, and it reports
 * only on the change from idle to payment.
 */
package com.torlatro.sdk.feature.cardreader.payment

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardpayment.PaymentTransaction
import app.cardpayment.EntryMode
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import json.JsonObject2
import card.reader.CardEntryMethod
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

class ReaderTransactionOnlinePinEntranceAnalyticsReporter(private val analytics: EventTracker2, private val scope: Dispatcher) :
    ReaderCallback {
    /**
     * Keyed by reader tag, with at most one session per tag, which onReaderConnected enforces.
     */
    private val readers: MutableMap<String, ReaderSession> = linkedMapOf()

    override fun onReaderDisconnected(s: String) {
        val removed = synchronized(this) {
            readers.remove(s)
        }

        // A disconnect for a tag that was never connected removes nothing and does nothing else.
        removed?.run {
            unsubscribe()
        }
    }

    override fun onReaderConnected(s: String, model: ReaderModel, u: ReaderStateListener) {
        synchronized(this) {
            if (readers.containsKey(s)) {
                // Connecting the same tag twice without a disconnect in between is treated as a
                // programming error.
                throw AssertionError("Reader with tag '$s' already registered")
            }

            ReaderSession(u, analytics).apply {
                readers[s] = this
            }
        }.run {
            subscribe(scope)
        }
    }

    class ReaderSession(val callback: ReaderStateListener, private val analytics: EventTracker2) {
        /**
         * Statefull processing of online PIN requesting event
         */
        private val stateStore = MutableValue.create<State>(State.OnlinePinIdleState, this::mutate)

        internal fun mutate(old: State, new: State) {
            // Only the type change counts, so consecutive Authorized events keep the state a
            // payment state and send nothing more until another reader state resets it to idle.
            if (old !is State.OnlinePinPaymentState && new is State.OnlinePinPaymentState) {
                JsonObject2().apply {
                    put("paymentSessionId", new.payment.id)
                    put("sdkVersionV2", "2.16.2")
                    // Entry methods other than inserted, swiped or contactless map to null, and
                    // the key is then left out of the event.
                    if (new.entryMode != null) {
                        put("entryMode", new.entryMode)
                    }
                }.run {
                    sendEvent(this)
                }
            }
        }

        private fun sendEvent(data: JsonObject2) {
            analytics.track(EventRecord("Payments", "Card", "Payment", "RequestedOnlinePin", data))
        }

        private fun toState(j: PaymentState.Processing.Authorized): State {
            return State.OnlinePinPaymentState(
                j.transaction, mapEntryMode(j.session.entryMethod)
            )
        }

        fun mapEntryMode(method: CardEntryMethod): EntryMode? = when (method) {
            CardEntryMethod.CardInserted -> EntryMode.Chip
            CardEntryMethod.CardSwiped -> EntryMode.Magstripe
            CardEntryMethod.CtlsCardRead -> EntryMode.Contactless
            else -> null
        }

        fun subscribe(scope: Dispatcher) {
            // Observer callbacks get scope as their context, which in the manager's factory is the
            // shared payments dispatcher.
            callback.state.addObserverWithContext(stateListener, scope)
        }

        fun unsubscribe() {
            callback.state.removeObserver(stateListener)
        }

        private val stateListener = object : Observer<ReaderState> {
            override fun onEvent(event: ReaderState) {
                stateStore.update { current ->
                    if (event is PaymentState.Processing.Authorized) {
                        toState(event)
                    } else State.OnlinePinIdleState
                }
            }
        }
    }

    sealed class State {
        object OnlinePinIdleState : State()

        class OnlinePinPaymentState(val payment: PaymentTransaction, val entryMode: EntryMode?) : State()
    }
}
