/*
 * Turns card-reader payment progress into one observable state machine: UI actions from dispatch
 * and updates from three observers (tipping configuration, the transactions manager's list, and a
 * single transaction) all become Action2 events that processAction feeds through reduce. reduce
 * mostly maps state to state, returning the current state when an event does not fit it; the one
 * side effect inside it is the tipping-style event sent while leaving configuration loading.
 * mutate compares old and new states and does the rest of the work: attaching and detaching
 * observers, dispatching a schedule to the manager, and submitting user choices to the
 * transaction. A run starts from InitialState with a start action, loads tipping configuration,
 * then watches the manager until a transaction with the requested reference appears or one is
 * scheduled. From then on transaction states drive the screen, and a stop action returns to
 * InitialState from any state, which tears the observers down.
 */
package app.payment3

import cardpayment.SignatureInfo
import app.cardpayment.EntryMode
import app.cardpayment.GratuityMode
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.NamedEntity
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.cardpayment.ReaderSnapshot
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState as State
import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction as PaymentRequest
import com.torlatro.sdk.feature.cardreader.payment.GratuityLimit
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import connection.ReaderType2
import gratuity.AmountTiming
import kotlin.math.ceil
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import card.reader.AccessibilityMode
import card.reader.ContrastOption
import card.reader.DisplayState
import card.reader.ReaderStateListener
import tipping.TippingService
import update.UpdateError

/**
 * Wraps the transactions manager passed in: its config observable supplies tipping configuration,
 * its state observable lists transactions, and its dispatch schedules new ones; showGratuityAmount
 * also sends tipping-style events to the config.
 */
internal class PaymentViewModelImpl(
    private val cardReader: TransactionsManagerApi
) : CardReaderPayment {

    /**
     * Starts at InitialState.INSTANCE and is created with mutate as its (old, new) hook, so side
     * effects tied to transitions live in mutate rather than in reduce. getState hands out this
     * same object.
     */
    private val stateFlow =
        MutableValue.create<State>(InitialState.INSTANCE, ::mutate)

    /**
     * Watches the manager's transaction list. mutate attaches it only on the step from
     * LoadingPaymentConfigurationState to ConnectingToTransactionsManagerState, and detaches it on
     * entering a TransactionHolder, on re-entering loading, or on returning to InitialState.
     * Active transactions are listed before finished ones, so when both hold the requested
     * reference, the firstOrNull lookup in reduceHasTransactions picks the active one.
     */
    private val transactionListener =
        Observer<TransactionsManagerApi.State> { value ->
            when (value) {
                is TransactionsManagerApi.State.EmptyState -> processAction(Action2.NoTransactions)
                is TransactionsManagerApi.State.HasTransactionState -> processAction(Action2.HasTransactions(value.activeTransactions + value.finishedTransactions))
            }
        }

    /**
     * Watches the tipping configuration; mutate adds it on leaving InitialState for loading and
     * removes it on returning to InitialState. Loading, retry and network-wait states send
     * nothing, so the machine stays in loading until a configuration or its absence is reported.
     * When tippingSettings is null both values arrive as null, and showGratuityAmount then sends
     * no tipping-style event in any mode.
     */
    private val readerStateListener =
        Observer<TippingService.State> { value ->
            when (value) {
                is TippingService.State.LoadingState,
                is TippingService.State.WaitingForRetryState,
                is TippingService.State.WaitingForNetworkState -> {
                    // do nothing
                }

                is TippingService.State.HasConfigurationState -> processAction(Action2.PaymentConfigValue(value.configuration.tippingSettings?.style, value.configuration.tippingSettings?.styles))
                // No configuration and offline are both treated as missing config, so loading
                // moves on to the manager without selecting a tipping style.
                TippingService.State.NoConfigurationState,
                TippingService.State.OfflineState -> processAction(Action2.NoPaymentConfig)
            }
        }

    /**
     * Translates each SDK transaction state into one Action2 carrying its payload; states without
     * a branch are dropped. mutate attaches it to a transaction when the machine enters a
     * TransactionHolder and removes it when it leaves one. Reader update progress is rounded up
     * with ceil, so 42.1 becomes 43 and any value above 99 reports 100. Completed and failed
     * states derive a connection label with describeReaderError; a failed state without a listener
     * gives a null label.
     */
    private val transactionStateListener =
        Observer<Transaction.State> { value ->
            when (value) {
                is Transaction.State.BluetoothDisabledState -> processAction(Action2.BluetoothDisabled(value.transaction))
                is Transaction.State.SelectReaderState -> processAction(
                    Action2.SelectReader(
                        value.transaction,
                        value.readers
                    )
                )

                is Transaction.State.NoReaderAvailableState -> processAction(Action2.ConnectReader(value.transaction))
                is Transaction.State.SelectInstallmentState -> processAction(
                    Action2.SelectInstallment(
                        value.transaction,
                        value.installments
                    )
                )

                is Transaction.State.ReservingReaderState -> processAction(
                    Action2.WaitingForReader(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.WaitingReaderConnectedState -> processAction(
                    Action2.ConnectingToReader(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.WaitingReaderTurnedOnState -> processAction(
                    Action2.PowerOnReader(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.WakingUpReaderState -> processAction(
                    Action2.WakingUpReader(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.ReaderUpdatingState -> processAction(
                    Action2.ReaderUpdating(
                        value.transaction,
                        value.reader,
                        progress = ceil(value.progress).toInt()
                    )
                )

                is Transaction.State.UpdateFailedState -> processAction(
                    Action2.UpdateFailed(
                        value.transaction,
                        value.reader,
                        value.error
                    )
                )

                is Transaction.State.ReaderRebootingState -> processAction(
                    Action2.ReaderRebooting(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.WaitingForGratuityState -> processAction(
                    Action2.WaitForGratuity(
                        value.transaction,
                        value.reader,
                        value.amount,
                        value.limit,
                        value.manual,
                        value.modes
                    )
                )

                is Transaction.State.WrongGratuityValueState -> processAction(
                    Action2.SetWrongGratuityValue(
                        value.transaction,
                        value.reader,
                        value.amount,
                        value.limit
                    )
                )

                is Transaction.State.GratuityNotSupportedState -> processAction(
                    Action2.ShowGratuityNotSupported(
                        value.transaction,
                        value.reader,
                        value.amount
                    )
                )

                is Transaction.State.InitializingState -> processAction(
                    Action2.Initializing(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.PresentCardState -> processAction(
                    Action2.PresentCard(
                        value.transaction,
                        value.reader,
                        value.modes
                    )
                )

                is Transaction.State.AccessibilityConfigurationState -> processAction(
                    Action2.ConfigureAccessibilityMode(
                        value.mode,
                        value.contrasts
                    )
                )

                is Transaction.State.CardPresentedState -> processAction(
                    Action2.CardPresented(
                        value.transaction,
                        value.reader,
                        value.entryMode
                    )
                )

                is Transaction.State.PaymentAppListState -> processAction(
                    Action2.SelectPaymentApp(
                        value.transaction,
                        value.reader,
                        value.entryMode,
                        value.apps
                    )
                )

                is Transaction.State.PinEntranceState -> processAction(
                    Action2.PinEntrance(
                        value.offline,
                        value.attempt,
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.WrongPinState -> processAction(
                    Action2.WrongPinEntered(
                        value.offline,
                        value.retry,
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.AuthorizingState -> processAction(
                    Action2.Authorizing(
                        value.transaction,
                        value.reader,
                        value.entryMode
                    )
                )

                is Transaction.State.RequireSignatureState -> processAction(
                    Action2.RequireSignature(
                        value.transaction,
                        value.reader,
                        value.signature,
                        value.label
                    )
                )

                is Transaction.State.UploadingSignatureState -> processAction(
                    Action2.UploadingSignature(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.RemoveCardState -> processAction(
                    Action2.RemoveCard(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.ApprovedState -> processAction(
                    Action2.Approved(
                        value.transaction,
                        value.reader
                    )
                )

                is Transaction.State.CompletedState -> processAction(
                    Action2.Complete(
                        value.transaction,
                        value.reader,
                        value.result,
                        describeReaderError(value.listener)
                    )
                )

                is Transaction.State.FailedState -> processAction(
                    Action2.Failed(
                        value.error,
                        value.listener?.let(::describeReaderError)
                    )
                )

                else -> {
                    // other transaction states are not reflected in the view model
                }
            }
        }

    /**
     * Returns stateFlow itself, typed as Observable so callers see only the read side.
     */
    override fun getState(): Observable<State> = stateFlow

    /**
     * UI entry point: wraps the action in Action2.Intent so user input takes the same reduce and
     * mutate path as reader and manager events.
     */
    override fun dispatch(action: PaymentAction) {
        processAction(Action2.Intent(action))
    }

    private fun processAction(action: Action2) {
        // The new state is computed from the old value passed into update's lambda, not from a
        // separately read value.
        stateFlow.update { old ->
            val new = reduce(old, action)
            // Logs every event, including ones where reduce returned the same state; the Action2
            // toString overrides keep payloads out of this line, except the wrapped UI action of
            // an Intent.
            Logger2.payment.debug("State: $old -> $new. Action: $action")
            new
        }
    }

    /**
     * Maps a reader listener to a connection label. Only a DisplayState yields one, using its
     * primaryScreen or, when that is null, its secondaryScreen, and naming the ReaderType2 value
     * found. Any other listener, or a DisplayState whose two screens are both null, gives null,
     * which Complete and Failed carry as connectionType.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun describeReaderError(reader: ReaderStateListener): String? =
        if (reader is DisplayState) {
            when (reader.primaryScreen ?: reader.secondaryScreen) {
                null -> null
                ReaderType2.Bluetooth -> "Bluetooth"
                ReaderType2.Usb -> "Usb"
            }
        } else {
            null
        }

    /**
     * Chooses the tipping style sent to the config before the manager is contacted, using the
     * gratuityMode captured at start. The candidate starts as the first list entry, else the
     * single style. Example with list [fixed, percentage]: Default keeps fixed, Amount keeps
     * fixed, Percentage switches to percentage, None sends nothing. An empty or null list falls
     * back to the single style; if that is null too, nothing is sent.
     */
    private fun showGratuityAmount(
        config: LoadingPaymentConfigurationState,
        gratuity: AmountTiming?,
        gratuityList: List<AmountTiming>?
    ) {
        var newGratuity = gratuityList?.firstOrNull() ?: gratuity
        when (config.config) {
            // None clears the candidate even when the config supplied styles, so no event goes
            // out.
            GratuityMode.None -> newGratuity = null
            // Default keeps whatever the list head or the single style gave.
            GratuityMode.Default -> Unit
            // If the list has no non-percentage style, the assignment is skipped and the earlier
            // candidate stays, so with a list of only percentage styles the first percentage style
            // is still sent.
            GratuityMode.Amount -> gratuityList?.firstOrNull { it !is AmountTiming.PercentageGratuity }
                ?.let { newGratuity = it }

            GratuityMode.Percentage -> gratuityList?.firstOrNull { it is AmountTiming.PercentageGratuity }
                ?.let { newGratuity = it }
        }

        // The event is sent only for a non-null choice; the caller moves to
        // ConnectingToTransactionsManagerState either way.
        newGratuity?.let {
            cardReader.config.handle(TippingService.Event.SelectTippingStyleEvent(it))
        }
    }

    /*
     * This is how State machine state should be mutated
     * Side effects should be made here
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    internal fun mutate(old: State, new: State) {
        // Leaving InitialState for loading starts listening to tipping configuration;
        // readerStateListener's reactions are what move loading forward.
        if (old is InitialState && new is LoadingPaymentConfigurationState) {
            cardReader.config.state.addObserver(readerStateListener)
        }

        // Returning to InitialState from any other state detaches both manager-level observers. A
        // transaction observer is detached separately by the TransactionHolder check below when
        // the old state held one.
        if (old !is InitialState && new is InitialState) {
            cardReader.config.state.removeObserver(readerStateListener)
            cardReader.state.removeObserver(transactionListener)
        }

        // The manager's transaction list is first watched only once configuration is settled, on
        // this exact step.
        if (old is LoadingPaymentConfigurationState && new is ConnectingToTransactionsManagerState) {
            cardReader.state.addObserver(transactionListener)
        }

        // Re-entering loading from any other state drops the manager observer, so it is added
        // again on the next loading-to-connecting step.
        if (old !is LoadingPaymentConfigurationState && new is LoadingPaymentConfigurationState) {
            cardReader.state.removeObserver(transactionListener)
        }

        // The chosen installment is submitted on entry only. Staying in SelectingInstallmentState
        // does not resubmit it.
        if (old !is SelectingInstallmentState && new is SelectingInstallmentState) {
            new.transaction.submit(Transaction.Action.SelectInstallment(new.installment))
        }

        // Entering ReservingReaderState submits the reader name picked by reduceSelectReader; a
        // ReservingReaderState replaced by another one submits nothing.
        if (old !is ReservingReaderState && new is ReservingReaderState) {
            new.transaction.submit(Transaction.Action.SelectReader(new.readerId))
        }

        // Scheduling is dispatched only on the step out of ConnectingToTransactionsManagerState,
        // taken when the manager reports no transactions or none with the requested reference;
        // staying in SchedulingState while the list changes does not schedule again.
        if (old is ConnectingToTransactionsManagerState && new is SchedulingState) {
            cardReader.dispatch(TransactionsManagerApi.Action2.ScheduleTransaction(new.delayMillis, new.reference, new.schedule, new.retryCount))
        }

        // Submits the app index chosen in PaymentAppsListState; it indexes the names list built in
        // reduceSelectPaymentApp, whose order follows the reader's list.
        if (old is PaymentAppsListState && new is SelectingPaymentsAppState) {
            new.transaction.submit(Transaction.Action.SelectPaymentsApp(new.appIndex))
        }

        // A mode choice is submitted only when it comes from the modes view (TransactionSnapshot);
        // the transaction then reports AccessibilityConfigurationState, which
        // reduceConfigureAccessibilityMode accepts only from SelectingAccessibilityModeState.
        if (old is TransactionSnapshot && new is SelectingAccessibilityModeState) {
            new.transaction.submit(Transaction.Action.SelectAccessibilityMode(new.accessibilityMode))
        }

        // Applying and cancelling accessibility configuration both require coming from
        // ConfigureAccessibilityModeState, so each user choice submits once.
        if (old is ConfigureAccessibilityModeState && new is ConfiguringAccessibilityModeState) {
            new.transaction.submit(Transaction.Action.ConfigureAccessibilityMode(new.accessibilityConfig))
        }

        if (old is ConfigureAccessibilityModeState && new is CancelingAccessibilityModeState) {
            new.transaction.submit(Transaction.Action.CancelAccessibilityConfiguration)
        }

        // Entering any TransactionHolder from a non-holder stops watching the manager list and
        // starts watching the transaction itself. Holder-to-holder moves keep the existing
        // observer, which relies on reducers carrying state.transaction forward unchanged, as they
        // do here.
        if (old !is TransactionHolder && new is TransactionHolder) {
            cardReader.state.removeObserver(transactionListener)
            new.transaction.state.addObserver(transactionStateListener)
        }

        // Leaving the holder family detaches from the transaction the old state held, so no
        // further transaction states reach reduce after moving to a state that holds none.
        if (old is TransactionHolder && new !is TransactionHolder) {
            old.transaction.state.removeObserver(transactionStateListener)
        }

        // The signature upload is submitted only on the step out of RequireSignatureState,
        // carrying the value taken from the UI action.
        if (old is RequireSignatureState && new is UploadSignatureState) {
            new.transaction.submit(Transaction.Action.UploadSignature(new.readerConfig))
        }

        // The gratuity choice goes to the transaction once, on leaving WaitingForGratuityState;
        // the reader then answers with another transaction state.
        if (old is WaitingForGratuityState && new is SelectingGratuityState) {
            new.transaction.submit(Transaction.Action.SelectGratuity(new.gratuityAmount, new.gratuityOptions, new.isGratuityRequired))
        }

        // Cancelling gratuity submits only when coming from GratuityNotSupportedState, the one
        // state applyCancelGratuity accepts.
        if (old is GratuityNotSupportedState && new is CancelingGratuityState) {
            new.transaction.submit(Transaction.Action.CancelGratuity)
        }

        // Cancel is submitted on entering CancelingState from any other state, so repeated cancel
        // actions submit it once. This check runs last, after any observer changes above for the
        // same transition.
        if (old !is CancelingState && new is CancelingState) {
            new.transaction.submit(Transaction.Action.Cancel)
        }
    }

    /**
     * Picks the reducer for each event. Reducers match the current state by type and return the
     * unchanged state object when the event does not apply. Most transaction events only require a
     * TransactionHolder, so the transaction's own order of states decides the screen; the holder's
     * transaction is carried over while the displayed payload comes from the event.
     */
    @Suppress("CyclomaticComplexMethod")
    fun reduce(state: State, action: Action2): State =
        when (action) {
            is Action2.HasTransactions -> reduceHasTransactions(state, action)
            is Action2.PaymentConfigValue -> reducePaymentConfigValue(state, action)
            is Action2.NoTransactions -> reduceNoTransactions(state, action)
            is Action2.NoPaymentConfig -> reduceNoPaymentConfig(state, action)
            is Action2.BluetoothDisabled -> reduceBluetoothDisabled(state, action)
            is Action2.Authorizing -> reduceAuthorizing(state, action)
            is Action2.Approved -> reduceApproved(state, action)
            is Action2.CardPresented -> reduceCardPresented(state, action)
            is Action2.SelectInstallment -> reduceSelectInstallment(state, action)
            is Action2.SelectReader -> reduceSelectReader(state, action)
            is Action2.ConnectReader -> reduceConnectReader(state, action)
            is Action2.WaitingForReader -> reduceWaitingForReader(state, action)
            is Action2.ConnectingToReader -> reduceConnectingToReader(state, action)
            is Action2.PowerOnReader -> reducePowerOnReader(state, action)
            is Action2.WakingUpReader -> reduceWakingUpReader(state, action)
            is Action2.ReaderUpdating -> reduceReaderUpdating(state, action)
            is Action2.UpdateFailed -> reduceUpdateFailed(state, action)
            is Action2.ReaderRebooting -> reduceReaderRebooting(state, action)
            is Action2.WaitForGratuity -> reduceWaitForGratuity(state, action)
            is Action2.SetWrongGratuityValue -> reduceSetWrongGratuityValue(state, action)
            is Action2.ShowGratuityNotSupported -> reduceShowGratuityNotSupported(state, action)
            is Action2.Initializing -> reduceInitializing(state, action)
            is Action2.PresentCard -> reducePresentCard(state, action)
            is Action2.ConfigureAccessibilityMode -> reduceConfigureAccessibilityMode(state, action)
            is Action2.SelectPaymentApp -> reduceSelectPaymentApp(state, action)
            is Action2.PinEntrance -> reducePinEntrance(state, action)
            is Action2.WrongPinEntered -> reduceWrongPinEntered(state, action)
            is Action2.RequireSignature -> reduceRequireSignature(state, action)
            is Action2.UploadingSignature -> reduceUploadingSignature(state, action)
            is Action2.RemoveCard -> reduceRemoveCard(state, action)
            is Action2.Complete -> reduceComplete(state, action)
            is Action2.Failed -> reduceFailed(state, action)
            is Action2.Intent -> applyIntent(state, action.intent)
        }

    /**
     * Completion replaces any holder state; the result and connection label come from the event,
     * and the new state is built without the transaction.
     */
    private fun reduceComplete(state: State, action: Action2.Complete): State {
        if (state is TransactionHolder) {
            return CompletedState(action.paymentTransaction, action.reader, action.resultPayload, action.connectionType)
        }

        return state
    }

    /**
     * Accepts the reader's accessibility configuration only after a mode was chosen; the
     * transaction data come from the selecting state, the mode and contrast options from the
     * event.
     */
    private fun reduceConfigureAccessibilityMode(
        state: State,
        action: Action2.ConfigureAccessibilityMode
    ): State {
        if (state is SelectingAccessibilityModeState) {
            return ConfigureAccessibilityModeState(state.paymentTransaction, state.reader, action.accessibilityMode, state.transaction, action.contrastOptions)
        }

        return state
    }

    /**
     * No reader available; the new state keeps the holder's transaction so later reader events can
     * still replace it.
     */
    private fun reduceConnectReader(state: State, action: Action2.ConnectReader): State {
        if (state is TransactionHolder) {
            return ConnectReaderState(action.paymentTransaction, state.transaction)
        }

        return state
    }

    /**
     * Same pattern as the other holder reducers: payload from the event, transaction from the
     * current state.
     */
    private fun reduceConnectingToReader(state: State, action: Action2.ConnectingToReader): State {
        if (state is TransactionHolder) {
            return ConnectingToReaderState(action.paymentTransaction, action.reader, state.transaction)
        }
        return state
    }

    /**
     * Failure keeps only the error and connection label; the new state is built without the
     * transaction.
     */
    private fun reduceFailed(state: State, action: Action2.Failed): State {
        if (state is TransactionHolder) {
            return FailedState(action.error, action.connectionType)
        }

        return state
    }

    /**
     * Matches transactions by reference value. Example: current reference r2 with list [r1, r2]
     * yields ConnectingToTransactionState for r2. From SchedulingState a miss changes nothing, so
     * the machine waits for the scheduled transaction to appear in a later list.
     */
    private fun reduceHasTransactions(state: State, action: Action2.HasTransactions): State {
        if (state is SchedulingState) {
            val operation = action.transactions.firstOrNull { it.reference.value == state.reference.value }
            return if (operation != null) {
                ConnectingToTransactionState(operation)
            } else state
        }

        // From ConnectingToTransactionsManagerState a miss moves to SchedulingState, which mutate
        // answers by dispatching ScheduleTransaction; a hit resumes the existing transaction
        // instead of scheduling a new one.
        if (state is ConnectingToTransactionsManagerState) {
            val operation = action.transactions.firstOrNull { it.reference.value == state.reference.value }
            return if (operation != null) {
                ConnectingToTransactionState(operation)
            } else SchedulingState(state.id, state.reference, state.config, state.timeout)
        }

        return state
    }

    /**
     * A reader that is initializing is shown as StartingTransactionState.
     */
    private fun reduceInitializing(state: State, action: Action2.Initializing): State {
        if (state is TransactionHolder) {
            return StartingTransactionState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * Missing or offline configuration skips tipping-style selection and goes straight to the
     * manager; outside loading the event is ignored, so a later offline report does not restart
     * anything.
     */
    private fun reduceNoPaymentConfig(state: State, action: Action2.NoPaymentConfig): State {
        if (state is LoadingPaymentConfigurationState) {
            return ConnectingToTransactionsManagerState(state.id, state.reference, state.config, state.timeout)
        }

        return state
    }

    /**
     * An empty manager list only matters right after connecting; in SchedulingState it is ignored
     * while the scheduled transaction is pending.
     */
    private fun reduceNoTransactions(state: State, action: Action2.NoTransactions): State {
        if (state is ConnectingToTransactionsManagerState) {
            return SchedulingState(state.id, state.reference, state.config, state.timeout)
        }

        return state
    }

    /**
     * Sends the tipping style through showGratuityAmount before moving on, and only while loading,
     * so later configuration updates change nothing.
     */
    private fun reducePaymentConfigValue(state: State, action: Action2.PaymentConfigValue): State {
        if (state is LoadingPaymentConfigurationState) {
            showGratuityAmount(state, action.style, action.styles)
            return ConnectingToTransactionsManagerState(state.id, state.reference, state.config, state.timeout)
        }

        return state
    }

    /**
     * The event's first two values, filled from the SDK state's offline and attempt fields, go
     * into PinEntranceState in the same order.
     */
    private fun reducePinEntrance(state: State, action: Action2.PinEntrance): State {
        if (state is TransactionHolder) {
            return PinEntranceState(action.pinBypass, action.pinLength, action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * A reader waiting to be turned on is shown as ReaderIsSwitchedOffState.
     */
    private fun reducePowerOnReader(state: State, action: Action2.PowerOnReader): State {
        if (state is TransactionHolder) {
            return ReaderIsSwitchedOffState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * PresentCardState keeps the accessibility modes so applyRetry can open the modes view from
     * it.
     */
    private fun reducePresentCard(state: State, action: Action2.PresentCard): State {
        if (state is TransactionHolder) {
            return PresentCardState(action.paymentTransaction, action.reader, action.accessibilityModes, state.transaction)
        }

        return state
    }

    /**
     * A rebooting reader replaces the current holder state, keeping its transaction.
     */
    private fun reduceReaderRebooting(state: State, action: Action2.ReaderRebooting): State {
        if (state is TransactionHolder) {
            return ReaderRebootingState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * Progress arrives already rounded up to a whole number by transactionStateListener; each
     * update event replaces the state with the new value.
     */
    private fun reduceReaderUpdating(state: State, action: Action2.ReaderUpdating): State {
        if (state is TransactionHolder) {
            return ReaderUpdatingState(action.paymentTransaction, action.reader, action.progress, state.transaction)
        }

        return state
    }

    /**
     * The card removal prompt is shown as WaitingCardRemovalState.
     */
    private fun reduceRemoveCard(state: State, action: Action2.RemoveCard): State {
        if (state is TransactionHolder) {
            return WaitingCardRemovalState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * Keeps card and cardholder data so applyComplete can copy them into UploadSignatureState.
     */
    private fun reduceRequireSignature(state: State, action: Action2.RequireSignature): State {
        if (state is TransactionHolder) {
            return RequireSignatureState(action.paymentTransaction, action.reader, action.card, action.cardholder, state.transaction)
        }

        return state
    }

    /**
     * Only the display names of the payment apps are kept; map preserves order, so the index the
     * user picks matches the reader's list position. An empty list gives an empty names list.
     */
    private fun reduceSelectPaymentApp(state: State, action: Action2.SelectPaymentApp): State {
        if (state is TransactionHolder) {
            val appNames = action.namedEntities.map { it.name }.toList()
            return PaymentAppsListState(action.paymentTransaction, action.reader, action.entryMode, appNames, state.transaction)
        }

        return state
    }

    /**
     * Precondition: readers must not be empty, since with no connected reader first() throws on an
     * empty list. Example: [A not connected, B connected] selects B; [A, B] both not connected
     * selects A. Only the name is passed on, and mutate submits it.
     */
    private fun reduceSelectReader(state: State, action: Action2.SelectReader): State {
        if (state is TransactionHolder) {
            // Prefer the flagged reader, otherwise fall back to the first one
            val selected = action.readers.firstOrNull { it.isConnected } ?: action.readers.first()
            return ReservingReaderState(selected.name, action.paymentTransaction, state.transaction)
        }

        return state
    }

    /**
     * Keeps the rejected gratuity and the limit it broke, both from the event.
     */
    private fun reduceSetWrongGratuityValue(state: State, action: Action2.SetWrongGratuityValue): State {
        if (state is TransactionHolder) {
            return WrongGratuityValueState(action.paymentTransaction, action.reader, state.transaction, action.gratuity, action.limit)
        }

        return state
    }

    /**
     * Keeps the gratuity amount for display; from this state applyCancelGratuity can cancel the
     * gratuity step.
     */
    private fun reduceShowGratuityNotSupported(state: State, action: Action2.ShowGratuityNotSupported): State {
        if (state is TransactionHolder) {
            return GratuityNotSupportedState(action.paymentTransaction, action.reader, state.transaction, action.gratuity)
        }

        return state
    }

    /**
     * Keeps the update error for display; the transaction stays so later reader states can follow.
     */
    private fun reduceUpdateFailed(state: State, action: Action2.UpdateFailed): State {
        if (state is TransactionHolder) {
            return UpdateFailedState(action.paymentTransaction, action.reader, action.error, state.transaction)
        }

        return state
    }

    /**
     * Signature upload in progress replaces the current holder state.
     */
    private fun reduceUploadingSignature(state: State, action: Action2.UploadingSignature): State {
        if (state is TransactionHolder) {
            return UploadingSignatureState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * Keeps the gratuity, count, enabled flag and accessibility modes; applyRetry copies these
     * into TransactionSnapshot and applyBackToGratuity rebuilds this state from them.
     */
    private fun reduceWaitForGratuity(state: State, action: Action2.WaitForGratuity): State {
        if (state is TransactionHolder) {
            return WaitingForGratuityState(
                action.paymentTransaction,
                action.reader,
                state.transaction,
                action.gratuity,
                action.gratuityCount,
                action.gratuityEnabled,
                action.accessibilityModes
            )
        }

        return state
    }

    /**
     * Reader reservation in progress, with the reader descriptor from the event.
     */
    private fun reduceWaitingForReader(state: State, action: Action2.WaitingForReader): State {
        if (state is TransactionHolder) {
            return WaitingForReaderState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * A waking reader replaces the current holder state, keeping its transaction.
     */
    private fun reduceWakingUpReader(state: State, action: Action2.WakingUpReader): State {
        if (state is TransactionHolder) {
            return WakingUpReaderState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * The event's first two values, filled from the SDK state's offline and retry fields, go into
     * WrongPinEnteredState in the same order.
     */
    private fun reduceWrongPinEntered(state: State, action: Action2.WrongPinEntered): State {
        if (state is TransactionHolder) {
            return WrongPinEnteredState(action.pinRequired, action.pinEntered, action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * Lists installment options; the user's pick arrives as SelectInstallmentAction and is handled
     * by applyRestart.
     */
    private fun reduceSelectInstallment(state: State, action: Action2.SelectInstallment): State {
        if (state is TransactionHolder) {
            return SelectInstallmentState(action.installments, action.paymentTransaction, state.transaction)
        }

        return state
    }

    /**
     * Repeated Bluetooth-disabled events keep the existing state object, so the first event's info
     * stays on screen. Non-holder states ignore the event.
     */
    private fun reduceBluetoothDisabled(state: State, action: Action2.BluetoothDisabled): State {
        if (state !is TransactionHolder) return state
        if (state is BluetoothDisabledState) return state

        return BluetoothDisabledState(action.info, state.transaction)
    }

    /**
     * Card presented, with the entry mode from the event.
     */
    private fun reduceCardPresented(state: State, action: Action2.CardPresented): State {
        if (state is TransactionHolder) {
            return CardPresentedState(action.paymentTransaction, action.reader, action.entryMode, state.transaction)
        }

        return state
    }

    /**
     * Authorization in progress, with the entry mode from the event.
     */
    private fun reduceAuthorizing(state: State, action: Action2.Authorizing): State {
        if (state is TransactionHolder) {
            return AuthorizingState(action.paymentTransaction, action.reader, action.entryMode, state.transaction)
        }

        return state
    }

    /**
     * Approval replaces the current holder state; completion follows as a separate event.
     */
    private fun reduceApproved(state: State, action: Action2.Approved): State {
        if (state is TransactionHolder) {
            return ApprovedState(action.paymentTransaction, action.reader, state.transaction)
        }

        return state
    }

    /**
     * Routing is by action type, not by the target function's name; each target accepts only the
     * states it checks and otherwise returns the current one.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun applyIntent(state: State, action: PaymentAction): State =
        when (action) {
            is PaymentAction.StartAction -> applyStart(state, action)
            is PaymentAction.SelectGratuityAction -> applyGratuity(state, action)
            is PaymentAction.SelectInstallmentAction -> applyRestart(state, action)
            is PaymentAction.StopAction -> applyStop(state, action)
            is PaymentAction.SelectAppAction -> applyRemoveCard(state, action)
            is PaymentAction.UploadSignatureAction -> applyComplete(state, action)
            is PaymentAction.HideAvailableModesAction -> applyDecline(state, action)
            is PaymentAction.ShowAvailableModesAction -> applyRetry(state, action)
            is PaymentAction.SelectAccessibilityModeAction -> applyPinEntered(state, action)
            is PaymentAction.CancelAction -> applyCancel(state, action)
            is PaymentAction.CancelAccessibilityModeAction -> applyCancelAccessibilityMode(state, action)
            is PaymentAction.ConfigureAccessibilityModeAction -> applyCardPresentedOk(state, action)
            is PaymentAction.CancelGratuityAction -> applyCancelGratuity(state, action)
            is PaymentAction.HideAvailableModesRetryAction -> applyBackToGratuity(state, action)
        }

    /**
     * Starting is only possible from InitialState; a second StartAction during a run is ignored,
     * so id, reference, gratuity mode and timeout stay fixed for the run.
     */
    private fun applyStart(state: State, action: PaymentAction.StartAction): State =
        when (state) {
            is InitialState -> {
                LoadingPaymentConfigurationState(action.id, action.reference, action.gratuityMode, action.timeout)
            }
            else -> state
        }

    /**
     * Ignores the current state and action and always returns InitialState, which makes mutate
     * tear down observers; no cancel is submitted to the transaction here.
     */
    private fun applyStop(state: State, action: PaymentAction.StopAction): State = InitialState.INSTANCE

    /**
     * The user's gratuity choice is accepted only on the waiting screen; entering
     * SelectingGratuityState makes mutate submit timing, amount and the required flag.
     */
    private fun applyGratuity(state: State, action: PaymentAction.SelectGratuityAction): State =
        when (state) {
            is WaitingForGratuityState -> SelectingGratuityState(
                state.paymentTransaction,
                state.reader,
                state.transaction,
                action.timing,
                action.amount,
                action.required
            )
            else -> state
        }

    /**
     * Choosing an installment moves to SelectingInstallmentState, and entering that state makes
     * mutate submit the choice to the transaction.
     */
    private fun applyRestart(state: State, action: PaymentAction.SelectInstallmentAction): State =
        when (state) {
            is SelectInstallmentState -> SelectingInstallmentState(action.option, state.paymentTransaction, state.transaction)
            else -> state
        }

    /**
     * Turns the chosen index into SelectingPaymentsAppState, keeping the names list; mutate
     * submits the index on that step.
     */
    private fun applyRemoveCard(state: State, action: PaymentAction.SelectAppAction): State =
        when (state) {
            is PaymentAppsListState -> SelectingPaymentsAppState(state.paymentTransaction, state.reader, state.paymentApps, action.index, state.transaction)
            else -> state
        }

    /**
     * Only RequireSignatureState accepts the signature; the action's groups become the submitted
     * value, and card and cardholder are copied over.
     */
    private fun applyComplete(state: State, action: PaymentAction.UploadSignatureAction): State =
        when (state) {
            is RequireSignatureState -> UploadSignatureState(action.groups, state.paymentTransaction, state.reader, state.card, state.cardholder, state.transaction)
            else -> state
        }

    /**
     * Goes back from the modes view to the gratuity screen. The three null checks decide whether
     * the snapshot carries gratuity data, which applyRetry stores only when opening from
     * WaitingForGratuityState; if any of them is null the state is left as is.
     */
    private fun applyBackToGratuity(state: State, action: PaymentAction.HideAvailableModesRetryAction): State {
        if (state is TransactionSnapshot) {
            // Only possible when the modes were opened from the gratuity screen
            if (state.timing != null && state.count != null && state.verified != null) {
                return WaitingForGratuityState(
                    state.paymentTransaction,
                    state.reader,
                    state.transaction,
                    state.timing,
                    state.count,
                    state.verified,
                    state.accessibilityModes
                )
            }
        }

        return state
    }

    /**
     * Closing the modes view always goes to PresentCardState, whichever screen opened it, reusing
     * the snapshot's accessibility modes.
     */
    private fun applyDecline(state: State, action: PaymentAction.HideAvailableModesAction): State =
        when (state) {
            is TransactionSnapshot -> PresentCardState(state.paymentTransaction, state.reader, state.accessibilityModes, state.transaction)
            else -> state
        }

    /**
     * Opens the modes view from the card or the gratuity screen. The gratuity branch also stores
     * the gratuity config, count and enabled flag so applyBackToGratuity can rebuild
     * WaitingForGratuityState; the card branch stores only the modes.
     */
    private fun applyRetry(state: State, action: PaymentAction.ShowAvailableModesAction): State =
        when (state) {
            is PresentCardState -> TransactionSnapshot(state.paymentTransaction, state.reader, state.cards, state.transaction)
            is WaitingForGratuityState -> TransactionSnapshot(
                state.paymentTransaction,
                state.reader,
                state.gratuityOptions,
                state.transaction,
                state.gratuityConfig,
                state.gratuityCount,
                state.isGratuityEnabled
            )
            else -> state
        }

    /**
     * Picking a mode in the modes view moves to SelectingAccessibilityModeState; mutate submits it
     * because the old state is a TransactionSnapshot.
     */
    private fun applyPinEntered(state: State, action: PaymentAction.SelectAccessibilityModeAction): State =
        when (state) {
            is TransactionSnapshot -> SelectingAccessibilityModeState(state.paymentTransaction, state.reader, action.mode, state.transaction)
            else -> state
        }

    /**
     * Cancel needs a state that both holds a transaction and carries CardReaderPayment.Marker;
     * other states ignore it. CancelingState keeps only the transaction.
     */
    private fun applyCancel(state: State, action: PaymentAction.CancelAction): State =
        if (state is TransactionHolder && state is CardReaderPayment.Marker) {
            CancelingState(state.transaction)
        } else {
            state
        }

    /**
     * Cancelling accessibility configuration is accepted only while it is being configured; mutate
     * then submits CancelAccessibilityConfiguration.
     */
    private fun applyCancelAccessibilityMode(state: State, action: PaymentAction.CancelAccessibilityModeAction): State =
        when (state) {
            is ConfigureAccessibilityModeState -> CancelingAccessibilityModeState(state.paymentTransaction, state.reader, state.transaction)
            else -> state
        }

    /**
     * Only GratuityNotSupportedState accepts this action; mutate then submits CancelGratuity.
     */
    private fun applyCancelGratuity(state: State, action: PaymentAction.CancelGratuityAction): State =
        when (state) {
            is GratuityNotSupportedState -> CancelingGratuityState(state.paymentTransaction, state.reader, state.transaction)
            else -> state
        }

    /**
     * Takes mode and contrast from the action and is accepted only in
     * ConfigureAccessibilityModeState; mutate submits the configuration on entering
     * ConfiguringAccessibilityModeState.
     */
    private fun applyCardPresentedOk(state: State, action: PaymentAction.ConfigureAccessibilityModeAction): State =
        when (state) {
            is ConfigureAccessibilityModeState -> ConfiguringAccessibilityModeState(state.paymentTransaction, state.reader, action.mode, action.contrast, state.transaction)
            else -> state
        }

    /**
     * Marks states that carry the SDK transaction. Most transaction-event reducers accept only
     * such states, and mutate attaches transactionStateListener when the machine enters one and
     * detaches it when it leaves.
     */
    interface TransactionHolder {
        val transaction: Transaction
    }

    /**
     * Internal events fed into reduce. They come from the config, manager and transaction
     * observers, plus Intent for UI actions.
     */
    sealed class Action2 {
        /**
         * The only Action2 whose log text includes its payload, through the wrapped action's own
         * toString.
         */
        class Intent(val intent: PaymentAction) : Action2() { override fun toString() = "Intent[$intent]" }

        object NoTransactions: Action2() {
            override fun toString() = "NoTransactions"
        }
        /**
         * Holds active then finished transactions as built by transactionListener; the log shows
         * only the name, not the list.
         */
        class HasTransactions(val transactions: List<Transaction>): Action2() {
            override fun toString() = "HasTransactions"
        }

        /**
         * Both values are null when the configuration has no tipping settings.
         */
        class PaymentConfigValue(val style: AmountTiming?, val styles: List<AmountTiming>?): Action2() {
            override fun toString() = "PaymentConfigValue"
        }

        object NoPaymentConfig : Action2() {
            override fun toString() = "NoPaymentConfig"
        }

        /**
         * The info value is what BluetoothDisabledState keeps.
         */
        class BluetoothDisabled(val info: PaymentRequest) : Action2() {
            override fun toString() = "BluetoothDisabled"
        }

        class SelectInstallment(val paymentTransaction: PaymentTransaction, val installments: List<InstallmentOption>): Action2() {
            override fun toString() = "SelectInstallment"
        }

        class SelectReader(val paymentTransaction: PaymentTransaction, val readers: List<ReaderSnapshot>): Action2() {
            override fun toString() = "SelectReader"
        }

        class ConnectReader(val paymentTransaction: PaymentTransaction): Action2() {
            override fun toString() = "ConnectReader"
        }

        class WaitingForReader(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "WaitingForReader"
        }

        class ConnectingToReader(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "ConnectingToReader"
        }

        class PowerOnReader(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "PowerOnReader"
        }

        class WakingUpReader(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "WakingUpReader"
        }

        /**
         * A whole number, rounded up from the SDK progress value.
         */
        class ReaderUpdating(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val progress: Int): Action2() {
            override fun toString() = "ReaderUpdating"
        }

        class UpdateFailed(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val error: UpdateError): Action2() {
            override fun toString() = "UpdateFailed"
        }

        class ReaderRebooting(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "ReaderRebooting"
        }

        /**
         * gratuityCount and gratuityEnabled are filled from the SDK state's limit and manual
         * fields.
         */
        class WaitForGratuity(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val gratuity: AmountTiming?, val gratuityCount: Int, val gratuityEnabled: Boolean, val accessibilityModes: List<AccessibilityMode>): Action2() {
            override fun toString() = "WaitForGratuity"
        }

        class SetWrongGratuityValue(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val gratuity: AmountTiming?, val limit: GratuityLimit): Action2() {
            override fun toString() = "SetWrongGratuityValue"
        }

        class ShowGratuityNotSupported(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val gratuity: AmountTiming?): Action2() {
            override fun toString() = "ShowGratuityNotSupported"
        }

        class Initializing(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "Initializing"
        }

        class PresentCard(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val accessibilityModes: List<AccessibilityMode>): Action2() {
            override fun toString() = "PresentCard"
        }

        class ConfigureAccessibilityMode(val accessibilityMode: AccessibilityMode, val contrastOptions: List<ContrastOption>): Action2() {
            override fun toString() = "ConfigureAccessibilityMode"
        }

        class CardPresented(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val entryMode: EntryMode): Action2() {
            override fun toString() = "CardPresented"
        }

        class SelectPaymentApp(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val entryMode: EntryMode, val namedEntities: List<NamedEntity>): Action2() {
            override fun toString() = "SelectPaymentApp"
        }

        class PinEntrance(val pinBypass: Boolean, val pinLength: Int, val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "PinEntrance"
        }

        class WrongPinEntered(val pinRequired: Boolean, val pinEntered: Boolean, val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "WrongPinEntered"
        }

        class Authorizing(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val entryMode: EntryMode): Action2() {
            override fun toString() = "Authorizing"
        }

        class RequireSignature(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val card: SignatureInfo?, val cardholder: Label): Action2() {
            override fun toString() = "RequireSignature"
        }

        class UploadingSignature(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "UploadingSignature"
        }

        class RemoveCard(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "RemoveCard"
        }

        class Approved(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor): Action2() {
            override fun toString() = "Approved"
        }

        /**
         * connectionType comes from describeReaderError and may be null.
         */
        class Complete(val paymentTransaction: PaymentTransaction, val reader: ReaderDescriptor, val resultPayload: Transaction.ResultPayload, val connectionType: String?): Action2() {
            override fun toString() = "Complete"
        }

        /**
         * connectionType is null when the failed state had no listener or its listener gave no
         * label.
         */
        class Failed(val error: PaymentError, val connectionType: String?): Action2() {
            override fun toString() = "Failed"
        }
    }
}
