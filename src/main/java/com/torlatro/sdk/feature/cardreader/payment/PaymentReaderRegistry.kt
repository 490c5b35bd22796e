/*
 * Keeps one ReaderSession per connected reader tag and ties its lifetime to the connect and
 * disconnect callbacks. A session observes the reader's state on the dispatcher. Processing or
 * Declined states cancel a pending timer. A cancelled payment state sends a translated
 * cancellation message to the reader. A PaymentListener state schedules TransactionCompleted two
 * seconds later. The map is guarded by synchronized(this), while starting and stopping observation
 * happen outside the lock.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import app.cardpayment.PaymentListener
import card.reader.ReaderCallback
import card.reader.ReaderMessage
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.observable.Observer
import app.thread.Dispatcher
import java.util.concurrent.TimeUnit

class PaymentReaderRegistry(
    private val stringProvider: Translations,
    private val scheduler: Dispatcher
) : ReaderCallback {

    class ReaderSession(
        tag: String,
        private val reader: ReaderStateListener,
        private val strings: Translations,
        private val scheduler: Dispatcher
    ) {
        /**
         * Per-tag scheduler key shared by schedule and cancel, so each reader's timer is separate;
         * tag "A1" gives "payment_canceled_message_A1".
         */
        private val cancelMessage = "payment_canceled_message_$tag"

        /**
         * The when has no else, so states matching none of the three branches are ignored.
         */
        private val observer = Observer<ReaderState> { action ->
            when (action) {
                is ReaderState.Processing, is ReaderState.Declined -> {
                    cancelTimeout()
                }
                is PaymentState.Cancelled -> {
                    notifyPaymentCancelled(action)
                }
                is PaymentListener -> {
                    scheduleCompletion(action)
                }
            }
        }

        private fun notifyPaymentCancelled(action: PaymentState.Cancelled) {
            val message = strings.translateById(Translations.TranslationScope.Account, ErrorCode.PAYMENT_CANCELLED)
            reader.onEvent(
                PaymentResult.PaymentResultMessage(
                    action.transaction.id,
                    message,
                    ReaderMessage.PaymentCancelled
                )
            )
        }

        private fun cancelTimeout() {
            scheduler.cancel(cancelMessage)
        }

        private fun scheduleCompletion(action: PaymentListener) {
            // Scheduled under the same key that cancelTimeout cancels, so a Processing or Declined
            // state within two seconds stops the completion event.
            scheduler.schedule(cancelMessage, 2L, TimeUnit.SECONDS) {
                reader.onEvent(PaymentAction.TransactionCompleted(action.transaction.id))
            }
        }

        fun startObserving() {
            reader.getState().addObserverWithContext(observer, scheduler)
        }

        fun stopObserving() {
            reader.getState().removeObserver(observer)
            // Cancelling after removing the observer also drops a completion that was already
            // scheduled for this session.
            cancelTimeout()
        }
    }

    private val readers = mutableMapOf<String, ReaderSession>()

    /**
     * Coordinates connection of readers, observes their types of events for further [PaymentTransaction]s.
     *
     * @param tag An unique identifier for the reader.
     * @param reader Object of the connected [ReaderStateListener].
     */
    override fun onReaderConnected(tag: String, model: ReaderModel, reader: ReaderStateListener) {
        // A duplicate tag throws inside the lock and keeps the existing session; only a new tag
        // gets a session.
        val tracker = synchronized(this) {
            if (readers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val tracker = ReaderSession(tag, reader, stringProvider, scheduler).also {
                readers[tag] = it
            }
            return@synchronized tracker
        }

        // Observation starts after the lock is released, so the observer is added outside
        // synchronized.
        tracker.startObserving()
    }

    /**
     * Stops observing the reader registered under the given tag.
     *
     * @param tag An unique identifier for the reader.
     */
    override fun onReaderDisconnected(tag: String) {
        // remove returns null for an unknown tag, and the ?. call then makes the disconnect a
        // no-op.
        val tracker = synchronized(this) {
            readers.remove(tag)
        }
        tracker?.stopObserving()
    }
}
