/*
 * Keeps one installment session per connected reader tag and runs the installment choice for that
 * reader's payments. The registry creates and starts a session on connect, and removes and stops
 * it on disconnect, guarding its map with its own monitor. Each session watches the reader's
 * states. A payment request becomes either an options prompt or a plain created transaction. A
 * chosen option resumes the flow. A five-minute timer reports a timeout failure unless the flow
 * moves on or ends first.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.AccountType
import app.cardpayment.ErrorCode
import app.cardpayment.InstallmentOption
import app.cardpayment.PaymentEventListener
import app.cardpayment.PaymentRequest
import app.cardpayment.PaymentSession
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderMessage
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.TimeUnit

internal class InstallmentRegistry(
    private val strings: Translations,
    private val scheduler: Dispatcher
) : ReaderCallback {
    private val sessions: MutableMap<String, InstallmentSession> = mutableMapOf()

    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        synchronized(this) {
            // A second connect for a tag that is already present throws and leaves the existing
            // session in place.
            if (sessions.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            // The session is stored while the lock is held, but start() is called on the block's
            // result after the lock is released.
            InstallmentSession(tag, listener, scheduler, strings).also { sessions[tag] = it }
        }.start()
    }

    override fun onReaderDisconnected(tag: String) {
        // The session is removed under the lock and stopped outside it; an unknown tag yields
        // null, so nothing is stopped.
        synchronized(this) { sessions.remove(tag) }?.stop()
    }

    class InstallmentSession(
        tag: String,
        private val output: ReaderStateListener,
        private val scheduler: Dispatcher,
        private val strings: Translations
    ) {
        /**
         * Per-reader scheduler key, so cancel and schedule only touch this session's timer; for
         * example, tag "A" gives "installment_timeout_task_tag_A".
         */
        private val timeoutTag = "installment_timeout_task_tag_$tag"

        private val stateListener = object : Observer<ReaderState> {
            override fun onEvent(state: ReaderState) {
                when (state) {
                    is PaymentRequest -> requestInstallmentPlans(state)
                    is PaymentSession -> cancelAndContinue(state)
                    is PaymentEventListener -> scheduleTimeout(state)
                    is PaymentState.Finished,
                    is PaymentState.Cancelled -> cancelTimeout()
                }
            }
        }

        private fun requestInstallmentPlans(request: PaymentRequest) {
            // A choice is only offered when there are several installment plans or a debit option
            val installments = request.transaction.amount2.revision
            val atLeastOneDebitIsOnDevice = request.transaction.amount2.offline
            // The condition groups as (plans non-null and more than one plan) or debit on device.
            // Example: plans [1, 3, 6] with debit, where the amount is at least the plans'
            // timestamp and the transaction is signed, give Credit×1, Credit×3, Credit×6, Debit×1.
            // The same case without debit gives Any×1, Any×3, Any×6.
            val transactions =
                if (installments != null && installments.values.size > 1 || atLeastOneDebitIsOnDevice) {
                    if (installments == null) {
                        listOf(
                            InstallmentOption(AccountType.Credit, 1),
                            InstallmentOption(AccountType.Debit, 1)
                        )
                    } else if (request.transaction.amount >= installments.timestamp && request.transaction.isSigned) {
                        if (atLeastOneDebitIsOnDevice) {
                            installments.values.map { installment ->
                                InstallmentOption(AccountType.Credit, installment)
                            } + InstallmentOption(AccountType.Debit, 1)
                        } else {
                            installments.values.map { installment ->
                                InstallmentOption(AccountType.Any, installment)
                            }
                        }
                    } else {
                        // When the amount is below the threshold or the transaction is unsigned,
                        // the plans are dropped. Only the single-payment credit/debit pair is
                        // offered, or nothing if there is no debit option.
                        if (atLeastOneDebitIsOnDevice) {
                            listOf(
                                InstallmentOption(AccountType.Credit, 1),
                                InstallmentOption(AccountType.Debit, 1)
                            )
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }

            // A null option list means no prompt: the request's transaction is forwarded unchanged
            // as TransactionCreated.
            output.onEvent(
                if (transactions == null) {
                    PaymentEvent.TransactionCreated(request.transaction)
                } else {
                    PaymentEvent.PromptRequest(
                        request.transaction.id,
                        transactions,
                        strings.translateById(
                            Translations.TranslationScope.Account,
                            ErrorCode.INSTALLMENTS_PROMPT
                        ),
                        ReaderMessage.PleaseWait
                    )
                }
            )
        }

        /**
         * Cancels the pending timeout, then forwards the session's transaction with the chosen
         * installment option applied.
         */
        private fun cancelAndContinue(session: PaymentSession) {
            scheduler.cancel(timeoutTag)
            output.onEvent(
                PaymentEvent.TransactionCreated(
                    session.transaction.withTip(
                        session.installmentOption
                    )
                )
            )
        }

        private fun cancelTimeout() {
            scheduler.cancel(timeoutTag)
        }

        private fun scheduleTimeout(listener: PaymentEventListener) {
            // Fires after five minutes unless a chosen option, a Finished or Cancelled state, or
            // stop() cancels the same tag first.
            scheduler.schedule(timeoutTag, 5, TimeUnit.MINUTES) {
                output.onEvent(
                    PaymentEvent.PaymentFailure(
                        listener.transaction.id,
                        PaymentError.InstallmentsTimeoutError(strings)
                    )
                )
            }
        }

        fun start() {
            output.state.addObserverWithContext(stateListener, scheduler)
        }

        fun stop() {
            // Also cancels any pending timeout, so a disconnected reader gets no late timeout
            // failure.
            output.state.removeObserver(stateListener)
            cancelTimeout()
        }
    }
}
