/*
 * Drives the tip step of a card payment on each connected reader. Each connect creates a
 * GratuityReader that observes the reader's state and answers with GratuityEffect events. It
 * chooses between an in-app prompt, a capture command on the reader, or applying the transaction
 * unchanged. It later maps the reader's result into a final value, a limit error or a failure. A
 * delayed capture can be scheduled on the Dispatcher under a per-reader tag and is cancelled on
 * finish or disconnect. The registry map is shared across callbacks and guarded by the manager's
 * lock.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import app.cardpayment.PaymentOutcome
import app.cardpayment.PaymentResult
import app.cardpayment.PaymentTransaction
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.CanceledByUserError
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.GratuityCanceledByReaderError
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.GratuityError
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.GratuityTimeoutError
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.NoCaptureGratuityCommandError
import com.torlatro.sdk.feature.cardreader.payment.PaymentError.OutdatedSoftwareError
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.CancelGratuity
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.GratuityFailed
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.RequestGratuity
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.RequestInAppGratuity
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.SetGratuityValue
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect.ShowErrorMessage
import com.torlatro.sdk.feature.cardreader.payment.PaymentState.Finished
import com.torlatro.sdk.feature.cardreader.payment.PaymentState.Initial
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandFactory.ReaderAction
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import gratuity.AmountTiming
import gratuity.ExponentRule
import app.observable.Observer
import card.reader.AmountWriter
import card.reader.CardReaderInfo
import card.reader.ReaderCallback
import card.reader.ReaderMessage
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import card.reader.Translations
import app.device.status.ConfigEntry
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus as ConnectionStatus
import app.thread.Dispatcher
import tipping.PaymentConfig.TippingSettings
import java.util.concurrent.TimeUnit

class GratuityManager(
    private val flow: ReaderCommandFactory,
    private val strings: Translations,
    private val scheduler: Dispatcher,
) : ReaderCallback {

    /**
     * Live readers by tag; every access happens inside synchronized(this).
     */
    private val readers = mutableMapOf<String, GratuityReader>()

    override fun onReaderConnected(
        tag: String,
        model: ReaderModel,
        stateListener: ReaderStateListener,
    ) {
        // Only registration runs under the lock, and start is called after the lock is released. A
        // second connect with a tag that is still registered throws AssertionError instead of
        // replacing the first reader.
        val reader = synchronized(this) {
            if (readers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            GratuityReader(tag, stateListener, flow, scheduler, strings).also { readers[tag] = it }
        }
        reader.start()
    }

    override fun onReaderDisconnected(tag: String) {
        // An unknown or already removed tag yields null, so the disconnect does nothing.
        val reader = synchronized(this) { readers.remove(tag) }
        reader?.stop()
    }

    /**
     * Per-reader state machine that owns the scheduler tag for the delayed capture and the
     * observer added in start.
     */
    private class GratuityReader(
        readerTag: String,
        private val reader: ReaderStateListener,
        private val flow: ReaderCommandFactory,
        private val scheduler: Dispatcher,
        private val strings: Translations,
    ) {

        /**
         * Scheduler key built from the reader tag; every schedule and cancel call for this reader
         * uses it.
         */
        private val tag = "GRATUITY_MANAGER_$readerTag"

        /**
         * The when takes the first branch that matches, so a state matching more than one listed
         * type is handled by the earliest branch. States of other types are ignored.
         */
        private val listener: Observer<ReaderState> = Observer { state ->
            when (state) {
                is Initial -> handleReaderResult(state)
                is PaymentResult -> handleTransactionResult(state)
                is PaymentStateMarkerWithBase -> scheduleCapture(state)
                is PaymentStateMarker -> emitCancelGratuity(state)
                is Finished -> cancelCaptureTimeout()
            }
        }

        /**
         * Builds the original capture command from the first part of the CAPTURE_GRATUITY config
         * entry, writing 180 under TIMEOUT and the transaction amount under AMOUNT. It serves as
         * the fallback when the V2 entry is absent. If this entry is also missing or has no parts,
         * it reports GratuityFailed with NoCaptureGratuityCommandError and returns null, which
         * ends sendGratuityRequest.
         */
        private fun buildCaptureRequest(
            config: ConfigEntry,
            transaction: PaymentTransaction,
        ): TlvMessage.TlvBuilder? {
            val captureGratuityMessage = config.entries[CAPTURE_GRATUITY]
            return if (captureGratuityMessage != null && captureGratuityMessage.parts.isNotEmpty()) {
                captureGratuityMessage.parts[0].builder().also { builder ->
                    builder.addInt(CMD_TIMEOUT, 180)
                    builder.add(CMD_AMOUNT, AmountWriter.FACTORY.create(transaction.amount))
                }
            } else {
                reader.onEvent(
                    GratuityFailed(
                        transaction.id,
                        NoCaptureGratuityCommandError(strings),
                    ),
                )
                null
            }
        }

        /**
         * Works like buildCaptureRequest for the CAPTURE_GRATUITY_V2 entry, and also writes the
         * tip style code and a currency exponent chosen by roundUp. It returns null without any
         * event, which leaves the failure report to the fallback.
         */
        private fun buildCaptureRequestV2(
            config: ConfigEntry,
            transaction: PaymentTransaction,
            settings: TippingSettings,
        ): TlvMessage.TlvBuilder? {
            val captureGratuityMessage = config.entries[CAPTURE_GRATUITY_V2]
            return if (captureGratuityMessage != null && captureGratuityMessage.parts.isNotEmpty()) {
                captureGratuityMessage.parts[0].builder().also { builder ->
                    builder.addInt(CMD_TIMEOUT, 180)
                    builder.add(CMD_AMOUNT, AmountWriter.FACTORY.create(transaction.amount))
                    builder.addInt(CMD_GRATUITY_TYPE, settings.style.typeCode())
                    builder.addInt(
                        CMD_CURRENCY_EXPONENT,
                        (if (settings.roundUp) ExponentRule.RoundUp else ExponentRule.Exact).exponent(),
                    )
                }
            } else {
                null
            }
        }

        /**
         * Reports the reader as the canceller only when the transaction is Connected and the
         * reader supports in-app gratuity. Every other case is reported as cancelled by the user.
         */
        private fun emitCancelGratuity(state: PaymentStateMarker) {
            val reason = if (state.transaction.status is ConnectionStatus.Connected && state.info.capabilities.supportsInAppGratuity()) {
                GratuityCanceledByReaderError(strings)
            } else {
                CanceledByUserError(strings)
            }
            reader.onEvent(
                CancelGratuity(
                    state.transaction.id,
                    reason,
                ),
            )
        }

        /**
         * Maps the reader's final result. Timeout and GeneralError become GratuityFailed, and
         * Canceled depends on the gratuity timing. Any other outcome is turned into a ReaderAction
         * by the command factory, using the elapsed milliseconds, and converted with
         * toGratuityAction. Statuses are compared by identity.
         */
        private fun handleTransactionResult(result: PaymentResult) {
            if (result.status === PaymentOutcome.Timeout) {
                reader.onEvent(
                    GratuityFailed(
                        result.transaction.id,
                        GratuityTimeoutError(strings),
                    ),
                )
            } else if (result.status === PaymentOutcome.GeneralError) {
                reader.onEvent(
                    GratuityFailed(
                        result.transaction.id,
                        GratuityError(strings),
                    ),
                )
            } else if (result.status === PaymentOutcome.Canceled) {
                // For custom and percentage tips, a cancel still applies the transaction,
                // re-stamped with its own amount and a Failed(0) source. For a total-amount tip,
                // it fails with a reader-cancel error. A timing of any other type emits nothing.
                when (result.timing()) {
                    is AmountTiming.CustomTipSelection -> reader.onEvent(
                        SetGratuityValue(
                            result.transaction.withTimestampAndSource(
                                result.transaction.amount,
                                ConnectionStatus.Failed(0),
                            ),
                        ),
                    )
                    is AmountTiming.TotalAmountGratuity -> reader.onEvent(
                        GratuityFailed(result.transaction.id, GratuityCanceledByReaderError(strings)),
                    )
                    is AmountTiming.PercentageGratuity -> reader.onEvent(
                        SetGratuityValue(
                            result.transaction.withTimestampAndSource(
                                result.transaction.amount,
                                ConnectionStatus.Failed(0),
                            ),
                        ),
                    )
                }
            } else {
                val action = flow.createAction(result.transaction, result.elapsedMillis)
                reader.onEvent(
                    action.toGratuityAction(
                        result.timing(),
                        strings,
                    ),
                )
            }
        }

        /**
         * Cancels any capture already pending under this tag before scheduling. Each new marker
         * therefore restarts the 3-second delay, and the request uses that marker's info, config
         * and transaction.
         */
        private fun scheduleCapture(state: PaymentStateMarkerWithBase) {
            scheduler.cancel(tag)
            scheduler.schedule(tag, 3, TimeUnit.SECONDS) {
                sendGratuityRequest(state.info, state.config, state.transaction)
            }
        }

        private fun cancelCaptureTimeout() {
            scheduler.cancel(tag)
        }

        /**
         * Takes the first matching path, in this order. A transaction that is not Connected is
         * applied unchanged. A reader with in-app gratuity support and tipping settings gets an
         * in-app prompt, even if it also supports reader gratuity. A reader without reader
         * gratuity is applied unchanged. Otherwise the capture command is sent at once, without
         * the delay used by scheduleCapture.
         */
        private fun handleReaderResult(result: Initial) {
            if (result.transaction.status !is ConnectionStatus.Connected) {
                reader.onEvent(
                    SetGratuityValue(result.transaction),
                )
                return
            }
            val settings = result.transaction.amount2.tippingSettings
            if (result.info.capabilities.supportsInAppGratuity() && settings != null) {
                reader.onEvent(
                    RequestInAppGratuity(
                        result.transaction,
                        settings.style,
                        settings.version,
                        settings.roundUp,
                    ),
                )
                return
            }
            if (!result.info.capabilities.supportsReaderGratuity()) {
                reader.onEvent(
                    SetGratuityValue(
                        result.transaction,
                    ),
                )
                return
            }
            sendGratuityRequest(result.info, result.config, result.transaction)
        }

        /**
         * Without tipping settings, the transaction is applied re-stamped with its amount and a
         * Searching source. A reader whose software version code is below the one parsed from
         * settings.label fails with OutdatedSoftwareError, before any config lookup.
         */
        private fun sendGratuityRequest(
            info: CardReaderInfo,
            config: ConfigEntry,
            transaction: PaymentTransaction,
        ) {
            val settings = transaction.amount2.tippingSettings
            if (settings == null) {
                reader.onEvent(
                    SetGratuityValue(
                        transaction.withTimestampAndSource(
                            transaction.amount,
                            ConnectionStatus.Searching,
                        ),
                    ),
                )
                return
            }

            if (info.software.softwareVersionCode < settings.label.parseVersionCode()) {
                reader.onEvent(
                    GratuityFailed(
                        transaction.id,
                        OutdatedSoftwareError(strings),
                    ),
                )
                return
            }

            // Prefers the V2 command and falls back to the original one. When both are missing,
            // buildCaptureRequest has already reported the failure and nothing more is sent.
            val builder = buildCaptureRequestV2(config, transaction, settings) ?: buildCaptureRequest(config, transaction) ?: return

            reader.onEvent(
                RequestGratuity(
                    transaction,
                    settings.style,
                    settings.version,
                    settings.roundUp,
                    builder,
                ),
            )
        }

        /**
         * Converts a factory decision into an event. AmountTooHigh sets its limit to the
         * transaction amount plus the action's amount, so 1000 and 500 give 1500. It picks the
         * hint by timing and throws AssertionError for any other timing. AmountTooLow uses the
         * action's amount itself as the limit and the too-low hint text as the message. Replace
         * and Updated both apply the updated transaction.
         */
        private fun ReaderAction.toGratuityAction(
            timing: AmountTiming,
            strings: Translations,
        ) = when (this) {
            is ReaderAction.Single -> GratuityFailed(transaction.id, GratuityError(strings))
            is ReaderAction.AmountTooHigh -> {
                // This message comes from the Account scope, while GratuityLimit resolves its own
                // label and hint from the Device scope.
                val message = strings.translateById(Translations.TranslationScope.Account, ErrorCode.AMOUNT_TOO_HIGH_LABEL)
                val hint = when (timing) {
                    is AmountTiming.TotalAmountGratuity -> ErrorCode.TOTAL_TOO_HIGH_HINT
                    is AmountTiming.CustomTipSelection -> ErrorCode.CUSTOM_TIP_TOO_HIGH_HINT
                    is AmountTiming.PercentageGratuity -> ErrorCode.PERCENTAGE_TOO_HIGH_HINT
                    else -> throw AssertionError("Gratuity request type expected")
                }
                ShowErrorMessage(
                    transaction.id,
                    message,
                    GratuityLimit.AmountTooHigh(strings, hint, transaction.amount + amount),
                    ReaderMessage.AmountTooHigh,
                )
            }
            is ReaderAction.AmountTooLow -> ShowErrorMessage(
                transaction.id,
                strings.translateById(Translations.TranslationScope.Account, ErrorCode.AMOUNT_TOO_LOW_HINT),
                GratuityLimit.AmountTooLow(strings, amount),
                ReaderMessage.AmountTooLow,
            )
            is ReaderAction.Replace -> SetGratuityValue(updated)
            is ReaderAction.Updated -> SetGratuityValue(updated)
        }

        // Turns a dotted version such as "1.2.3" into a comparable number, two decimal digits per part
        private fun String.parseVersionCode(): Int {
            // For example, "1.2.3" gives ((0*100+1)*100+2)*100+3 = 10203. Results compare
            // correctly only while each part is below 100. A part that is not an integer,
            // including an empty string, throws NumberFormatException.
            return split('.').map { it.toInt() }.fold(0) { acc, digit ->
                acc * 100 + digit
            }
        }

        fun start() {
            // Registers the listener with the scheduler as its context; no state is handled before
            // this call.
            reader.state.addObserverWithContext(listener, scheduler)
        }

        fun stop() {
            // Also cancels any capture still pending under this reader's tag.
            reader.state.removeObserver(listener)
            cancelCaptureTimeout()
        }
    }

    companion object {
        /**
         * Config entry names for the two capture commands; the CMD_ values are the field names
         * written into the TLV builder.
         */
        private const val CAPTURE_GRATUITY = "CAPTURE_GRATUITY"
        private const val CAPTURE_GRATUITY_V2 = "CAPTURE_GRATUITY_V2"
        private const val CMD_TIMEOUT = "TIMEOUT"
        private const val CMD_AMOUNT = "AMOUNT"
        private const val CMD_GRATUITY_TYPE = "GRATUITY_TYPE"
        private const val CMD_CURRENCY_EXPONENT = "CURRENCY_EXPONENT"
    }
}

/** The reader and its configuration, as a payment step carries them (the [ReaderState.Ready] it extends). */
private val ReaderState.Ready.info get() = card
private val ReaderState.Ready.config get() = result
