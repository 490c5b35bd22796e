/*
 * Drives one card-reader payment as a state machine. Every input becomes a Transaction.Action
 * passed to submit, which runs reduce inside stateStore.update and logs the step. reduce picks a
 * reducer by the class of the current state, and that reducer returns the same state, a new state,
 * or throws InvalidActionError for an action the state does not accept. applyStateChange is handed
 * to the store at creation and takes each previous and next state. It sends the entered state's
 * effect to its listener and attaches or detaches the observers whose events become further
 * actions: tipping config, reader list, connection and the reserved reader's own state.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.*
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.*
import cardpayment.ApplicationSelectionCompleted
import cardpayment.ApplicationSelectionRequested
import cardpayment.SignatureInfo
import app.cardpayment.EntryMode
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.cardpayment.ReaderSnapshot
import com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction as PaymentRequest
import tipping.PaymentConfig
import tipping.TippingService
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import card.reader.AccessibilityMode
import card.reader.ContrastOption
import card.reader.AccessibilityProvider
import card.reader.CardEntryMethod
import card.reader.ContrastTheme as HighContrastModeType
import card.reader.ReaderStateListener as Reader
import card.reader.ReaderController
import card.reader.ReaderEvent
import card.reader.ReaderSession
import card.reader.ReaderState
import card.reader.Translations
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState as UpdateRequirement
import app.thread.Dispatcher
import app.sdk.info.Clock
import update.UpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult as UpdateStatus
import java.util.UUID

/**
 * Holds the collaborators the states need. status supplies the payment config while info loads,
 * and session supplies the reader list while searching. reader, which may be null, supplies the
 * connection state while a reader is needed. selector approves the priced transaction, and
 * cardSelector turns a chosen gratuity into a reader command. scope is the dispatcher passed when
 * adding the status, session and per-reader observers.
 */
class CardReaderTransaction(
    override val id: UUID,
    private val ref: TransactionReference,
    private val status: Observable<TippingService.State>,
    private val observer: GratuityFlow,
    private val session: ReaderStateHolder,
    private val config: Translations,
    private val time: Clock,
    private val reader: ReaderController?,
    private val selector: PaymentPlanner,
    private val cardSelector: ReaderCommandFactory,
    private val scope: Dispatcher,
) : Transaction {

    /**
     * One logger per transaction, fetched under the id's string form, so the transitions that
     * submit logs are filed under this transaction.
     */
    private val logger: Logger2 = Logger2.getTransactionLogger().get(id.toString())

    /**
     * The single holder of the current state. It starts at InitialState, so the first action must
     * be Start, or reduceInitial throws. applyStateChange is passed in with a matching (previous,
     * next) signature.
     */
    private val stateStore: MutableValue<Transaction.State> = MutableValue.create(InitialState, ::applyStateChange)

    /**
     * The same store exposed only as an Observable: callers can watch states, and in this class
     * only submit changes them.
     */
    override val state: Observable<Transaction.State> = stateStore

    override val reference: TransactionReference
        get() = ref

    /**
     * Turns each state of the reserved reader into UpdateReaderState. updateReaderSubscription
     * adds it when a state first carries a reader and removes it when the next state has none.
     */
    private val stateListener = object : Observer<ReaderState> {
        override fun onEvent(value: ReaderState) {
            submit(UpdateReaderState(value))
        }
    }

    /**
     * Attached only while the current state is in the isCardSession group. Commands becomes
     * AvailableReaders with its reader list, NotAuthenticated becomes the action of the same name,
     * and any other holder state submits nothing.
     */
    private val cardListener = object : Observer<ReaderStateHolder.ReaderState> {
        override fun onEvent(value: ReaderStateHolder.ReaderState) {
            if (value is ReaderStateHolder.ReaderState.Commands) {
                submit(AvailableReaders(value.readers))
            } else if (value is ReaderStateHolder.ReaderState.NotAuthenticated) {
                submit(NotAuthenticated)
            }
        }
    }

    /**
     * Added with plain addObserver (no scope), only while needsCardReader holds and only when
     * reader is not null. Connection states other than the two checked submit nothing.
     */
    private val contactlessListener = object : Observer<ReaderController.ConnectionState> {
        override fun onEvent(value: ReaderController.ConnectionState) {
            // OfflineState is Bluetooth on, OnlineState Bluetooth denied or off (ReaderStateController)
            if (value is ReaderController.ConnectionState.OfflineState) {
                submit(BluetoothEnabled)
            } else if (value is ReaderController.ConnectionState.OnlineState) {
                submit(BluetoothDisabled)
            }
        }
    }

    /**
     * Attached only during LoadingPaymentInfoState, it maps the tipping service state onto the two
     * actions reduceLoadingInfo acts on.
     */
    private val readerStatusListener = object : Observer<TippingService.State> {
        override fun onEvent(value: TippingService.State) {
            // Loading, WaitingForRetry and WaitingForNetwork return before submit, so the machine
            // waits for a final answer. Offline is treated as no config, which reduceLoadingInfo
            // turns into an AuthRequiredError failure.
            val action: Transaction.Action = when (value) {
                is TippingService.State.HasConfigurationState -> PaymentInfo(value.configuration)
                is TippingService.State.NoConfigurationState -> NoPaymentConfig
                is TippingService.State.OfflineState -> NoPaymentConfig
                is TippingService.State.LoadingState,
                is TippingService.State.WaitingForRetryState,
                is TippingService.State.WaitingForNetworkState -> return
            }
            submit(action)
        }
    }

    /**
     * When no usable reader is left, a new list is run through filterSupportedAids. Any usable
     * reader moves to selection. NotAuthenticated and Cancel end the payment, and
     * BluetoothDisabled parks it. SelectReader, NoPaymentConfig and BluetoothEnabled keep the
     * state.
     */
    private fun reduceNoReadersAvailable(s: NoReaderAvailableState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> {
            // Example: readerIds {A, B} and readers [A connected, C not connected] give {B, C}. A
            // is taken back because it is connected again, and C is added because it is not.
            val ignored = filterSupportedAids(s.readerIds, action.readers)
            // Only readers outside the new skip set are offered; in the example above the list
            // becomes [A].
            val readers = action.readers.filterNot { ignored.contains(it.name) }
            when {
                readers.isNotEmpty() -> SelectReaderState(s.transaction, readers, ignored)
                // With no usable reader, a new state is built only when the skip set's size
                // differs from the old one. Otherwise the current object is returned, so a
                // repeated list adds no new state.
                ignored.size != s.readerIds.size -> NoReaderAvailableState(s.transaction, ignored)
                else -> s
            }
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is SelectReader -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Handles the list of payment applications the card offers. A new
     * ApplicationSelectionRequested replaces the list, and Authorizing or Processing move on to
     * AuthorizingState. Disconnected drops the reader and searches again with nothing skipped,
     * while Reconnecting re-reserves the same reader. SelectPaymentsApp reads apps[action.index],
     * so the index must lie inside the list, or the list access throws. Cancel goes to
     * CancelingState.
     */
    private fun reduceSelectingApplication(s: PaymentAppListState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReaders, is NotAuthenticated -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> LoadingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ApplicationSelectionRequested -> PaymentAppListState(
                s.transaction,
                s.reader,
                s.entryMode,
                readerState.applications,
                s.listener,
            )
            is PaymentReaderState.Authorizing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is ReaderState.Processing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is SelectPaymentsApp -> SelectingPaymentAppState(
            s.transaction,
            s.reader,
            s.entryMode,
            s.apps[action.index],
            s.listener,
        )
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * During PIN entry, any loss of the reader (Disconnected, Reconnecting or Sleeping) fails the
     * payment with ReaderDisconnectedError rather than re-reserving it. A new PinRequested only
     * refreshes digits, and WrongPin carries attemptsLeft. CardStatusChanged and Authorizing
     * continue as AuthorizingState with the transaction the reader reports. AvailableReaders and
     * NotAuthenticated are not accepted; the session listener that submits them is attached only
     * during the isCardSession states.
     */
    private fun reducePinEntry(s: PinEntranceState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> FailedState(s.transaction, PaymentError.ReaderDisconnectedError(config), s.getReader())
            is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.CardStatusChanged -> AuthorizingState(readerState.transaction, s.reader, s.entryMode, s.listener)
            is PaymentReaderState.PinRequested -> PinEntranceState(
                s.transaction,
                s.reader,
                s.entryMode,
                s.offline,
                readerState.digits,
                s.listener,
            )
            is PaymentReaderState.WrongPin -> WrongPinState(
                s.transaction,
                s.reader,
                s.entryMode,
                readerState.attemptsLeft,
                s.offline,
                s.listener,
            )
            is PaymentReaderState.Authorizing -> AuthorizingState(readerState.transaction, s.reader, s.entryMode, s.listener)
            is ReaderState.Processing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits in PreparingState for the reader to begin. GratuityRequested.Confirmation is matched
     * before the general PaymentReaderState branch, so it goes to GratuityNotSupportedState and
     * does not pass through reducePaymentReaderState. Disconnected and Reconnecting both
     * re-reserve the same reader with an empty skip set. Sleeping waits for the reader to wake.
     */
    private fun reduceStarting(s: PreparingState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is PaymentReaderState.GratuityRequested.Confirmation -> GratuityNotSupportedState(
                s.transaction,
                s.reader,
                readerState.options,
                s.listener,
            )
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState -> reducePaymentReaderState(s, readerState)
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Runs after an accessibility mode was chosen. AccessibilityOptionsRequested opens the options
     * with the reader's mode and options. A card status change records a presented card, or adopts
     * a new transaction object. A GratuityRequested that comes first skips the options and stores
     * the chosen mode with the HighContrastWhiteOnBlue theme. SelectAccessibilityMode is ignored
     * here, and AvailableReaders throws.
     */
    private fun reduceAccessibilityModeRequested(
        s: PreparingAccessibilityConfigurationState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.AccessibilityOptionsRequested -> AccessibilityConfigurationState(
                s.transaction,
                s.reader,
                readerState.mode,
                readerState.options,
                s.listener,
            )
            is PaymentReaderState.CardStatusChanged -> when {
                // Checked first: a presented card wins even when the reader's transaction object
                // has also changed. toCardType turns the session's entry method into an EntryMode.
                readerState.session.entryMethod.isPresented -> CardPresentedState(
                    s.transaction,
                    s.reader,
                    readerState.session.toCardType(),
                    s.listener,
                )
                // Compares by identity (!==), so a distinct but equal transaction object still
                // counts as new and replaces the state's one. The accessibility modes are asked
                // from the listener again.
                readerState.transaction !== s.transaction -> PresentCardState(
                    readerState.transaction,
                    s.reader,
                    supportedAccessibilityModes(s.listener),
                    s.listener,
                )
                else -> s
            }
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.GratuityRequested -> WaitingForGratuityState(
                s.transaction.withAccessibility(s.mode, HighContrastModeType.HighContrastWhiteOnBlue),
                s.reader,
                readerState.options,
                readerState.amount,
                readerState.currency,
                s.listener,
                supportedAccessibilityModes(s.listener),
            )
            else -> s
        }
        is SelectAccessibilityMode, is BluetoothEnabled, is BluetoothDisabled -> s
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for the customer to present a card. SelectAccessibilityMode starts accessibility setup
     * from here with the chosen mode. A PinRequested that arrives here is stored as Contactless
     * with the fourth argument false. Disconnected and Reconnecting re-reserve the reader.
     */
    private fun reducePresentCard(s: PresentCardState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReaders, is NotAuthenticated -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.CardStatusChanged -> when {
                readerState.session.entryMethod.isPresented -> CardPresentedState(
                    s.transaction,
                    s.reader,
                    readerState.session.toCardType(),
                    s.listener,
                )
                // Unlike reduceAccessibilityModeRequested, this keeps the modes already stored in
                // the state instead of asking the listener again.
                readerState.transaction !== s.transaction -> PresentCardState(
                    readerState.transaction,
                    s.reader,
                    s.modes,
                    s.listener,
                )
                else -> s
            }
            is PaymentReaderState.PinRequested -> PinEntranceState(
                s.transaction,
                s.reader,
                EntryMode.Contactless,
                false,
                readerState.digits,
                s.listener,
            )
            else -> s
        }
        is SelectAccessibilityMode -> PreparingAccessibilityConfigurationState(s.transaction, s.reader, action.mode, s.listener)
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Runs while the reader restarts after an update. Rebooted starts a connect wait whose
     * deadline is 20000 past time.now(); for example, now 5000 gives 25000. Connected is resolved
     * by reduceConnected, and ReaderState.Error is rejected by throwing. Cancel fails at once with
     * CanceledByUserError and does not go through CancelingState, which is also true of the other
     * update states.
     */
    private fun reduceRestartingReader(s: ReaderRebootingState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Error -> throw InvalidActionError(s, action)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            is ReaderState.Rebooted -> WaitingReaderConnectedState(
                s.transaction,
                s.reader,
                emptySet(),
                20000 + time.now(),
                s.listener,
            )
            is ReaderState.Ready -> PreparingState(
                s.transaction,
                ReaderDescriptor(s.reader.id, readerState.card, readerState.session),
                s.listener,
            )
            else -> s
        }
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Runs while a mandatory update installs. Progress comes as further Connected states, which
     * reduceConnected resolves: a new ReaderUpdatingState with the new progress, a failure, or a
     * reboot. Disconnected re-reserves the reader, and Error throws.
     */
    private fun reduceUpdatingReader(s: ReaderUpdatingState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Error -> throw InvalidActionError(s, action)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            else -> s
        }
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The result is known and only card removal is awaited. Losing the reader therefore ends in
     * CompletedState built from the stored request, exactly as a Completed state does. Cancel is
     * accepted but changes nothing.
     */
    private fun reduceRemoveCard(s: RemoveCardState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Sleeping, is ReaderState.Reconnecting, is ReaderState.Disconnected -> CompletedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(s.request),
                s.request,
                s.listener,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.Completed -> CompletedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(s.request),
                s.request,
                s.listener,
            )
            else -> s
        }
        is Cancel, is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for the customer's signature. UploadSignature moves to UploadingSignatureState with
     * the action's groups, which applyStateChange then sends to the listener once. Losing the
     * reader fails with ReaderDisconnectedError, and Cancel goes to CancelingState.
     * AvailableReaders and NotAuthenticated throw here.
     */
    private fun reduceSignatureRequired(s: RequireSignatureState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is UploadSignature -> UploadingSignatureState(
            s.transaction,
            s.reader,
            s.entryMode,
            action.groups,
            s.listener,
        )
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Runs while the chosen reader is being reserved. Connecting starts a connect wait with the
     * deadline time.now() + 20000 and keeps the skip set. Error or Unsupported sends the search
     * back to LoadingReadersState with the same skip set. Connected goes through reduceConnected.
     * BluetoothDisabled drops the reader and keeps only the transaction.
     */
    private fun reduceReaderSelected(s: ReservingReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> if (!action.readers.any { it.name == s.reader.id }) {
            // The reserved reader is gone from the list, so the choice starts over from whatever
            // is left, with the skip set reset to empty.
            if (action.readers.isNotEmpty()) {
                SelectReaderState(s.transaction, action.readers, emptySet())
            } else {
                NoReaderAvailableState(s.transaction, emptySet())
            }
        } else {
            // The reserved reader is still listed, so list changes do not disturb the reservation.
            s
        }
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Connecting -> WaitingReaderConnectedState(
                s.transaction,
                s.reader,
                s.readerIds,
                time.now() + 20000,
                s.listener,
            )
            is ReaderState.Error, is ReaderState.Unsupported -> LoadingReadersState(s.transaction, s.readerIds)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            is ReaderState.Ready -> PreparingState(
                s.transaction,
                ReaderDescriptor(s.reader.id, readerState.card, readerState.session),
                s.listener,
            )
            else -> s
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for the customer to choose an installment plan. A matching SelectInstallment moves to
     * SelectingInstallmentState. Disconnected and Reconnecting re-reserve the reader, a reader
     * failure fails the payment, and Cancel goes to CancelingState.
     */
    private fun reduceInstallmentOptions(s: SelectInstallmentState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is SelectInstallment -> {
            // Matches the same plan object (===) and an equal count. An option built elsewhere
            // with an equal but distinct plan finds nothing.
            val selected = s.installments.firstOrNull {
                it.plan === action.option.plan && it.count == action.option.count
            }
            if (selected != null) {
                SelectingInstallmentState(s.transaction, s.reader, selected, s.listener)
            } else {
                // An unmatched choice is ignored, and the same options stay in place.
                s
            }
        }
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The customer picks from the offered readers. A new list is filtered through
     * filterSupportedAids exactly as in reduceSearchingReaders. NotAuthenticated and Cancel end
     * the payment, and BluetoothDisabled parks it.
     */
    private fun reduceSelectReader(s: SelectReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> {
            val ignored = filterSupportedAids(s.readerIds, action.readers)
            val readers = action.readers.filterNot { ignored.contains(it.name) }
            if (readers.isEmpty()) {
                NoReaderAvailableState(s.transaction, ignored)
            } else {
                SelectReaderState(s.transaction, readers, ignored)
            }
        }
        is SelectReader -> {
            // The id is looked up among the offered readers only. The descriptor's reader becomes
            // the listener that every later state carries.
            val descriptor = s.readers.firstOrNull { it.name == action.readerId }
            if (descriptor != null) {
                ReservingReaderState(
                    s.transaction,
                    ReaderDescriptor(action.readerId, descriptor.device, descriptor.battery),
                    s.readerIds,
                    descriptor.reader,
                )
            } else {
                // For an unknown id, a new state with the same readers and skip set is returned
                // instead of the current object.
                SelectReaderState(s.transaction, s.readers, s.readerIds)
            }
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The gratuity has been sent to the reader, so another SelectGratuity is ignored. CustomAmount
     * moves to WrongGratuityValueState with the reader's customAmount. InstallmentsRequested and
     * Started adopt the transaction the reader reports. Disconnected and Reconnecting re-reserve
     * the reader.
     */
    private fun reduceGratuitySelected(s: SelectingGratuityState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders, is SelectGratuity -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.GratuityRequested.CustomAmount -> WrongGratuityValueState(
                s.transaction,
                s.reader,
                s.amount,
                readerState.customAmount,
                s.listener,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.InstallmentsRequested -> SelectInstallmentState(
                readerState.transaction,
                s.reader,
                readerState.options,
                s.listener,
            )
            is PaymentReaderState.Started -> InitializingState(readerState.transaction, s.reader, s.listener)
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * An installment was sent, and the reader's Started moves on to InitializingState with the
     * reader's transaction. Losing the reader re-reserves it, a reader failure fails the payment,
     * and Cancel goes to CancelingState.
     */
    private fun reduceInstallmentSelected(s: SelectingInstallmentState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.Started -> InitializingState(readerState.transaction, s.reader, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * An application was chosen. ApplicationSelectionCompleted returns to CardPresentedState with
     * the same entry mode, and Authorizing or Processing move on. As in
     * reduceSelectingApplication, Disconnected searches again with nothing skipped, while
     * Reconnecting re-reserves the reader.
     */
    private fun reduceApplicationSelected(s: SelectingPaymentAppState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReaders, is NotAuthenticated -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> LoadingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ApplicationSelectionCompleted -> CardPresentedState(s.transaction, s.reader, s.entryMode, s.listener)
            is PaymentReaderState.Authorizing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is ReaderState.Processing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The update failed. The reader can still connect again through reduceConnected, or disconnect
     * and be re-reserved. Error throws. NotAuthenticated and Cancel fail the payment at once.
     */
    private fun reduceReaderUpdateFailed(s: UpdateFailedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Error -> throw InvalidActionError(s, action)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            else -> s
        }
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The signature is being uploaded. ResultReady moves to ApprovedState with the reader's
     * approval. A Completed state with an approval ends in CompletedState, and with a null
     * approval it keeps waiting. Losing the reader fails with ReaderDisconnectedError, and Cancel
     * is accepted but changes nothing.
     */
    private fun reduceSignatureProvided(s: UploadingSignatureState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.ResultReady -> ApprovedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(readerState.approval),
                readerState.approval,
                s.listener,
            )
            is PaymentReaderState.CardStillInserted ->
                if (readerState.session.entryMethod == CardEntryMethod.CardInserted) {
                    // Only an inserted chip card has to be removed; for a swiped or contactless
                    // card the state waits for the next reader state.
                    RemoveCardState(s.transaction, s.reader, s.entryMode, readerState.approval, s.listener)
                } else {
                    s
                }
            is PaymentReaderState.Completed -> readerState.approval?.let { approval -> CompletedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(approval),
                approval,
                s.listener,
            ) } ?: s
            else -> s
        }
        is Cancel, is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for the customer's gratuity choice. A CustomAmount request moves to
     * WrongGratuityValueState, and InstallmentsRequested or Started adopt the reader's
     * transaction. SelectAccessibilityMode can still start accessibility setup from here.
     * Disconnected and Reconnecting re-reserve the reader.
     */
    private fun reduceSelectingGratuity(s: WaitingForGratuityState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is SelectGratuity -> {
            // tippingSettings decides whether the amount is rebuilt: without settings the
            // transaction is kept as it is.
            val gratuity = s.transaction.amount2.tippingSettings
            if (gratuity == null) {
                SelectingGratuityState(s.transaction, s.reader, s.amount, action.gratuity, action.custom, s.listener)
            } else {
                // With settings, the amount takes the timing chosen in the action, and the
                // transaction is copied with it, so later states carry that timing.
                val paymentInfo = s.transaction.amount2.withStyle(action.timing)
                SelectingGratuityState(
                    s.transaction.withAmount(paymentInfo),
                    s.reader,
                    s.amount,
                    action.gratuity,
                    action.custom,
                    s.listener,
                )
            }
        }
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.GratuityRequested.CustomAmount -> WrongGratuityValueState(
                s.transaction,
                s.reader,
                s.amount,
                readerState.customAmount,
                s.listener,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.InstallmentsRequested -> SelectInstallmentState(
                readerState.transaction,
                s.reader,
                readerState.options,
                s.listener,
            )
            is PaymentReaderState.Started -> InitializingState(readerState.transaction, s.reader, s.listener)
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is SelectAccessibilityMode -> PreparingAccessibilityConfigurationState(s.transaction, s.reader, action.mode, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for the reserved reader to connect. Error or Unsupported sends the search back to
     * LoadingReadersState with the same skip set. Connected goes through reduceConnected, and
     * Sleeping waits for a wake-up. A list without this reader returns to selection with nothing
     * skipped.
     */
    private fun reduceConnectingReader(s: WaitingReaderConnectedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> if (!action.readers.any { it.name == s.reader.id }) {
            if (action.readers.isNotEmpty()) {
                SelectReaderState(s.transaction, action.readers, emptySet())
            } else {
                NoReaderAvailableState(s.transaction, emptySet())
            }
        } else {
            s
        }
        is UpdateReaderState -> when (val readerState = action.state) {
            // Once the connection deadline has passed, give the reader one more window to reconnect
            is ReaderState.Disconnected -> if (!s.reader.connection.getActive() && time.now() >= s.timeout) {
                // Example: with the connection inactive, a Disconnected at now 30000 after a
                // deadline of 25000 starts a new wait ending at 50000. An active connection or a
                // deadline not yet reached keeps the current state.
                WaitingReaderTurnedOnState(s.transaction, s.reader, s.readerIds, time.now() + 20000, s.listener)
            } else {
                s
            }
            is ReaderState.Error, is ReaderState.Unsupported -> LoadingReadersState(s.transaction, s.readerIds)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            is ReaderState.Ready -> PreparingState(
                s.transaction,
                ReaderDescriptor(s.reader.id, readerState.card, readerState.session),
                s.listener,
            )
            else -> s
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    /**
     * A second connect wait, entered from reduceConnectingReader, with the same handling of lists,
     * errors and Connected states. Only Disconnected differs: once this deadline passes, the
     * reader is given up.
     */
    private fun reduceReconnectingReader(s: WaitingReaderTurnedOnState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> if (!action.readers.any { it.name == s.reader.id }) {
            if (action.readers.isNotEmpty()) {
                SelectReaderState(s.transaction, action.readers, emptySet())
            } else {
                NoReaderAvailableState(s.transaction, emptySet())
            }
        } else {
            s
        }
        is UpdateReaderState -> when (val readerState = action.state) {
            // The reader did not come back in time: search again without it
            is ReaderState.Disconnected -> if (time.now() >= s.timeout) {
                // Adding the reader's id to the skip set keeps that reader out of the next search
                // until filterSupportedAids sees it connected. For example, readerIds {B} and
                // reader A give {A, B}.
                LoadingReadersState(s.transaction, s.readerIds + s.reader.id)
            } else {
                s
            }
            is ReaderState.Error, is ReaderState.Unsupported -> LoadingReadersState(s.transaction, s.readerIds)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            is ReaderState.Ready -> PreparingState(
                s.transaction,
                ReaderDescriptor(s.reader.id, readerState.card, readerState.session),
                s.listener,
            )
            else -> s
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for a sleeping reader. Lost, like Disconnected, restarts the search with nothing
     * skipped, and Reconnecting re-reserves the reader. Ready, or a Connected resolved by
     * reduceConnected, resumes preparation. BluetoothDisabled parks the payment.
     */
    private fun reduceWakingUpReader(s: WakingUpReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Lost -> LoadingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.reader, s.listener, readerState)
            is ReaderState.Ready -> PreparingState(
                s.transaction,
                ReaderDescriptor(s.reader.id, readerState.card, readerState.session),
                s.listener,
            )
            else -> s
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The reader asked for a custom gratuity amount. SelectGratuity moves straight to
     * SelectingGratuityState with the transaction unchanged; unlike reduceSelectingGratuity, the
     * amount is not rebuilt. A new GratuityRequested returns to the choice with fresh options,
     * amount and currency, and asks the listener for the modes again.
     */
    private fun reduceEnteringCustomGratuity(
        s: WrongGratuityValueState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is SelectGratuity -> SelectingGratuityState(
            s.transaction,
            s.reader,
            s.amount,
            action.gratuity,
            action.custom,
            s.listener,
        )
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.GratuityRequested -> WaitingForGratuityState(
                s.transaction,
                s.reader,
                readerState.options,
                readerState.amount,
                readerState.currency,
                s.listener,
                supportedAccessibilityModes(s.listener),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * After a wrong PIN, the next PinRequested returns to PIN entry with the new digits and keeps
     * the offline flag. Losing the reader fails with ReaderDisconnectedError, and Cancel goes to
     * CancelingState.
     */
    private fun reduceWrongPin(s: WrongPinState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> FailedState(s.transaction, PaymentError.ReaderDisconnectedError(config), s.getReader())
            is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.PinRequested -> PinEntranceState(
                s.transaction,
                s.reader,
                s.entryMode,
                s.offline,
                readerState.digits,
                s.listener,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /** The reader the state runs on (PaymentUtilsKt's reader): null before one is reserved and once the payment has ended. */
    private fun Transaction.State.getReader(): Reader? = reader

    /** The request priced by the payment config: its amount, reference and flags in the config's currency. */
    private fun createTransaction(request: PaymentRequest, config: PaymentConfig): PaymentTransaction = PaymentUtils.toStandardTransaction(request, config)

    /** Adds the models of the unavailable readers to the set of readers to skip; a skipped reader connected again is taken back. */
    private fun filterSupportedAids(ignored: Set<String>, readers: List<ReaderSnapshot>): Set<String> =
        ignored - readers.filter { it.isConnected }.map { it.name }.toSet() + readers.asSequence().filterNot { it.isConnected }.map { it.name }

    /**
     * Maps the reader's entry method to the payment entry mode: inserted gives Chip, swiped gives
     * Magstripe, and a contactless read gives Contactless. Unknown and NotPresented throw
     * AssertionError, so the callers test isPresented first or know a card is present.
     */
    private fun ReaderSession.toCardType(): EntryMode = when (entryMethod) {
        CardEntryMethod.Unknown -> throw AssertionError()
        CardEntryMethod.NotPresented -> throw AssertionError()
        CardEntryMethod.CardInserted -> EntryMode.Chip
        CardEntryMethod.CardSwiped -> EntryMode.Magstripe
        CardEntryMethod.CtlsCardRead -> EntryMode.Contactless
    }

    /**
     * Reads the progress from the session's subtype. Any subtype other than a Progress status
     * throws, and reduceConnected asks for it only in its UpdateState.InProgress branch.
     */
    private val ReaderSession.updateProgress: Double
        get() {
            val updateStatus = subtype
            if (updateStatus !is UpdateStatus.Progress) {
                throw AssertionError("Unsupported reader update status $updateStatus")
            }
            return updateStatus.progress
        }

    /**
     * Only a listener that also implements AccessibilityProvider reports modes, and its modes
     * function runs on each call. Any other listener gives an empty list, so no accessibility
     * choice is offered.
     */
    private fun supportedAccessibilityModes(cardReader: Reader): List<AccessibilityMode> =
        if (cardReader is AccessibilityProvider) cardReader.modes.invoke() else emptyList()

    /**
     * Covers the states from Bluetooth-off through reader search, reservation, connection waits
     * and wake-up. applyStateChange watches the connection state only while the current state is
     * in this group.
     */
    private val Transaction.State.needsCardReader: Boolean
        get() = when (this) {
            is BluetoothDisabledState,
            is LoadingReadersState,
            is NoReaderAvailableState,
            is SelectReaderState,
            is ReservingReaderState,
            is WaitingReaderConnectedState,
            is WaitingReaderTurnedOnState,
            is WakingUpReaderState,
            -> true
            else -> false
        }

    /**
     * The four states that use the reader list. The session observer is attached when the machine
     * enters this group and removed when it leaves. A move between two of them, such as
     * LoadingReadersState to SelectReaderState, neither attaches nor detaches.
     */
    private val Transaction.State.isCardSession: Boolean
        get() = when (this) {
            is LoadingReadersState,
            is NoReaderAvailableState,
            is SelectReaderState,
            is ReservingReaderState,
            -> true
            else -> false
        }

    /**
     * Keeps stateListener on the current state's reader. It attaches when a reader first appears,
     * detaches when it becomes null, and does nothing while an equal reader stays.
     */
    private fun updateReaderSubscription(previous: Reader?, next: Reader?) {
        if (next != null) {
            if (previous != null) {
                if (previous != next) {
                    // A direct switch from one reader to a different one throws; a state without a
                    // reader has to come between them.
                    throw AssertionError()
                }
            } else {
                // Added through scope, so reader states are delivered the same way as the status
                // and session events.
                next.state.addObserverWithContext(stateListener, scope)
            }
        } else {
            previous?.state?.removeObserver(stateListener)
        }
    }

    /**
     * Handles the general reader payment states for PreparingState. A failure fails the payment,
     * and GratuityRequested opens the gratuity choice with the listener's modes.
     * InstallmentsRequested and Started adopt the reader's transaction. Anything else keeps the
     * state.
     */
    private fun reducePaymentReaderState(s: PreparingState, readerState: PaymentReaderState): Transaction.State {
        // A reader state for a different transaction id is not applied; instead the reader search
        // restarts with nothing skipped.
        if (readerState.transaction.id != s.transaction.id) {
            return LoadingReadersState(s.transaction, emptySet())
        }
        return when (readerState) {
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.GratuityRequested -> WaitingForGratuityState(
                s.transaction,
                s.reader,
                readerState.options,
                readerState.amount,
                readerState.currency,
                s.listener,
                supportedAccessibilityModes(s.listener),
            )
            is PaymentReaderState.InstallmentsRequested -> SelectInstallmentState(
                readerState.transaction,
                s.reader,
                readerState.options,
                s.listener,
            )
            is PaymentReaderState.Started -> InitializingState(readerState.transaction, s.reader, s.listener)
            else -> s
        }
    }

    /**
     * Shared by the reserving, waiting, wake-up and update states. When no update is Necessary, a
     * Ready reader in one of the four waiting states starts preparation with the reader's card and
     * session. The three update states throw, because they are only built for a mandatory update.
     * When the update is Necessary, its subtype picks the update state.
     */
    private fun reduceConnected(
        current: Transaction.State,
        transaction: PaymentTransaction,
        snapshot: ReaderDescriptor,
        cardReader: Reader,
        readerState: ReaderState.Connected,
    ): Transaction.State {
        if (readerState.result.softwareUpdate != UpdateRequirement.Necessary) {
            val ready = readerState is ReaderState.Ready
            return when {
                // The four waiting states build the same PreparingState. A Connected that is not
                // Ready leaves them unchanged through the else branch.
                current is ReservingReaderState && ready -> PreparingState(
                    transaction,
                    ReaderDescriptor(current.reader.id, readerState.card, readerState.session),
                    cardReader,
                )
                current is WakingUpReaderState && ready -> PreparingState(
                    transaction,
                    ReaderDescriptor(current.reader.id, readerState.card, readerState.session),
                    cardReader,
                )
                current is WaitingReaderConnectedState && ready -> PreparingState(
                    transaction,
                    ReaderDescriptor(current.reader.id, readerState.card, readerState.session),
                    cardReader,
                )
                current is WaitingReaderTurnedOnState && ready -> PreparingState(
                    transaction,
                    ReaderDescriptor(current.reader.id, readerState.card, readerState.session),
                    cardReader,
                )
                current is ReaderUpdatingState ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                current is UpdateFailedState ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                current is ReaderRebootingState ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                else -> current
            }
        }
        // A Necessary update: InProgress carries the progress read from the session, Failed
        // carries its reason, and Restarting leads to ReaderRebootingState. Other Connected states
        // keep the current one. For example, ReservingReaderState with an InProgress update
        // becomes ReaderUpdatingState with that progress.
        return when (readerState) {
            is UpdateState.InProgress -> ReaderUpdatingState(
                transaction,
                ReaderDescriptor(snapshot.id, readerState.card, readerState.session),
                readerState.session.updateProgress,
                cardReader,
            )
            is UpdateState.Failed -> UpdateFailedState(
                transaction,
                ReaderDescriptor(snapshot.id, readerState.card, readerState.session),
                readerState.reason,
                cardReader,
            )
            is UpdateState.Restarting -> ReaderRebootingState(
                transaction,
                ReaderDescriptor(snapshot.id, readerState.card, readerState.session),
                cardReader,
            )
            else -> current
        }
    }

    /**
     * The reader is showing the accessibility options. ConfigureAccessibilityMode stores the
     * chosen contrast, and CancelAccessibilityConfiguration skips the setup. A repeated
     * SelectAccessibilityMode is ignored. Losing the reader re-reserves it, and a reader failure
     * fails the payment.
     */
    private fun reduceSelectingAccessibilityOption(
        s: AccessibilityConfigurationState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is SelectAccessibilityMode -> s
        is ConfigureAccessibilityMode -> AccessibilityModeState(
            s.transaction,
            s.reader,
            s.mode,
            action.contrast,
            s.listener,
        )
        is CancelAccessibilityConfiguration -> CancelAccessibilityModeState(s.transaction, s.reader, s.listener)
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The result is in. Losing the reader, like a Completed state, ends in CompletedState built
     * from the stored request; the reader's own approval is not read there. An inserted chip card
     * first moves to RemoveCardState with the reader's approval. Cancel is accepted but changes
     * nothing.
     */
    private fun reduceResultReceived(s: ApprovedState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Sleeping, is ReaderState.Reconnecting, is ReaderState.Disconnected -> CompletedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(s.request),
                s.request,
                s.listener,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.CardStillInserted ->
                if (readerState.session.entryMethod == CardEntryMethod.CardInserted) {
                    RemoveCardState(s.transaction, s.reader, s.entryMode, readerState.approval, s.listener)
                } else {
                    s
                }
            is PaymentReaderState.Completed -> CompletedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(s.request),
                s.request,
                s.listener,
            )
            else -> s
        }
        is Cancel, is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Authorization is running. CardStatusChanged returns to card presentation with the reader's
     * transaction, and PinRequested asks for the PIN with the fourth argument false.
     * SignatureRequested carries the reader's signature and options. ResultReady moves to
     * ApprovedState, and a Completed state with an approval ends the payment. Losing the reader
     * fails with ReaderDisconnectedError, and Cancel is accepted but changes nothing.
     */
    private fun reduceProcessing(s: AuthorizingState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.CardStatusChanged ->
                if (readerState.session.entryMethod.isPresented) {
                    CardPresentedState(readerState.transaction, s.reader, readerState.session.toCardType(), s.listener)
                } else {
                    PresentCardState(readerState.transaction, s.reader, supportedAccessibilityModes(s.listener), s.listener)
                }
            is PaymentReaderState.PinRequested -> PinEntranceState(
                s.transaction,
                s.reader,
                s.entryMode,
                false,
                readerState.digits,
                s.listener,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.SignatureRequested -> {
                RequireSignatureState(s.transaction, s.reader, s.entryMode, readerState.signature, readerState.options, s.listener)
            }
            is PaymentReaderState.CardStillInserted ->
                if (readerState.session.entryMethod == CardEntryMethod.CardInserted) {
                    RemoveCardState(s.transaction, s.reader, s.entryMode, readerState.approval, s.listener)
                } else {
                    s
                }
            is PaymentReaderState.ResultReady -> ApprovedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(readerState.approval),
                readerState.approval,
                s.listener,
            )
            is PaymentReaderState.Completed -> readerState.approval?.let { approval -> CompletedState(
                s.transaction,
                s.reader,
                s.entryMode,
                outcomeOf(approval),
                approval,
                s.listener,
            ) } ?: s
            else -> s
        }
        is Cancel, is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Parked until Bluetooth is on. BluetoothEnabled starts again from LoadingPaymentInfoState,
     * which makes applyStateChange attach the config observer again. Reader lists, reader states
     * and NoPaymentConfig are absorbed meanwhile, while Cancel and NotAuthenticated fail the
     * payment.
     */
    private fun reduceWaitingForConnection(s: BluetoothDisabledState, action: Transaction.Action): Transaction.State = when (action) {
        is BluetoothEnabled -> LoadingPaymentInfoState(s.transaction)
        is BluetoothDisabled -> s
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders, is SelectReader, is UpdateReaderState, is NoPaymentConfig -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Cancel has been sent. Losing the reader ends as CanceledByUserError, and a reader failure
     * keeps the reader's own error. A Completed state with an approval still completes, with the
     * entry mode read from the session; a null approval keeps waiting.
     */
    private fun reduceCancelling(s: CancelingState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Sleeping, is ReaderState.Reconnecting, is ReaderState.Disconnected -> FailedState(
                s.transaction,
                PaymentError.CanceledByUserError(config),
                s.getReader(),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.Completed -> readerState.approval?.let { approval -> CompletedState(
                s.transaction,
                s.reader,
                readerState.session.toCardType(),
                outcomeOf(approval),
                approval,
                s.listener,
            ) } ?: s
            else -> s
        }
        is Cancel, is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Accessibility setup was skipped. AccessibilityConfigured returns to PreparingState with the
     * transaction unchanged, and applyStateChange then sends no second TransactionCreated. Losing
     * the reader re-reserves it.
     */
    private fun reduceSkippingAccessibility(s: CancelAccessibilityModeState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is UpdateReaderState -> when (action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.AccessibilityConfigured -> PreparingState(s.transaction, s.reader, s.listener)
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The gratuity cancel was sent, and a repeated CancelGratuity is ignored. The reader's Started
     * moves on with its transaction. Disconnected and Reconnecting re-reserve the reader, and a
     * reader failure fails the payment.
     */
    private fun reduceGratuityConfirmed(s: CancelingGratuityState, action: Transaction.Action): Transaction.State = when (action) {
        is CancelGratuity, is NotAuthenticated, is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is PaymentReaderState.Started -> InitializingState(readerState.transaction, s.reader, s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * A card is presented. A new application list opens the application choice, and Authorizing or
     * Processing move on. Disconnected searches again with nothing skipped, while Reconnecting
     * re-reserves the reader. Cancel goes to CancelingState.
     */
    private fun reduceCardPresented(s: CardPresentedState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReaders, is NotAuthenticated -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> LoadingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is ApplicationSelectionRequested -> PaymentAppListState(
                s.transaction,
                s.reader,
                s.entryMode,
                readerState.applications,
                s.listener,
            )
            is PaymentReaderState.CardStatusChanged -> when {
                // The order matters here. A removed card first returns to PresentCardState. Next,
                // a changed entry mode (say Chip to Contactless) rebuilds the state. Only after
                // that is a new transaction object adopted.
                !readerState.session.entryMethod.isPresented -> PresentCardState(
                    s.transaction,
                    s.reader,
                    supportedAccessibilityModes(s.listener),
                    s.listener,
                )
                readerState.session.toCardType() != s.entryMode -> CardPresentedState(
                    s.transaction,
                    s.reader,
                    readerState.session.toCardType(),
                    s.listener,
                )
                readerState.transaction !== s.transaction -> CardPresentedState(
                    readerState.transaction,
                    s.reader,
                    s.entryMode,
                    s.listener,
                )
                else -> s
            }
            is PaymentReaderState.PinRequested -> {
                // PIN bypass is allowed only for a chip card on a reader that reports Supported;
                // contactless, magstripe or any other support value gives false.
                val pinBypassAllowed = readerState.info.pinBypass == PinBypassSupport.Supported &&
                    s.entryMode == EntryMode.Chip
                // The flag goes into the fourth argument, which later reducers read back as
                // offline.
                PinEntranceState(s.transaction, s.reader, s.entryMode, pinBypassAllowed, readerState.digits, s.listener)
            }
            is PaymentReaderState.Authorizing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is ReaderState.Processing -> AuthorizingState(s.transaction, s.reader, s.entryMode, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Terminal state: reader updates, Cancel and Bluetooth changes are absorbed, and every other
     * action throws InvalidActionError.
     */
    private fun reduceCompleted(s: CompletedState, action: Transaction.Action): Transaction.State {
        if (action !is UpdateReaderState && action !is Cancel &&
            action !is BluetoothEnabled && action !is BluetoothDisabled
        ) {
            throw InvalidActionError(s, action)
        }
        return s
    }

    /**
     * The chosen accessibility option was sent. AccessibilityConfigured stores the mode in the
     * transaction and returns to preparation. Disconnected and Reconnecting re-reserve the reader.
     */
    private fun reduceAccessibilityOptionSelected(
        s: AccessibilityModeState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.AccessibilityConfigured -> {
                val mode = s.mode
                val transaction = when (mode) {
                    // HighContrast needs the stored contrast to be a HighContrastModeType; a null
                    // or different ContrastOption makes the cast throw.
                    AccessibilityMode.HighContrast -> s.transaction.withAccessibility(mode, s.contrast as HighContrastModeType)
                    // Speech has no contrast choice and is stored with the fixed
                    // HighContrastWhiteOnBlue theme.
                    AccessibilityMode.Speech -> s.transaction.withAccessibility(mode, HighContrastModeType.HighContrastWhiteOnBlue)
                }
                // applyStateChange skips TransactionCreated when the previous state is
                // AccessibilityModeState, so this return sends nothing new.
                PreparingState(transaction, s.reader, s.listener)
            }
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Terminal state like reduceCompleted, but it also absorbs AvailableReaders and SelectReader.
     * Every other action throws InvalidActionError.
     */
    private fun reduceFailed(s: FailedState, action: Transaction.Action): Transaction.State {
        if (action !is AvailableReaders && action !is UpdateReaderState &&
            action !is SelectReader && action !is Cancel &&
            action !is BluetoothEnabled && action !is BluetoothDisabled
        ) {
            throw InvalidActionError(s, action)
        }
        return s
    }

    /**
     * The reader asked to confirm a gratuity it cannot take. CancelGratuity moves to
     * CancelingGratuityState, which makes applyStateChange send the transaction's value once.
     * Losing the reader re-reserves it, and Cancel goes to CancelingState.
     */
    private fun reduceConfirmingGratuity(s: GratuityNotSupportedState, action: Transaction.Action): Transaction.State = when (action) {
        is CancelGratuity -> CancelingGratuityState(s.transaction, s.reader, s.listener)
        is NotAuthenticated, is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Accepts only Start, which checks the amount before anything is loaded.
     */
    private fun reduceInitial(s: InitialState, action: Transaction.Action): Transaction.State {
        if (action !is Start) {
            throw InvalidActionError(s, action)
        }
        // Example: an amount of 0 or -5 fails with InvalidArgumentsError, while 1 goes on to load
        // the payment config.
        return if (action.transaction.amount <= 0L) {
            FailedState(action.transaction, PaymentError.InvalidArgumentsError(config), s.getReader())
        } else {
            LoadingPaymentInfoState(action.transaction)
        }
    }

    /**
     * The reader started the payment. A card status change leads to CardPresentedState for a
     * presented card, or otherwise to PresentCardState with the listener's modes. Both keep this
     * state's transaction, unlike reduceProcessing.
     */
    private fun reducePaymentStarted(s: InitializingState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated, is AvailableReaders -> s
        is UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Reconnecting -> ReservingReaderState(s.transaction, s.reader, emptySet(), s.listener)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.reader, s.listener)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.getError(), s.getReader())
            is PaymentReaderState.CardStatusChanged ->
                if (readerState.session.entryMethod.isPresented) {
                    CardPresentedState(s.transaction, s.reader, readerState.session.toCardType(), s.listener)
                } else {
                    PresentCardState(s.transaction, s.reader, supportedAccessibilityModes(s.listener), s.listener)
                }
            else -> s
        }
        is Cancel -> CancelingState(s.transaction, s.reader, s.listener)
        is BluetoothEnabled, is BluetoothDisabled -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Waits for the payment config. NoPaymentConfig fails with AuthRequiredError, and
     * BluetoothDisabled parks the payment.
     */
    private fun reduceLoadingInfo(s: LoadingPaymentInfoState, action: Transaction.Action): Transaction.State = when (action) {
        is PaymentInfo -> {
            // The request is priced with the received config before planning. The priced
            // transaction replaces the request from here on, including in the failure state.
            val transaction = createTransaction(s.transaction, action.config)
            // The planner decides using the config's gratuities. Approved starts the reader search
            // with nothing skipped, and Rejected fails with the planner's own error.
            when (val result = selector.plan(transaction, action.config.gratuities)) {
                is PaymentPlanner.PlanResult.Approved -> LoadingReadersState(transaction, emptySet())
                is PaymentPlanner.PlanResult.Rejected -> FailedState(transaction, result.error, s.getReader())
            }
        }
        is NoPaymentConfig -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    /**
     * Searches for readers. Each list is filtered through filterSupportedAids, then goes to
     * selection, or to NoReaderAvailableState when nothing usable is left. SelectReader and
     * NoPaymentConfig are ignored.
     */
    private fun reduceSearchingReaders(s: LoadingReadersState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticated -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReaders -> {
            val ignored = filterSupportedAids(s.readerIds, action.readers)
            val readers = action.readers.filterNot { ignored.contains(it.name) }
            if (readers.isEmpty()) {
                NoReaderAvailableState(s.transaction, ignored)
            } else {
                SelectReaderState(s.transaction, readers, ignored)
            }
        }
        is NoPaymentConfig, is BluetoothEnabled -> s
        is BluetoothDisabled -> BluetoothDisabledState(s.transaction)
        is Cancel -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is SelectReader -> s
        else -> throw InvalidActionError(s, action)
    }

    /**
     * The when has no else branch, so every State subtype has to be routed here to a reducer. Each
     * reducer throws InvalidActionError for actions that state does not accept.
     */
    fun reduce(current: Transaction.State, action: Transaction.Action): Transaction.State = when (current) {
        is InitialState -> reduceInitial(current, action)
        is BluetoothDisabledState -> reduceWaitingForConnection(current, action)
        is LoadingPaymentInfoState -> reduceLoadingInfo(current, action)
        is LoadingReadersState -> reduceSearchingReaders(current, action)
        is NoReaderAvailableState -> reduceNoReadersAvailable(current, action)
        is SelectReaderState -> reduceSelectReader(current, action)
        is ReservingReaderState -> reduceReaderSelected(current, action)
        is WaitingReaderConnectedState -> reduceConnectingReader(current, action)
        is WaitingReaderTurnedOnState -> reduceReconnectingReader(current, action)
        is ReaderUpdatingState -> reduceUpdatingReader(current, action)
        is UpdateFailedState -> reduceReaderUpdateFailed(current, action)
        is ReaderRebootingState -> reduceRestartingReader(current, action)
        is WakingUpReaderState -> reduceWakingUpReader(current, action)
        is PreparingState -> reduceStarting(current, action)
        is WaitingForGratuityState -> reduceSelectingGratuity(current, action)
        is GratuityNotSupportedState -> reduceConfirmingGratuity(current, action)
        is CancelingGratuityState -> reduceGratuityConfirmed(current, action)
        is SelectingGratuityState -> reduceGratuitySelected(current, action)
        is WrongGratuityValueState -> reduceEnteringCustomGratuity(current, action)
        is SelectInstallmentState -> reduceInstallmentOptions(current, action)
        is SelectingInstallmentState -> reduceInstallmentSelected(current, action)
        is InitializingState -> reducePaymentStarted(current, action)
        is PresentCardState -> reducePresentCard(current, action)
        is PreparingAccessibilityConfigurationState -> reduceAccessibilityModeRequested(current, action)
        is AccessibilityConfigurationState -> reduceSelectingAccessibilityOption(current, action)
        is AccessibilityModeState -> reduceAccessibilityOptionSelected(current, action)
        is CancelAccessibilityModeState -> reduceSkippingAccessibility(current, action)
        is CardPresentedState -> reduceCardPresented(current, action)
        is PaymentAppListState -> reduceSelectingApplication(current, action)
        is SelectingPaymentAppState -> reduceApplicationSelected(current, action)
        is PinEntranceState -> reducePinEntry(current, action)
        is WrongPinState -> reduceWrongPin(current, action)
        is AuthorizingState -> reduceProcessing(current, action)
        is RemoveCardState -> reduceRemoveCard(current, action)
        is ApprovedState -> reduceResultReceived(current, action)
        is RequireSignatureState -> reduceSignatureRequired(current, action)
        is UploadingSignatureState -> reduceSignatureProvided(current, action)
        is CancelingState -> reduceCancelling(current, action)
        is CompletedState -> reduceCompleted(current, action)
        is FailedState -> reduceFailed(current, action)
    }

    /**
     * Every change of state goes through here, and events from all observers also arrive as
     * actions passed to this method.
     */
    override fun submit(action: Transaction.Action) {
        stateStore.update { current ->
            val next = reduce(current, action)
            // Logged inside the update, so each line pairs the exact previous and next state. An
            // action whose reducer throws is not logged.
            logger.log("State: $current -> $next. Action: $action")
            next
        }
    }

    /** The mode as the TouchV1 reader takes it: it reads only which mode; the theme is the first one until one is chosen. */
    private fun AccessibilityMode.forReader(contrast: ContrastOption?): app.cardpayment.AccessibilityMode {
        val theme = contrast as? HighContrastModeType ?: HighContrastModeType.values().first()
        return when (this) {
            AccessibilityMode.HighContrast -> app.cardpayment.AccessibilityMode.HighContrast(theme)
            AccessibilityMode.Speech -> app.cardpayment.AccessibilityMode.Speech(theme)
        }
    }

    /**
     * Runs with each previous and next state from the store. First it sends the effect for the
     * entered state to that state's listener. Then it attaches and detaches observers by comparing
     * the two states, tells the flow observer, and finally moves the reader subscription. The
     * CancelingState and PreparingAccessibilityConfigurationState branches send on every call,
     * without comparing with the previous state.
     */
    fun applyStateChange(previous: Transaction.State, next: Transaction.State) {
        when (next) {
            is PreparingState -> if (previous !is PreparingState &&
                previous !is CancelAccessibilityModeState &&
                previous !is AccessibilityModeState
            ) {
                // TransactionCreated is sent on the first entry into preparation. Returning from
                // accessibility setup, or staying in PreparingState, does not send it again.
                next.listener.onEvent(PaymentAction.TransactionCreated(next.transaction))
            }
            is WakingUpReaderState -> if (previous !is WakingUpReaderState) {
                next.listener.onEvent(ReaderEvent.IdleEvent.INSTANCE)
            }
            is UploadingSignatureState -> if (previous !is UploadingSignatureState) {
                // Sends the signature groups with this transaction's id once, on the move into
                // UploadingSignatureState.
                next.listener.onEvent(PaymentAction.ReaderFailed(id, next.groups))
            }
            is CancelingState -> next.listener.onEvent(
                PaymentAction.ErrorOccurred(id, PaymentError.CanceledByUserError(config)),
            )
            is PreparingAccessibilityConfigurationState -> next.listener.onEvent(
                PaymentAction.ReaderConnected(id, next.mode.forReader(null)),
            )
            is AccessibilityModeState -> next.contrast?.let {
                // Sent only when a contrast is set; the mode is converted with that contrast as
                // its theme.
                next.listener.onEvent(PaymentAction.AccessibilityConfigured(id, next.mode.forReader(it), it))
            }
            is CancelAccessibilityModeState -> next.listener.onEvent(PaymentAction.TransactionCancelled(id))
            is SelectingInstallmentState -> next.installment?.let {
                // A state without an installment sends nothing.
                next.listener.onEvent(PaymentEvent.TransactionReady(next.transaction.id, it))
            }
            is SelectingPaymentAppState -> next.listener.onEvent(
                ApplicationMessage.Selected(next.transaction.id, next.app?.id),
            )
            is SelectingGratuityState -> {
                // Each call with a SelectingGratuityState asks cardSelector for a command, with no
                // check on the previous state. Updated, Replace and Single each send
                // SetGratuityValue with their transaction. Any other result sends ErrorOccurred
                // with GratuityError instead.
                val message: ReaderEvent = when (val result = cardSelector.createAction(next.transaction, next.gratuity)) {
                    is ReaderCommandFactory.ReaderAction.Updated -> GratuityEffect.SetGratuityValue(result.updated)
                    is ReaderCommandFactory.ReaderAction.Replace -> GratuityEffect.SetGratuityValue(result.updated)
                    is ReaderCommandFactory.ReaderAction.Single -> GratuityEffect.SetGratuityValue(result.transaction)
                    else -> PaymentAction.ErrorOccurred(id, PaymentError.GratuityError(config))
                }
                next.listener.onEvent(message)
            }
            is CancelingGratuityState -> if (previous !is CancelingGratuityState) {
                // Sends the transaction's gratuity value once, when cancelling the gratuity
                // begins.
                next.listener.onEvent(GratuityEffect.SetGratuityValue(next.transaction))
            }
            else -> Unit
        }

        // Each block below compares previous and next, so an observer is added only on entering a
        // group and removed only on leaving it. Staying inside the group keeps exactly one
        // subscription.
        val wasLoadingInfo = previous is LoadingPaymentInfoState
        if (!wasLoadingInfo && next is LoadingPaymentInfoState) {
            // The config observer lives exactly as long as the LoadingPaymentInfoState run, so
            // PaymentInfo and NoPaymentConfig come from it only while the config is being loaded.
            status.addObserverWithContext(readerStatusListener, scope)
        }
        if (wasLoadingInfo && next !is LoadingPaymentInfoState) {
            status.removeObserver(readerStatusListener)
        }
        if (!previous.isCardSession && next.isCardSession) {
            session.state.addObserverWithContext(cardListener, scope)
        }
        if (previous.isCardSession && !next.isCardSession) {
            session.state.removeObserver(cardListener)
        }
        // Without a reader controller the connection is not watched, so contactlessListener
        // submits no BluetoothEnabled or BluetoothDisabled.
        if (reader != null) {
            if (!previous.needsCardReader && next.needsCardReader) {
                reader.state.addObserver(contactlessListener)
            }
            if (previous.needsCardReader && !next.needsCardReader) {
                reader.state.removeObserver(contactlessListener)
            }
        }
        // The flow observer is told after the effects and subscriptions above, and before the
        // reader subscription moves to the next state's reader.
        observer.onTransactionUpdate(previous, next)
        updateReaderSubscription(previous.getReader(), next.getReader())
    }
}
