/*
 * Turns payment transaction activity into accessibility output: it switches display mode and
 * speaks SSML prompts through a SpeechOutput. Changes to the manager's transaction list and to
 * each watched transaction become FlowEvents. Each event is reduced against the stored State
 * inside stateStore. mutate then receives the old and new state, records it in current, moves the
 * per-transaction observer to the transactions that are now listed, and calls updateMode or speak.
 * Spoken text is built from prompt string resources, with amounts split into whole and fractional
 * units and worded by locale plural rules.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.annotation.SuppressLint
import android.content.Context
import android.icu.text.PluralRules
import app.cardpayment.AccessibilityMode
import app.cardpayment.CardholderPrompt
import app.cardpayment.EntryMode
import app.cardpayment.PaymentTransaction
import app.cardpayment.R
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.ContrastOption
import card.reader.ContrastTheme
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import app.cardpayment2.PaymentFlow
import app.cardpayment2.PaymentFlow.FlowEvent
import app.cardpayment2.PaymentFlow.PaymentPrompt
import app.cardpayment2.PaymentFlow.FlowState as State
import app.cardpayment2.SpeechOutput
import app.cardpayment2.getCurrencyPrompts
import app.cardpayment2.promptIds
import app.cardpayment2.shortPromptIds
import java.util.Locale
import kotlin.math.pow

/**
 * Context supplies the string resources, view receives every mode change and utterance, and
 * tracker is the Dispatcher on which both observers are registered.
 */
class PaymentsAccessibilityManagerImpl(
    private val context: Context,
    private val view: SpeechOutput,
    private val tracker: Dispatcher,
) : PaymentFlow {

    override fun onEvent(manager: TransactionsManagerApi) {
        // Until the manager reports a state, stateStore stays Initial, no transaction is observed
        // and nothing is spoken.
        manager.state.addObserverWithContext(paymentListener, tracker)
    }

    override val speechOutput: SpeechOutput get() = view

    /** The state mutate last applied; a new payment starts in its mode. */
    @Volatile
    private var current: State = State.Initial

    /**
     * The mode a new payment starts in: the current Silence/Speaking mode, built as the payment's
     * withAccessibility builds it (a non-theme contrast gives Disabled); otherwise Disabled.
     */
    override val accessibilityMode: AccessibilityMode
        get() {
            // Only Silence and Speaking carry a mode; Initial, Initializing and NotActive all give
            // Disabled.
            val (mode, contrast) = when (val state = current) {
                is State.Silence -> state.mode to state.contrastOption
                is State.Speaking -> state.mode to state.contrastOption
                else -> return AccessibilityMode.Disabled
            }
            val theme = contrast as? ContrastTheme ?: return AccessibilityMode.Disabled
            // The reader's mode enum maps to the payment-side AccessibilityMode of the same name,
            // carrying the theme; both enum values are covered, so the when needs no else.
            return when (mode) {
                card.reader.AccessibilityMode.HighContrast -> AccessibilityMode.HighContrast(theme)
                card.reader.AccessibilityMode.Speech -> AccessibilityMode.Speech(theme)
            }
        }

    /**
     * Despite its name it returns the SpeechOutput, not a State; every formatNumber, updateMode
     * and speak call in this class goes through it.
     */
    fun getState(): SpeechOutput {
        return view
    }

    /**
     * mutate is passed to MutableValue.create as its (old, new) callback; it keeps current, the
     * transaction observers and the SpeechOutput in line with the stored value.
     */
    private val stateStore: MutableValue<State> = MutableValue.create(State.Initial, ::mutate)

    /**
     * Both listeners funnel here. The reducer runs inside update, so each new state is computed
     * from the stored one rather than from current, and every transition is logged at debug level.
     */
    private fun processAction(action: FlowEvent) {
        stateStore.update { oldState ->
            val newState = oldState.reduce(action)
            Logger2.get(TAG).debug("State: $oldState -> $newState: Action: $action")
            newState
        }
    }

    /**
     * An EmptyState is sent as two empty lists, so every reducer moves to NotActive. A value of
     * neither checked kind produces no event. The reducers read only the action's oldTransactions
     * list.
     */
    private val paymentListener = object : Observer<TransactionsManagerApi.State> {
        override fun onEvent(value: TransactionsManagerApi.State) {
            if (value is TransactionsManagerApi.State.EmptyState) {
                processAction(FlowEvent.TransactionsChanged(emptyList(), emptyList()))
            } else if (value is TransactionsManagerApi.State.HasTransactionState) {
                processAction(
                    FlowEvent.TransactionsChanged(
                        value.activeTransactions,
                        value.finishedTransactions
                    )
                )
            }
        }
    }

    /**
     * mutate attaches this to each listed transaction and detaches it when the transaction leaves
     * the list; every reported state becomes a TransactionChanged event.
     */
    private val transactionListener = object : Observer<Transaction.State> {
        override fun onEvent(value: Transaction.State) {
            processAction(FlowEvent.TransactionChanged(value))
        }
    }

    /**
     * Builds the spoken (SSML) description of the amount, split into whole units and fraction.
     * When a gratuity is set, the amount without gratuity and the gratuity are described as well.
     */
    @SuppressLint("NewApi")
    private fun format(amount: PaymentTransaction): CharSequence? {
        // Minor units per major unit come from the currency's fraction digits. With 2 digits the
        // factor is 100, so an amount of 1250 splits into main 12 and cents 50. With 0 digits the
        // factor is 1 and cents is always 0.
        val currencyFactor = 10.0.pow(amount.currency.defaultFractionDigits).toInt()
        val main = amount.amount / currencyFactor
        val cents = amount.amount % currencyFactor

        val mainText = StringBuilder()

        // select returns a plural keyword such as "one" or "other", and that keyword picks the
        // resource, so 1 and 12 can get different wording.
        val pluralRules = PluralRules.forLocale(Locale.getDefault())
        // A missing prompt table for the currency, or a missing resource for a plural keyword
        // below, makes the whole description null, and the caller then goes without an amount.
        val prompts = getCurrencyPrompts()[amount.currency] ?: return null

        // A zero part is left out, so 12.00 is read only as whole units and 0.50 only as the
        // fraction. An amount of 0 leaves mainText empty.
        if (main > 0) {
            val mainId = prompts.first[pluralRules.select(main.toDouble())] ?: return null
            // Whole units are formatted by the SpeechOutput and wrapped in a cardinal say-as tag;
            // the fraction at 125 is inserted as the raw number.
            val mainInterpret = "<say-as interpret-as=\"cardinal\">" + getState().formatNumber(main) + "</say-as>"
            mainText.append(context.getString(mainId, mainInterpret))
        }

        if (cents > 0) {
            val centsId = prompts.second[pluralRules.select(cents.toDouble())] ?: return null
            val centsInterpret = "<say-as interpret-as=\"cardinal\">$cents</say-as>"
            mainText.append(" ")
            mainText.append(context.getString(centsId, centsInterpret))
        }

        val amountText = StringBuilder()
        val centsText = StringBuilder()
        val gratuityAmount = amount.status

        // The gratuity is read from the transaction status. Only a ReaderStatus.Failed with a
        // positive timeoutMillis counts, and that value is subtracted from amount in the same
        // minor units.
        if (gratuityAmount is ReaderStatus.Failed && gratuityAmount.timeoutMillis > 0L) {
            // Example with factor 100: amount 1500 and timeoutMillis 250 give 1250, read as 12 and
            // 50, with the gratuity read as 2 and 50.
            val amountWithoutGratuity = amount.amount - gratuityAmount.timeoutMillis
            val mainGratuityMain = amountWithoutGratuity / currencyFactor
            val mainGratuityCents = amountWithoutGratuity % currencyFactor

            if (mainGratuityMain > 0) {
                val mainId = prompts.first[pluralRules.select(mainGratuityMain.toDouble())] ?: return null
                val mainInterpret = "<say-as interpret-as=\"cardinal\">" + getState().formatNumber(mainGratuityMain) + "</say-as>"
                amountText.append(context.getString(mainId, mainInterpret))
            }
            if (mainGratuityCents > 0) {
                val centsId = prompts.second[pluralRules.select(mainGratuityCents.toDouble())] ?: return null
                val centsInterpret = "<say-as interpret-as=\"cardinal\">$mainGratuityCents</say-as>"
                amountText.append(" ")
                amountText.append(context.getString(centsId, centsInterpret))
            }

            val gratuityMain = gratuityAmount.timeoutMillis / currencyFactor
            val gratuityCents = gratuityAmount.timeoutMillis % currencyFactor

            if (gratuityMain > 0) {
                val mainId = prompts.first[pluralRules.select(gratuityMain.toDouble())] ?: return null
                val mainInterpret = "<say-as interpret-as=\"cardinal\">" + getState().formatNumber(gratuityMain) + "</say-as>"
                centsText.append(context.getString(mainId, mainInterpret))
            }

            if (gratuityCents > 0) {
                val centsId = prompts.second[pluralRules.select(gratuityCents.toDouble())] ?: return null
                val centsInterpret = "<say-as interpret-as=\"cardinal\">$gratuityCents</say-as>"
                centsText.append(" ")
                centsText.append(context.getString(centsId, centsInterpret))
            }
            // The with-gratuity resource takes three arguments in this order: the total, the
            // amount without gratuity, and the gratuity.
            return context.getString(
                R.string.accessibility_amount_with_gratuity,
                mainText.toString(),
                amountText.toString(),
                centsText.toString()
            )
        }

        // Without a gratuity, only the total is inserted.
        return context.getString(R.string.accessibility_amount, mainText.toString())
    }

    /**
     * Returns null when the step has no entry in the given map, which includes a null step.
     * Otherwise it returns the resource id as a Long, which becomes the Speaking state's duration,
     * paired with the text wrapped in speak tags.
     */
    private fun buildPrompt(
        forState: Transaction.State,
        forPrompt: PaymentPrompt?,
        prompts: Map<PaymentPrompt, Int>
    ): Pair<Long, CharSequence>? {
        val promptId = prompts[forPrompt] ?: return null
        var promptText = context.getString(promptId)
        val fullText = StringBuilder().apply {
            append("<speak>")
            // For WaitingForCard on a PresentCardState, the amount is spoken before the prompt. If
            // format returns null, the prompt is spoken alone.
            if (forPrompt == PaymentPrompt.WaitingForCard && forState is Transaction.State.PresentCardState) {
                format(forState.transaction)?.let {
                    append(it)
                    append(" ")
                }
            }
            // For percentage tipping, the amount is passed into the prompt resource as a format
            // argument instead, replacing the text read at 183. With no amount, the unformatted
            // text stays.
            if (forPrompt == PaymentPrompt.SelectPercentageTipping && forState is Transaction.State.WaitingForGratuityState) {
                val amount = format(forState.transaction)
                if (amount != null) {
                    promptText = context.getString(promptId, amount)
                }
            }
            append("$promptText</speak>")
        }

        Logger2.get(TAG).debug("Playing: $fullText")

        return promptId.toLong() to fullText
    }

    private fun createState(
        forStep: PaymentPrompt?,
        transactions: List<Transaction>,
        accessibilityMode: card.reader.AccessibilityMode,
        contrastOption: ContrastOption,
        forState: Transaction.State
    ): State {
        // HighContrast uses shortPromptIds and Speech uses promptIds, so the same step can map to
        // different text, or to none, depending on mode.
        val prompts = when (accessibilityMode) {
            card.reader.AccessibilityMode.HighContrast -> shortPromptIds
            card.reader.AccessibilityMode.Speech -> promptIds
        }
        val speech = buildPrompt(forState, forStep, prompts)
        // With no text the mode still stays active: Silence keeps mode and contrast, so mutate can
        // switch the output's mode without speaking.
        return if (speech == null) {
            State.Silence(transactions, accessibilityMode, contrastOption)
        } else {
            State.Speaking(
                transactions,
                accessibilityMode,
                contrastOption,
                speech.first,
                speech.second
            )
        }
    }

    /**
     * Activity is decided by the reported transaction's own accessibility setting, not by the
     * list. Disabled, or null from InitialState, gives NotActive. HighContrast or Speech builds
     * Silence or Speaking from this state's step. The list carried over is the one held by the
     * state being reduced.
     */
    private fun FlowEvent.TransactionChanged.stateForTransactions(transactions: List<Transaction>): State {
        return when (val result = transaction.resultOf()) {
            is AccessibilityMode.Disabled, null -> {
                State.NotActive(transactions)
            }

            is AccessibilityMode.HighContrast -> {
                createState(
                    forStep = transaction.stepOf(),
                    transactions = transactions,
                    accessibilityMode = card.reader.AccessibilityMode.HighContrast,
                    contrastOption = result.config,
                    forState = transaction,
                )
            }

            is AccessibilityMode.Speech -> {
                createState(
                    forStep = transaction.stepOf(),
                    transactions = transactions,
                    accessibilityMode = card.reader.AccessibilityMode.Speech,
                    contrastOption = result.config,
                    forState = transaction
                )
            }
        }
    }

    /**
     * Dispatches on the stored state's kind. Each reducer handles both event kinds, and every one
     * of them moves to NotActive when a list event brings an empty list.
     */
    fun State.reduce(action: FlowEvent): State = when (this) {
        is State.Initial -> reduceIdle(action)

        is State.Initializing -> reduceApproved(action)

        is State.NotActive -> reduceList(action)

        is State.Silence -> reduceStep(action)

        is State.Speaking -> reduceResult(action)
    }

    /**
     * Nothing is observed yet in Initial, so per-transaction events are ignored. The first list
     * event moves to Initializing when it is non-empty.
     */
    private fun State.Initial.reduceIdle(action: FlowEvent): State = when (action) {
        is FlowEvent.TransactionsChanged -> if (action.oldTransactions.isNotEmpty()) State.Initializing(action.oldTransactions) else State.NotActive(action.oldTransactions)
        is FlowEvent.TransactionChanged -> this
    }

    /**
     * Initializing waits for the first state reported by a watched transaction; a new non-empty
     * list only replaces the remembered transactions.
     */
    private fun State.Initializing.reduceApproved(action: FlowEvent): State = when (action) {
        is FlowEvent.TransactionsChanged -> if (action.oldTransactions.isNotEmpty()) State.Initializing(action.oldTransactions) else State.NotActive(action.oldTransactions)
        is FlowEvent.TransactionChanged -> action.stateForTransactions(forTransactions)
    }

    /**
     * Initializing restarts only when the previous list was empty. A changed non-empty list keeps
     * NotActive with the new list, and transaction events can still activate a mode from here.
     */
    private fun State.NotActive.reduceList(action: FlowEvent): State = when (action) {
        is FlowEvent.TransactionsChanged ->
            if (forTransactions.isEmpty() && action.oldTransactions.isNotEmpty())
                State.Initializing(action.oldTransactions)
            else State.NotActive(action.oldTransactions)

        is FlowEvent.TransactionChanged -> action.stateForTransactions(forTransactions)
    }

    /**
     * A list change keeps the mode and contrast and stays Silence until a transaction event picks
     * a new step.
     */
    private fun State.Silence.reduceStep(action: FlowEvent): State = when (action) {
        is FlowEvent.TransactionsChanged ->
            if (action.oldTransactions.isNotEmpty()) State.Silence(
                action.oldTransactions,
                mode,
                contrastOption
            ) else State.NotActive(action.oldTransactions)

        is FlowEvent.TransactionChanged -> action.stateForTransactions(forTransactions)
    }

    /**
     * A list change keeps the same duration and text. mutate speaks only when the text differs, so
     * a list update does not repeat the prompt.
     */
    private fun State.Speaking.reduceResult(action: FlowEvent): State = when (action) {
        is FlowEvent.TransactionsChanged ->
            if (action.oldTransactions.isNotEmpty()) State.Speaking(
                action.oldTransactions,
                mode,
                contrastOption,
                duration,
                text,
            ) else State.NotActive(action.oldTransactions)

        is FlowEvent.TransactionChanged -> action.stateForTransactions(forTransactions)
    }

    /**
     * current is written before any observer or output call, so accessibilityMode already reflects
     * the new state while those calls run.
     */
    internal fun mutate(oldState: State, newState: State) {
        val wasInitial = oldState is State.Initial
        current = newState
        // Each state kind's transaction list; Initial has none, so every transaction in the first
        // list gets observed.
        val old: List<Transaction> = when (oldState) {
            is State.Initial -> emptyList()
            is State.Initializing -> oldState.forTransactions
            is State.NotActive -> oldState.forTransactions
            is State.Silence -> oldState.forTransactions
            is State.Speaking -> oldState.forTransactions
        }
        val new: List<Transaction> = when (newState) {
            is State.Initial -> emptyList()
            is State.Initializing -> newState.forTransactions
            is State.NotActive -> newState.forTransactions
            is State.Silence -> newState.forTransactions
            is State.Speaking -> newState.forTransactions
        }

        // Diffs by list membership: transactions that were dropped lose transactionListener, and
        // new ones gain it on tracker. A transaction in both lists keeps its existing
        // registration.
        old.filter { it !in new }.forEach { transaction ->
            transaction.state.removeObserver(transactionListener)
        }
        new.filter { it !in old }.forEach { transaction ->
            transaction.state.addObserverWithContext(transactionListener, tracker)
        }

        // Going to NotActive from Initializing, Silence or Speaking clears the output's mode with
        // nulls. Leaving Initial for NotActive makes no call, since no mode was set.
        if (newState is State.NotActive && oldState !is State.NotActive && !wasInitial) getState().updateMode(
            null,
            null
        )
        else if (newState is State.Silence) {
            // Silence sets the mode only when arriving from NotActive or Initializing. From
            // Silence or Speaking no mode call is made.
            if (oldState is State.NotActive || oldState is State.Initializing)
                getState().updateMode(newState.mode, newState.contrastOption)

        } else if (newState is State.Speaking) {
            // Speaking sets the mode when the previous state had none. It then speaks unless the
            // previous state was Speaking with the same text. For example, Silence to Speaking
            // speaks without a mode call.
            if (oldState !is State.Speaking && oldState !is State.Silence)
                getState().updateMode(newState.mode, newState.contrastOption)
            if (oldState !is State.Speaking || oldState.text != newState.text)
                getState().speak(
                    newState.duration,
                    newState.text
                )
        }
    }

    /**
     * Every state except InitialState reads the transaction's details. InitialState gives null,
     * which stateForTransactions treats like Disabled.
     */
    fun Transaction.State.resultOf(): AccessibilityMode? = when (this) {
        Transaction.State.InitialState ->
            null
        is Transaction.State.BluetoothDisabledState ->
            transaction.details
        is Transaction.State.LoadingPaymentInfoState ->
            transaction.details
        is Transaction.State.LoadingReadersState ->
            transaction.details
        is Transaction.State.AccessibilityConfigurationState ->
            transaction.details
        is Transaction.State.ApprovedState ->
            transaction.details
        is Transaction.State.AuthorizingState ->
            transaction.details
        is Transaction.State.CancelingState ->
            transaction.details
        is Transaction.State.CancelAccessibilityModeState ->
            transaction.details
        is Transaction.State.CardPresentedState ->
            transaction.details
        is Transaction.State.CompletedState ->
            transaction.details
        is Transaction.State.AccessibilityModeState ->
            transaction.details
        is Transaction.State.FailedState ->
            transaction.details
        is Transaction.State.InitializingState ->
            transaction.details
        is Transaction.State.NoReaderAvailableState ->
            transaction.details
        is Transaction.State.PaymentAppListState ->
            transaction.details
        is Transaction.State.PinEntranceState ->
            transaction.details
        is Transaction.State.PreparingState ->
            transaction.details
        is Transaction.State.PreparingAccessibilityConfigurationState ->
            transaction.details
        is Transaction.State.PresentCardState ->
            transaction.details
        is Transaction.State.ReaderRebootingState ->
            transaction.details
        is Transaction.State.ReaderUpdatingState ->
            transaction.details
        is Transaction.State.RemoveCardState ->
            transaction.details
        is Transaction.State.RequireSignatureState ->
            transaction.details
        is Transaction.State.ReservingReaderState ->
            transaction.details
        is Transaction.State.SelectInstallmentState ->
            transaction.details
        is Transaction.State.SelectReaderState ->
            transaction.details
        is Transaction.State.SelectingGratuityState ->
            transaction.details
        is Transaction.State.SelectingInstallmentState ->
            transaction.details
        is Transaction.State.SelectingPaymentAppState ->
            transaction.details
        is Transaction.State.UpdateFailedState ->
            transaction.details
        is Transaction.State.UploadingSignatureState ->
            transaction.details
        is Transaction.State.WaitingForGratuityState ->
            transaction.details
        is Transaction.State.GratuityNotSupportedState ->
            transaction.details
        is Transaction.State.CancelingGratuityState ->
            transaction.details
        is Transaction.State.WaitingReaderConnectedState ->
            transaction.details
        is Transaction.State.WaitingReaderTurnedOnState ->
            transaction.details
        is Transaction.State.WakingUpReaderState ->
            transaction.details
        is Transaction.State.WrongGratuityValueState ->
            transaction.details
        is Transaction.State.WrongPinState ->
            transaction.details
    }

    fun Transaction.State.stepOf(): PaymentPrompt? {
        // Most states give no prompt (null). For FailedState, cancellation errors from backend,
        // reader, user, empty response or payload, network and signature, plus a BackendError with
        // code USER_CANCEL, give Canceled; any other error gives Declined.
        val step = when (this) {
            is Transaction.State.ApprovedState -> if (entryMode != EntryMode.Chip) {
                if ((transaction.status as? ReaderStatus.Failed)?.timeoutMillis?.let { it > 0L } == true) PaymentPrompt.ApprovedWithTip else PaymentPrompt.Approved
            } else {
                null
            }
            is Transaction.State.AuthorizingState -> if (transaction.isAutoApproved) null else PaymentPrompt.Authorizing
            is Transaction.State.BluetoothDisabledState -> null
            is Transaction.State.CardPresentedState -> if (entryMode == EntryMode.Contactless) PaymentPrompt.CardRead else null
            is Transaction.State.CompletedState -> null
            is Transaction.State.FailedState -> when (error) {
                is PaymentError.CanceledByBackendError,
                is PaymentError.CanceledByReaderError,
                is PaymentError.CanceledByUserError,
                is PaymentError.EmptyResponseError,
                is PaymentError.EmptyPayloadError,
                is PaymentError.NetworkError,
                is PaymentError.SignatureCanceledError,
                is PaymentError.SignatureTimeoutError -> PaymentPrompt.Canceled

                is PaymentError.BackendError -> if ((error as PaymentError.BackendError).code == "USER_CANCEL") PaymentPrompt.Canceled else PaymentPrompt.Declined

                else -> PaymentPrompt.Declined
            }
            is Transaction.State.LoadingReadersState -> null
            is Transaction.State.AccessibilityConfigurationState -> null
            is Transaction.State.AccessibilityModeState -> null
            is Transaction.State.CancelAccessibilityModeState -> null
            is Transaction.State.CancelingState -> null
            is Transaction.State.InitializingState -> null
            is Transaction.State.NoReaderAvailableState -> null
            is Transaction.State.PaymentAppListState -> PaymentPrompt.SelectApp
            is Transaction.State.PinEntranceState -> null
            is Transaction.State.PreparingAccessibilityConfigurationState -> null
            is Transaction.State.PreparingState -> null
            is Transaction.State.PresentCardState -> {
                // Auto-approved transactions get no present-card prompt. Otherwise the cardholder
                // prompt chooses one, and ScaChallenge shares PresentChip.
                if (!transaction.isAutoApproved) when (transaction.verificationMethod) {
                    CardholderPrompt.ScaChallenge -> PaymentPrompt.PresentChip
                    CardholderPrompt.OnDeviceCVMRequired -> PaymentPrompt.ConfirmOnDevice
                    CardholderPrompt.TryAnotherCard -> PaymentPrompt.TryAnotherCard
                    CardholderPrompt.PresentChip -> PaymentPrompt.PresentChip
                    // Only this case gives WaitingForCard, the one prompt that buildPrompt
                    // prefixes with the amount.
                    CardholderPrompt.None -> PaymentPrompt.WaitingForCard
                } else null
            }
            is Transaction.State.ReaderUpdatingState -> null
            is Transaction.State.RemoveCardState -> PaymentPrompt.RemoveCard
            is Transaction.State.RequireSignatureState -> if (entryMode == EntryMode.Chip) PaymentPrompt.SignatureChip else PaymentPrompt.SignatureNoChip
            is Transaction.State.ReservingReaderState -> null
            is Transaction.State.SelectReaderState -> null
            is Transaction.State.SelectingGratuityState -> null
            is Transaction.State.UpdateFailedState -> null
            is Transaction.State.UploadingSignatureState -> null
            is Transaction.State.WaitingForGratuityState -> PaymentPrompt.SelectPercentageTipping
            is Transaction.State.InitialState -> null
            is Transaction.State.SelectingPaymentAppState -> null
            is Transaction.State.GratuityNotSupportedState -> null
            is Transaction.State.ReaderRebootingState -> null
            is Transaction.State.SelectingInstallmentState -> null
            is Transaction.State.SelectInstallmentState -> null
            is Transaction.State.CancelingGratuityState -> null
            is Transaction.State.WaitingReaderConnectedState -> null
            is Transaction.State.WaitingReaderTurnedOnState -> null
            is Transaction.State.WakingUpReaderState -> null
            is Transaction.State.WrongGratuityValueState -> null
            is Transaction.State.WrongPinState -> if (offline) PaymentPrompt.LastPinAttempt else PaymentPrompt.WrongPin
            is Transaction.State.LoadingPaymentInfoState -> null
        }?.also {
            // Only non-null steps are logged.
            Logger2.get(TAG).debug("State $this -> Step $it")
        }

        return step
    }

    companion object {
        /**
         * Tag for every debug log in this class: transitions, chosen steps and played text.
         */
        private const val TAG = "PaymentsAccessibilityManager"
    }
}
