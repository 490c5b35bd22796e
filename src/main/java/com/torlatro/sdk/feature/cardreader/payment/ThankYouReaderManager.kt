/*
 * Shows a thank-you message on each connected reader and then reports the transaction as completed
 * after a short delay. A ThankYouReader per reader tag observes reader state. An ended payment
 * sends the translated message, a payment event schedules TransactionCompleted two seconds later,
 * and a processing or declined state cancels that pending job. The reader registry is guarded by
 * the manager's lock.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import app.cardpayment.PaymentEvent as TransactionEvent2
import com.torlatro.sdk.feature.cardreader.payment.PaymentState.Ended as PaymentFinished
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.observable.Observer
import card.reader.ReaderCallback
import card.reader.ReaderMessage
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import app.thread.Dispatcher
import java.util.concurrent.TimeUnit

class ThankYouReaderManager(
    private val strings: Translations,
    private val scheduler: Dispatcher,
) : ReaderCallback {
    private val readers = mutableMapOf<String, ThankYouReader>()

    override fun onReaderConnected(
        tag: String,
        model: ReaderModel,
        stateListener: ReaderStateListener,
    ) {
        // A duplicate tag throws AssertionError; start runs after the lock is released.
        val reader = synchronized(this) {
            if (readers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ThankYouReader(tag, stateListener, strings, scheduler).also { readers[tag] = it }
        }
        reader.start()
    }

    override fun onReaderDisconnected(tag: String) {
        val reader = synchronized(this) { readers.remove(tag) }
        reader?.stop()
    }

    private class ThankYouReader(
        readerTag: String,
        private val reader: ReaderStateListener,
        private val strings: Translations,
        private val scheduler: Dispatcher,
    ) {
        /**
         * Key under which the completion job is scheduled and cancelled for this reader.
         */
        private val tag = "thankyou_message_$readerTag"

        /**
         * Processing and Declined share one branch, so either one cancels a pending completion;
         * other state types are ignored.
         */
        private val stateListener: Observer<ReaderState> = Observer<ReaderState> { state ->
            when (state) {
                is ReaderState.Processing,
                is ReaderState.Declined,
                -> cancelTimeout()
                is PaymentFinished -> sendThankYou(state)
                is TransactionEvent2 -> scheduleTimeout(state)
            }
        }

        private fun sendThankYou(state: PaymentFinished) {
            val message = strings.translateById(Translations.TranslationScope.Account, ErrorCode.THANK_YOU_MESSAGE)
            reader.onEvent(ThankYouEffect.ShowThankYou(state.transaction.id, message, ReaderMessage.ThankYou))
        }

        private fun cancelTimeout() {
            scheduler.cancel(tag)
        }

        /**
         * After 2 seconds, sends TransactionCompleted for the event's transaction, unless a
         * Processing or Declined state cancels the tag first.
         */
        private fun scheduleTimeout(event: TransactionEvent2) {
            scheduler.schedule(tag, 2, TimeUnit.SECONDS) {
                reader.onEvent(PaymentAction.TransactionCompleted(event.transaction.id))
            }
        }

        fun start() {
            reader.state.addObserverWithContext(stateListener, scheduler)
        }

        /**
         * Only removes the observer; a completion that is already scheduled is not cancelled here.
         */
        fun stop() {
            reader.state.removeObserver(stateListener)
        }
    }
}
