/*
 * Keeps one session per connected reader tag and turns that reader's payment states into follow-up
 * events. A waiting-for-completion state schedules a delayed cancellation event, and processing or
 * declined states cancel it. A finished state emits a completed, approved-message or cancelled
 * event, depending on completion, entry mode and reader model.
 */
package com.torlatro.sdk.feature.cardreader.payment

import cardpayment.AwaitingCompletion
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.observable.Observer
import app.cardpayment.CardEntryMode
import app.cardpayment.ErrorCode
import card.reader.ReaderMessage
import java.util.concurrent.TimeUnit

internal class ReaderRegistry(
    private val strings: Translations,
    private val scheduler: Dispatcher
) : ReaderCallback {
    private val sessions: MutableMap<String, ReaderSession> = mutableMapOf()

    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        synchronized(this) {
            if (sessions.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            // Same lifecycle as InstallmentRegistry: a duplicate tag throws, and start() runs
            // after the lock is released.
            ReaderSession(tag, model, listener, strings, scheduler).also { sessions[tag] = it }
        }.start()
    }

    override fun onReaderDisconnected(tag: String) {
        // An unknown tag finds no session, so nothing is stopped.
        synchronized(this) { sessions.remove(tag) }?.stop()
    }

    class ReaderSession(
        tag: String,
        private val model: ReaderModel,
        private val output: ReaderStateListener,
        private val strings: Translations,
        private val scheduler: Dispatcher
    ) {
        /**
         * Per-reader scheduler key, so each reader's pending event is scheduled and cancelled
         * apart from the others.
         */
        private val completedMessageTag = "completed_message_$tag"

        private val stateListener = object : Observer<ReaderState> {
            override fun onEvent(state: ReaderState) {
                // Other states are ignored; a Finished state does not cancel a pending delayed
                // event.
                when (state) {
                    is ReaderState.Processing,
                    is ReaderState.Declined -> cancelCompletedMessage()
                    is PaymentState.Finished -> emitResult(state)
                    is AwaitingCompletion -> scheduleCompletion(state)
                }
            }
        }

        private fun cancelCompletedMessage() {
            scheduler.cancel(completedMessageTag)
        }

        private fun scheduleCompletion(event: AwaitingCompletion) {
            // The delay depends only on the model: DatecsTouchV1 waits 2500 ms, and every other
            // model waits 1500 ms.
            val delayMs = when (model) {
                ReaderModel.DatecsTouchV1 -> 2500L
                else -> 1500L
            }
            // Unless something cancels the tag first, emits GratuityCancelled for the awaited
            // transaction once the delay ends.
            scheduler.schedule(completedMessageTag, delayMs, TimeUnit.MILLISECONDS) {
                output.onEvent(GratuityResult.GratuityCancelled(event.transaction.id))
            }
        }

        private fun emitResult(state: PaymentState.Finished) {
            // A completed transaction always reports TransactionCompleted, whatever the entry mode
            // or model.
            if (state.isCompleted) {
                output.onEvent(PaymentAction.TransactionCompleted(state.transaction.id))
            } else if (state.transactionConfig!!.amount == CardEntryMode.Contactless || model == ReaderModel.DatecsTouchV1) {
                output.onEvent(
                    GratuityResult.GratuityError(
                        state.transaction.id,
                        strings.translateById(Translations.TranslationScope.Account, ErrorCode.APPROVED_MESSAGE),
                        ReaderMessage.Approved
                    )
                )
            } else {
                output.onEvent(GratuityResult.GratuityCancelled(state.transaction.id))
            }
        }

        fun start() {
            output.state.addObserverWithContext(stateListener, scheduler)
        }

        fun stop() {
            output.state.removeObserver(stateListener)
        }
    }
}
