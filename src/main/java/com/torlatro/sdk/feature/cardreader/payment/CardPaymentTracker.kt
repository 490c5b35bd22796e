/*
 * Turns payment-transaction state changes and gratuity flow states into analytics records and
 * hands each one to the event tracker. The owner calls onTransactionUpdate with each old and new
 * state, and onStateChanged with each flow state; together these are the only non-private entry
 * points. Both paths build a JsonObject2 payload through shared helpers and send it as an
 * EventRecord. The tracker also keeps the latest UserConfig, pushed by an observer on the given
 * dispatcher, and reads its beta features when a payment is aborted. A set of already-sent names
 * keeps selected events from being reported twice.
 */
package com.torlatro.sdk.feature.cardreader.payment

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardpayment.EntryMode
import app.cardpayment.InstallmentOption
import app.cardpayment.ReaderDescriptor
import app.cardpayment.TransactionRequest
import app.cardpayment.PaymentLabelsKt.getAccountTypeName
import app.cardpayment.PaymentLabelsKt.getDescriptorErrorName
import app.cardpayment.PaymentLabelsKt.getEntryModeName
import app.cardpayment.PaymentLabelsKt.getLimitViolationName
import app.cardpayment.PaymentLabelsKt.getPaymentErrorName
import app.cardpayment.PaymentLabelsKt.getPresets
import app.logging.Logger2
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import json.JsonObject2
import com.torlatro.android.entities.UserConfig
import connection.resolveConnectionType
import gratuity.AmountTiming
import update.UpdateError
import lifecycle.ServiceException

/**
 * Implements GratuityFlow so one instance can receive transaction transitions and flow states. It
 * holds no transaction state of its own, so each event is built from the states passed into that
 * call.
 */
internal class CardPaymentTracker(
    private val eventLogger: EventTracker2,
    observable: Observable<UserConfig>,
    dispatcher: Dispatcher,
) : GratuityFlow {

    /**
     * Stays null until the observable first delivers a value. Until then the fast-contactless beta
     * check in onTransactionUpdate is treated as disabled.
     */
    private var userConfig: UserConfig? = null

    /**
     * Keeps only the most recent UserConfig, replacing any earlier one.
     */
    private val userConfigListener = object : Observer<UserConfig> {
        override fun onEvent(value: UserConfig) {
            userConfig = value
        }
    }

    /**
     * Registers the listener with the given dispatcher, so updates to userConfig run in that
     * dispatcher's context rather than on the caller's thread.
     */
    init {
        observable.addObserverWithContext(userConfigListener, dispatcher)
    }

    /**
     * Holds the names of events that must go out only once per tracker. LinkedHashSet.add returns
     * false for a name already present, so a later caller can skip sending. Only
     * "ViewedPaymentStarting" uses it at present.
     */
    private val sentEvents = LinkedHashSet<String?>()

    /**
     * Builds the payload for one payment event and sends it under category "Payments" and action
     * "Card", with eventLabel and eventType as the label and value. Every optional argument left
     * null is left out of the payload, so each caller passes only the fields its transition has.
     */
    private fun trackPaymentEvent(
        eventLabel: String,
        eventType: String,
        transaction: PaymentTransaction,
        currentReader: ReaderDescriptor? = null,
        ongoingRequest: TransactionRequest? = null,
        error: PaymentError? = null,
        entryMode: EntryMode? = null,
        updateError: UpdateError? = null,
        chosenInstallment: InstallmentOption? = null,
        gratuityLimit: GratuityLimit? = null,
        tippingAmount: Long? = null,
        tippingStyle: AmountTiming? = null,
        tippingPreset: Boolean? = null,
        totalAmount: Long? = null,
        canByPass: Boolean? = null,
        customerVerificationMode: String? = null,
        errorMessage: String? = null,
        readerConnectionType: String? = null,
    ) {
        // Each payload starts with the fixed "sdkVersionV2" string and the session fields,
        // followed by whichever optional fields were given.
        val eventData = JsonObject2()
        eventData.put("sdkVersionV2", "2.16.2")
        addSessionInfo(eventData, transaction)

        tippingAmount?.let {
            eventData.put("tippingAmount", it)
        }

        // Maps each AmountTiming subtype to a fixed "tippingType" string. Because the when is used
        // as a value, adding a subtype requires a new branch here.
        tippingStyle?.let {
            eventData.put(
                "tippingType", when (it) {
                    is AmountTiming.PercentageGratuity -> "PERCENTAGE"
                    is AmountTiming.CustomTipSelection -> "EXTRA_AMOUNT"
                    is AmountTiming.TotalAmountGratuity -> "TOTAL_AMOUNT"
                }
            )

            // For percentage tipping, each preset name from getPresets is stored as a key whose
            // value is its percentage. zip stops at the shorter sequence, so with three names and
            // two percentages only two keys are written.
            if (it is AmountTiming.PercentageGratuity) {
                // Each preset name is paired with the percentage offered for it
                getPresets().asSequence().zip(it.percentages.asSequence()).forEach {
                    // When the preset flag is true and tippingAmount equals this percentage, the
                    // preset's name becomes "selectedTippingOption". For example, with percentages
                    // 10, 15 and 20 and tippingAmount 15, the name paired with 15 is chosen.
                    val parsed = it.second.toInt()
                    eventData.put(it.first, parsed)
                    if (tippingPreset == true) {
                        if (tippingAmount == parsed.toLong()) {
                            eventData.put("selectedTippingOption", it.first)
                        }
                    }
                }
                // When the flag is false, the choice is "no_tip" for an amount of 0 and
                // "custom_tip" otherwise, including a null amount. When the flag is null, no
                // "selectedTippingOption" is written.
                if (tippingPreset == false) {
                    eventData.put(
                        "selectedTippingOption", when (tippingAmount == 0L) {
                            true -> "no_tip"
                            false -> "custom_tip"
                        }
                    )
                }
            }
        }

        tippingPreset?.let {
            eventData.put("tippingPreset", it)
        }

        totalAmount?.let {
            addTotalAmount(eventData, it)
        }

        currentReader?.let {
            addReaderInfo(eventData, it)
        }

        // The request's orderRef is sent as "paymentUuid". Only FinalizedPayment passes a request.
        ongoingRequest?.let {
            eventData.put("paymentUuid", it.orderRef)
        }

        entryMode?.let {
            eventData.put("entryMode", getEntryModeName(it))
        }

        error?.let {
            eventData.put("reason", getPaymentErrorName(it))
        }

        // The "error" key can be written by updateError, gratuityLimit and errorMessage, in that
        // order. Each caller passes at most one of these three.
        updateError?.let {
            eventData.put("error", getDescriptorErrorName(it))
        }

        chosenInstallment?.let {
            eventData.put("type", getAccountTypeName(it.plan))
            eventData.put("installments", it.count)
        }

        gratuityLimit?.let {
            eventData.put("error", getLimitViolationName(it))
        }

        canByPass?.let {
            eventData.put("canBypass", it)
        }

        customerVerificationMode?.let {
            eventData.put("cvm", it)
        }

        errorMessage?.let {
            eventData.put("error", errorMessage)
        }

        readerConnectionType?.let{
            eventData.put("readerConnectionType", it)
        }
        // Sends the record with the fixed category and action followed by the caller's label and
        // type, in the order EventRecord takes them.
        eventLogger.track(
            EventRecord(
                "Payments",
                "Card",
                eventLabel,
                eventType,
                eventData
            )
        )
    }

    /**
     * Sends "TransactionAbortResult" through sendEvent with its default category, action and
     * "Background" label. The payload carries only the session id and abortStatus, not transaction
     * details.
     */
    private fun reportAbort(sessionId: String, abortStatus: Boolean) {
        sendEvent(
            value = "TransactionAbortResult",
            sessionId = sessionId,
            abortStatus = abortStatus
        )
    }

    /**
     * Builds its payload by hand rather than through trackPaymentEvent, so it carries only the
     * version string and session fields, under label "Reader".
     */
    private fun reportDetachedFromReader(transaction: PaymentTransaction) {
        val eventData = JsonObject2()
        eventData.put("sdkVersionV2", "2.16.2")
        addSessionInfo(eventData, transaction)
        eventLogger.track(
            EventRecord(
                "Payments",
                "Card",
                "Reader",
                "FcCompletedDetachedFromReader",
                eventData
            )
        )
    }

    /**
     * Works like reportAbort but sends "TransactionRecoveryResult". A null transactionStatus is
     * left out of the payload.
     */
    private fun reportRecovery(sessionId: String, recoveryStatus: Boolean, transactionStatus: String?) {
        sendEvent(
            value = "TransactionRecoveryResult",
            sessionId = sessionId,
            recoveryStatus = recoveryStatus,
            transactionStatus = transactionStatus
        )
    }

    /**
     * The reader type tag is derived from both the model and the connection, so the same model can
     * report different tags over different connections.
     */
    private fun addReaderInfo(
        eventData: JsonObject2,
        descriptor: ReaderDescriptor
    ) {
        eventData.put("readerType", descriptor.model.getTag(descriptor.connection))
        eventData.put("readerVersion", descriptor.status.softwareVersionName)
        eventData.put("serialNumber", descriptor.firmwareVersion)
    }

    /**
     * Adds the transaction's id, reference value and amount to every payload built through
     * trackPaymentEvent or reportDetachedFromReader.
     */
    private fun addSessionInfo(eventData: JsonObject2, transaction: PaymentTransaction) {
        eventData.put("paymentSessionId", transaction.id)
        eventData.put("reference", transaction.reference.value)
        eventData.put("amount", transaction.amount)
    }

    private fun addTotalAmount(eventData: JsonObject2, totalAmount: Long) {
        eventData.put("totalAmount", totalAmount)
    }

    /**
     * Handles events that have a session id but no PaymentTransaction. The defaults produce
     * category "Payments", action "Card" and label "Background", and value becomes the event name.
     */
    private fun sendEvent(
        category: String = "Payments",
        action: String = "Card",
        label: String = "Background",
        value: String,
        sessionId: String,
        abortStatus: Boolean? = null,
        recoveryStatus: Boolean? = null,
        transactionStatus: String? = null,
    ) {
        val eventData = JsonObject2()
        eventData.put("sdkVersionV2", "2.16.2")
        eventData.put("sessionId", sessionId)
        abortStatus?.let {
            eventData.put("abortStatus", it)
        }
        recoveryStatus?.let {
            eventData.put("recoveryStatus", it)
        }
        transactionStatus?.let {
            eventData.put("transactionStatus", it)
        }
        eventLogger.track(
            EventRecord(
                category,
                action,
                label,
                value,
                eventData
            )
        )
    }


    /**
     * Each check compares the two states, so an event fires on the transition into a state and not
     * when the same state type is reported again. Some checks look only at the new state, others
     * also require a specific old state. One call can send several events; for example, going from
     * AuthorizingState to FailedState sends CompletedAuthorizing and then, further down, an
     * aborted or cancelled event.
     */
    override fun onTransactionUpdate(oldState: Transaction.State, newState: Transaction.State) {
        // Every matching transition is reported; the checks below are independent of each other
        if (oldState !is Transaction.State.LoadingPaymentInfoState && newState is Transaction.State.LoadingPaymentInfoState) {
            // Reported at most once per tracker
            if (sentEvents.add("ViewedPaymentStarting"))
                trackPaymentEvent(
                    "Card",
                    "ViewedPaymentStarting",
                    newState.transaction
                )
        }

        // The reader connection type is resolved only when the state has a listener. Otherwise it
        // is null and left out.
        if (oldState !is Transaction.State.WaitingReaderConnectedState && newState is Transaction.State.WaitingReaderConnectedState) {
            trackPaymentEvent(
                eventLabel = "Background",
                eventType = "ViewedConnectingToReader",
                transaction = newState.transaction,
                currentReader = newState.reader,
                readerConnectionType = newState.listener?.resolveConnectionType()
            )
        }

        if (oldState !is Transaction.State.WaitingReaderTurnedOnState && newState is Transaction.State.WaitingReaderTurnedOnState) {
            trackPaymentEvent(
                eventLabel = "Background",
                eventType = "ViewedPowerOnReader",
                transaction = newState.transaction,
                currentReader = newState.reader
            )
        }

        if (oldState !is Transaction.State.NoReaderAvailableState && newState is Transaction.State.NoReaderAvailableState) {
            trackPaymentEvent(
                "Card",
                "ViewedConnectReader",
                newState.transaction
            )
        }

        if (oldState !is Transaction.State.ReaderUpdatingState && newState is Transaction.State.ReaderUpdatingState) {
            trackPaymentEvent(
                "Reader",
                "ViewedReaderUpdating",
                newState.transaction,
                newState.reader
            )
        }

        if (oldState !is Transaction.State.ReaderRebootingState && newState is Transaction.State.ReaderRebootingState) {
            trackPaymentEvent(
                "Reader",
                "ViewedReaderRebooting",
                newState.transaction,
                newState.reader
            )
        }

        if (oldState !is Transaction.State.UpdateFailedState && newState is Transaction.State.UpdateFailedState) {
            trackPaymentEvent(
                "Reader",
                "ViewedReaderUpdateFailed",
                newState.transaction,
                newState.reader,
                updateError = newState.error
            )
        }

        if (oldState !is Transaction.State.ReservingReaderState && newState is Transaction.State.ReservingReaderState) {
            trackPaymentEvent(
                "Card",
                "ViewedInitializingTransaction",
                newState.transaction,
                newState.reader,
                readerConnectionType = newState.listener?.resolveConnectionType()
            )
        }

        if (oldState !is Transaction.State.WakingUpReaderState && newState is Transaction.State.WakingUpReaderState) {
            trackPaymentEvent(
                "Background",
                "StartedWakingUpReader",
                newState.transaction,
                newState.reader
            )
        }

        if (oldState !is Transaction.State.SelectInstallmentState && newState is Transaction.State.SelectInstallmentState) {
            trackPaymentEvent(
                "Background",
                "ViewedInstallments",
                newState.transaction,
                newState.reader
            )
        }

        // The chosen installment is reported only when coming straight from
        // SelectInstallmentState. Reaching SelectingInstallmentState any other way sends nothing
        // here.
        if (oldState is Transaction.State.SelectInstallmentState && newState is Transaction.State.SelectingInstallmentState) {
            trackPaymentEvent(
                "Background",
                "ClickedInstallments",
                newState.transaction,
                newState.reader,
                chosenInstallment = newState.installment
            )
        }

        // The request is not reported again when the state comes back from a wrong-value error or
        // repeats itself. A sequence of waiting, then wrong value, then waiting again sends one
        // ViewedRequestGratuity.
        if (newState is Transaction.State.WaitingForGratuityState &&
            oldState !is Transaction.State.WrongGratuityValueState &&
            oldState !is Transaction.State.WaitingForGratuityState
        ) {
            trackPaymentEvent(
                "Reader",
                "ViewedRequestGratuity",
                newState.transaction,
                newState.reader,
                tippingStyle = newState.amount
            )
        }

        // The violated limit is sent under "error", and its limit value is sent as "totalAmount".
        if (oldState is Transaction.State.WaitingForGratuityState && newState is Transaction.State.WrongGratuityValueState) {
            trackPaymentEvent(
                "Reader",
                "ViewedRequestGratuityError",
                newState.transaction,
                newState.reader,
                gratuityLimit = newState.limit,
                tippingStyle = newState.amount,
                totalAmount = newState.limit.limit
            )
        }

        // The tipping fields are filled only when custom tipping is turned on in the amount's
        // tipping settings; a missing settings object counts as off. When tipping is on,
        // tippingAmount comes from a Failed reader status and is 0 for any other status.
        if (oldState !is Transaction.State.PresentCardState && newState is Transaction.State.PresentCardState) {
            val tippingEnabled =
                newState.transaction.amount2.tippingSettings?.customTipEnabled ?: false
            trackPaymentEvent(
                "Card",
                "ViewedPresentCard",
                transaction = newState.transaction,
                newState.reader,
                tippingAmount = if (tippingEnabled) {
                    when (val status = newState.transaction.status) {
                        is ReaderStatus.Failed -> status.timeoutMillis
                        else -> 0L
                    }
                } else null,
                tippingStyle = if (tippingEnabled) {
                    newState.transaction.amount2.tippingSettings?.style
                } else null
            )
        }

        if (oldState !is Transaction.State.CardPresentedState && newState is Transaction.State.CardPresentedState) {
            trackPaymentEvent(
                "Reader", "PresentedCard", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        // "PresentedCard" is sent from three checks: on entering CardPresentedState, and when
        // PresentCardState moves directly to AuthorizingState or PinEntranceState. The two direct
        // moves cover card reads that skip CardPresentedState.
        if (oldState is Transaction.State.PresentCardState && newState is Transaction.State.AuthorizingState) {
            trackPaymentEvent(
                "Reader", "PresentedCard", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        if (oldState is Transaction.State.PresentCardState && newState is Transaction.State.PinEntranceState) {
            trackPaymentEvent(
                "Reader", "PresentedCard", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        if (oldState !is Transaction.State.PinEntranceState && newState is Transaction.State.PinEntranceState) {
            trackPaymentEvent(
                "Card", "ViewedPinEntry", newState.transaction, newState.reader,
                entryMode = newState.entryMode,
                canByPass = newState.offline
            )
        }

        // A higher attempt counter within PIN entry counts as a digit press. For example, going
        // from 1 to 2 sends ClickedPinDigit.
        if (oldState is Transaction.State.PinEntranceState && newState is Transaction.State.PinEntranceState) {
            if (newState.attempt > oldState.attempt) {
                trackPaymentEvent(
                    "Reader", "ClickedPinDigit", newState.transaction, newState.reader,
                    entryMode = newState.entryMode
                )
            }
        }

        // A counter that drops to 0 from a positive value counts as a clear. For example, going
        // from 3 to 0 sends ClickedPinClear, while going from 0 to 0 sends nothing.
        if (oldState is Transaction.State.PinEntranceState && newState is Transaction.State.PinEntranceState) {
            if (newState.attempt == 0 && oldState.attempt > 0) trackPaymentEvent(
                "Reader", "ClickedPinClear", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        // Leaving PIN entry for any other state is reported as a confirm, using the old state's
        // data, since the new state may be of a type without a PIN entry mode.
        if (oldState is Transaction.State.PinEntranceState && newState !is Transaction.State.PinEntranceState) {
            trackPaymentEvent(
                "Reader", "ClickedPinConfirm", oldState.transaction, oldState.reader,
                entryMode = oldState.entryMode
            )
        }

        if (oldState !is Transaction.State.AuthorizingState && newState is Transaction.State.AuthorizingState) {
            trackPaymentEvent(
                "Card", "ViewedAuthorzing", newState.transaction, newState.reader,
                entryMode = newState.entryMode,
                customerVerificationMode = newState.transaction.verificationMethod.toString()
            )
        }

        if (oldState !is Transaction.State.RequireSignatureState && newState is Transaction.State.RequireSignatureState) {
            trackPaymentEvent(
                "Card", "ViewedSignature", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        // Confirming a signature sends two events in this order: the click, then the start of the
        // upload.
        if (oldState is Transaction.State.RequireSignatureState && newState is Transaction.State.UploadingSignatureState) {
            trackPaymentEvent(
                "Card", "ClickedConfirmSignature", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
            trackPaymentEvent(
                "Background", "StartedUploadingSignature", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        // Old-state data is used here because CancelingState is not assumed to carry the reader or
        // entry mode.
        if (oldState is Transaction.State.RequireSignatureState && newState is Transaction.State.CancelingState) {
            trackPaymentEvent(
                "Card", "CancelledSignature", oldState.transaction, oldState.reader,
                entryMode = oldState.entryMode
            )
        }

        // A direct move from authorizing to signature is reported as a bypassed PIN, with
        // canBypass forced to true.
        if (oldState is Transaction.State.AuthorizingState && newState is Transaction.State.RequireSignatureState) {
            trackPaymentEvent(
                "Card", "BypassedPin", newState.transaction, newState.reader, entryMode = newState.entryMode,
                canByPass = true
            )
        }

        if (oldState !is Transaction.State.RemoveCardState && newState is Transaction.State.RemoveCardState) {
            trackPaymentEvent(
                "Card", "ViewedRemoveCard", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        // Removal before completion uses the new state's data, while removal before failure,
        // below, uses the old RemoveCardState's data.
        if (oldState is Transaction.State.RemoveCardState && newState is Transaction.State.CompletedState) {
            trackPaymentEvent(
                "Reader", "RemovedCard", newState.transaction, newState.reader,
                entryMode = newState.entryMode
            )
        }

        if (oldState is Transaction.State.RemoveCardState && newState is Transaction.State.FailedState) {
            trackPaymentEvent(
                "Reader", "RemovedCard", oldState.transaction, oldState.reader,
                entryMode = oldState.entryMode
            )
        }

        if (oldState !is Transaction.State.CompletedState && newState is Transaction.State.CompletedState) {
            trackPaymentEvent(
                "Background",
                "FinalizedPayment",
                newState.transaction,
                newState.reader,
                ongoingRequest = newState.request,
                entryMode = newState.entryMode,
                readerConnectionType = newState.listener?.resolveConnectionType()
            )
        }

        // Any exit from authorizing is reported once. Only a move to FailedState attaches the
        // payment error.
        if (oldState is Transaction.State.AuthorizingState && newState !is Transaction.State.AuthorizingState) {
            val error: PaymentError?
            val errorMessage: String?
            when (newState) {
                is Transaction.State.FailedState -> {
                    error = newState.error
                    // A backend code is sent as the error message only for BackendError and
                    // CanceledByBackendError; other errors send none.
                    errorMessage = when (val fail = newState.error) {
                        is PaymentError.BackendError -> fail.code
                        is PaymentError.CanceledByBackendError -> fail.code
                        else -> null
                    }
                }
                else -> {
                    error = null
                    errorMessage = null
                }
            }

            trackPaymentEvent(
                "Card", "CompletedAuthorizing", oldState.transaction,
                oldState.reader, error = error, entryMode = oldState.entryMode,
                errorMessage = errorMessage
            )
        }

        // Amount-limit failures get their own event here, and then the general cancelled or
        // aborted event below is sent as well.
        if (oldState !is Transaction.State.FailedState && newState is Transaction.State.FailedState) {
            when (newState.error) {
                is PaymentError.BelowMinimumError ->
                    trackPaymentEvent("Background", "AmountBelowMinimum", newState.transaction)

                is PaymentError.AboveMaximumError ->
                    trackPaymentEvent("Background", "AmountAboveMaximum", newState.transaction)

                else -> {
                }
            }
            // Chooses the event name: user and reader cancellations, reader-cancelled gratuity,
            // and a BackendError with code "USER_ABORTED" all map to "CancelledByUser". Every
            // other error maps to "AbortedPayment".
            run def@{
                if (newState.error is PaymentError.CanceledByUserError) {
                    return@def "CancelledByUser"
                } else if (newState.error is PaymentError.CanceledByReaderError
                    || newState.error is PaymentError.GratuityCanceledByReaderError
                    || (newState.error is PaymentError.BackendError
                            && (newState.error as PaymentError.BackendError).code == "USER_ABORTED")
                ) {
                    return@def "CancelledByUser"
                }
                return@def "AbortedPayment"
            }.let { eventName ->
                if (eventName == "AbortedPayment" && newState.error is PaymentError.ReaderDisconnectedError) {
                    // Extra logging runs only for a reader disconnect and only when userConfig
                    // lists this beta feature. A null config or feature list counts as disabled.
                    val isFastContactlessEnabled =
                        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-fast-contactless-android-6")
                            ?: false
                    if (isFastContactlessEnabled) {
                        newState.error.apply {
                            Logger2.forTag("FCDebugger").log(
                                "AbortedPayment",
                                ServiceException("AbortedPayment", this.toString())
                            )
                        }
                    }
                }

                // This event omits the reader, so its payload has no reader fields even when the
                // state holds a reader.
                trackPaymentEvent(
                    "Background",
                    eventName,
                    newState.transaction,
                    error = newState.error,
                    readerConnectionType = newState.listener?.resolveConnectionType()
                )
            }

        }

        // The preset flag is the inverse of custom, so a custom tip reaches trackPaymentEvent as
        // tippingPreset false and is labelled "no_tip" or "custom_tip" there.
        if (oldState !is Transaction.State.SelectingGratuityState && newState is Transaction.State.SelectingGratuityState) {
            trackPaymentEvent(
                "Card", "SelectedInAppTipping", newState.transaction,
                newState.reader,
                tippingAmount = newState.gratuity,
                tippingStyle = newState.amount,
                tippingPreset = !newState.custom
            )
        }

        if (oldState !is Transaction.State.BluetoothDisabledState && newState is Transaction.State.BluetoothDisabledState) {
            trackPaymentEvent(
                eventLabel = "Background",
                eventType = "ViewedBluetoothDisabled",
                transaction = newState.transaction
            )
        }
    }

    /**
     * Each flow state type maps to one report. Prompt passes its message as the session id and its
     * cancellable flag as the abort status; PromptWithDetail also passes its detail as the
     * transaction status; ResultState reports its result transaction as detached from the reader.
     */
    override fun onStateChanged(description: GratuityFlow.FlowState) {
        when (description) {
            is GratuityFlow.FlowState.Prompt -> reportAbort(description.message, description.cancellable)
            is GratuityFlow.FlowState.PromptWithDetail -> reportRecovery(
                description.message,
                description.cancellable,
                description.detail
            )
            is GratuityFlow.FlowState.ResultState -> reportDetachedFromReader(description.result)
        }
    }
}
