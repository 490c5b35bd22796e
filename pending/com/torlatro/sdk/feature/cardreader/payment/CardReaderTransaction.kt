package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action.*
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.*
import cardpayment.ApplicationSelectionCompleted
import cardpayment.ApplicationSelectionRequested
import cardpayment.CardDetails
import app.cardpayment.EntryMode
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.cardpayment.ReaderSnapshot
import cardpayment.TransactionStarted
import configuration.ConfigurationManager
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.cardpayment.AccessibilityMode
import readers.AccessibilityReader
import card.reader.CardEntryMethod
import readers.HighContrastModeType
import readers.Reader
import card.reader.ReaderController
import readers.ReaderMessage
import card.reader.ReaderSession
import readers.ReaderState
import card.reader.Translations
import app.device.status.PinBypassSupport
import status.UpdateRequirement
import app.thread.Dispatcher
import time.TimeProvider
import update.UpdateState
import update.UpdateStatus
import java.util.UUID

class CardReaderTransaction(
    override val id: UUID,
    private val ref: TransactionReference,
    private val status: Observable<ConfigurationManager.Status>,
    private val observer: GratuityFlow,
    private val session: ReaderStateHolder,
    private val config: Translations,
    private val time: TimeProvider,
    private val reader: ReaderController?,
    private val selector: PaymentPlanner,
    private val cardSelector: ReaderCommandFactory,
    private val scope: Dispatcher,
) : Transaction {

    private val logger: Logger2 = Logger2.transactionLogger.get(id.toString())

    private val stateStore: MutableValue<Transaction.State> = MutableValue(InitialState, ::applyStateChange)

    override val state: Observable<Transaction.State> = stateStore

    override val reference: TransactionReference
        get() = ref

    private val stateListener = object : Observer<ReaderState> {
        override fun onEvent(value: ReaderState) {
            submit(UpdateReaderStateAction(value))
        }
    }

    private val cardListener = object : Observer<ReaderStateHolder.State> {
        override fun onEvent(value: ReaderStateHolder.State) {
            if (value is ReaderStateHolder.State.ReadersAvailable) {
                submit(AvailableReadersAction(value.readers))
            } else if (value is ReaderStateHolder.State.NotAuthenticated) {
                submit(NotAuthenticatedAction)
            }
        }
    }

    private val contactlessListener = object : Observer<ReaderController.ConnectionState> {
        override fun onEvent(value: ReaderController.ConnectionState) {
            if (value is ReaderController.ConnectionState.Available) {
                submit(ConnectionAvailableAction)
            } else if (value is ReaderController.ConnectionState.Unavailable) {
                submit(ConnectionLostAction)
            }
        }
    }

    private val readerStatusListener = object : Observer<ConfigurationManager.Status> {
        override fun onEvent(value: ConfigurationManager.Status) {
            val action: Transaction.Action = when (value) {
                is ConfigurationManager.Status.HasConfigurationState -> PaymentInfoAction(value.configuration)
                is ConfigurationManager.Status.NoConfigurationState -> NoPaymentConfigAction
                is ConfigurationManager.Status.OfflineState -> NoPaymentConfigAction
                is ConfigurationManager.Status.LoadingState,
                is ConfigurationManager.Status.RefreshingState,
                is ConfigurationManager.Status.IdleState -> return
            }
            submit(action)
        }
    }

    private fun reduceNoReadersAvailable(s: NoReadersAvailableState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> {
            val ignored = filterSupportedAids(s.ignoredReaders, action.readers)
            val readers = action.readers.filterNot { ignored.contains(it.model) }
            when {
                readers.isNotEmpty() -> SelectReaderState(s.transaction, readers, ignored)
                ignored.size != s.ignoredReaders.size -> NoReadersAvailableState(s.transaction, ignored)
                else -> s
            }
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is SelectReaderAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSelectingApplication(s: SelectingApplicationState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReadersAction, is NotAuthenticatedAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> SearchingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ApplicationSelectionRequested -> SelectingApplicationState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                readerState.applications,
                s.reader,
            )
            is PaymentReaderState.Authorizing -> ProcessingState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Processing -> ProcessingState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is SelectApplicationAction -> ApplicationSelectedState(
            s.transaction,
            s.snapshot,
            s.entryMode,
            s.applications[action.index],
            s.reader,
        )
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reducePinEntry(s: PinEntryState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> FailedState(s.transaction, PaymentError.ReaderDisconnectedError(config), s.getReader())
            is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.CardStatusChanged -> ProcessingState(readerState.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.PinRequested -> PinEntryState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                s.pinBypassAllowed,
                readerState.digits,
                s.reader,
            )
            is PaymentReaderState.WrongPin -> WrongPinState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                readerState.attemptsLeft,
                s.pinBypassAllowed,
                s.reader,
            )
            is PaymentReaderState.Authorizing -> ProcessingState(readerState.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Processing -> ProcessingState(readerState.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceStarting(s: StartingState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is PaymentReaderState.GratuityRequested.Confirmation -> ConfirmingGratuityState(
                s.transaction,
                s.snapshot,
                readerState.options,
                s.reader,
            )
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState -> reducePaymentReaderState(s, readerState)
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceAccessibilityModeRequested(
        s: AccessibilityModeRequestedState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.AccessibilityOptionsRequested -> SelectingAccessibilityOptionState(
                s.transaction,
                s.snapshot,
                readerState.mode,
                readerState.options,
                s.reader,
            )
            is PaymentReaderState.CardStatusChanged -> when {
                readerState.session.entryMethod.isCardPresent -> CardPresentedState(
                    s.transaction,
                    s.snapshot,
                    readerState.session.toCardType(),
                    s.reader,
                )
                readerState.transaction !== s.transaction -> PresentCardState(
                    readerState.transaction,
                    s.snapshot,
                    supportedAccessibilityModes(s.reader),
                    s.reader,
                )
                else -> s
            }
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.GratuityRequested -> SelectingGratuityState(
                s.transaction.withAccessibility(s.mode, HighContrastModeType.HighContrastWhiteOnBlue),
                s.snapshot,
                readerState.options,
                readerState.amount,
                readerState.currency,
                s.reader,
                supportedAccessibilityModes(s.reader),
            )
            else -> s
        }
        is StartAccessibilityModeAction, is CancelAction, is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reducePresentCard(s: PresentCardState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReadersAction, is NotAuthenticatedAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.CardStatusChanged -> when {
                readerState.session.entryMethod.isCardPresent -> CardPresentedState(
                    s.transaction,
                    s.snapshot,
                    readerState.session.toCardType(),
                    s.reader,
                )
                readerState.transaction !== s.transaction -> PresentCardState(
                    readerState.transaction,
                    s.snapshot,
                    s.accessibilityModes,
                    s.reader,
                )
                else -> s
            }
            is PaymentReaderState.PinRequested -> PinEntryState(
                s.transaction,
                s.snapshot,
                EntryMode.Contactless,
                false,
                readerState.digits,
                s.reader,
            )
            else -> s
        }
        is StartAccessibilityModeAction -> AccessibilityModeRequestedState(s.transaction, s.snapshot, action.mode, s.reader)
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceRestartingReader(s: RestartingReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Error -> throw InvalidActionError(s, action)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            is ReaderState.Rebooted -> ConnectingReaderState(
                s.transaction,
                s.snapshot,
                emptySet(),
                20000 + time.now(),
                s.reader,
            )
            is PaymentReaderState.Ready -> StartingState(
                s.transaction,
                ReaderSnapshot(s.snapshot.model, readerState.details, readerState.session),
                s.reader,
            )
            else -> s
        }
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceUpdatingReader(s: UpdatingReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Error -> throw InvalidActionError(s, action)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            else -> s
        }
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceRemoveCard(s: RemoveCardState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Sleeping, is ReaderState.Reconnecting, is ReaderState.Disconnected -> CompletedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(s.result),
                s.result,
                s.reader,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.Finished -> CompletedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(s.result),
                s.result,
                s.reader,
            )
            else -> s
        }
        is CancelAction, is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSignatureRequired(s: SignatureRequiredState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ProvideSignatureAction -> SignatureProvidedState(
            s.transaction,
            s.snapshot,
            s.entryMode,
            action.signature,
            s.reader,
        )
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceReaderSelected(s: ReaderSelectedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> if (!action.readers.any { it.model == s.snapshot.model }) {
            if (action.readers.isNotEmpty()) {
                SelectReaderState(s.transaction, action.readers, emptySet())
            } else {
                NoReadersAvailableState(s.transaction, emptySet())
            }
        } else {
            s
        }
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Connecting -> ConnectingReaderState(
                s.transaction,
                s.snapshot,
                s.ignoredReaders,
                time.now() + 20000,
                s.reader,
            )
            is ReaderState.Error, is ReaderState.Unsupported -> SearchingReadersState(s.transaction, s.ignoredReaders)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            is PaymentReaderState.Ready -> StartingState(
                s.transaction,
                ReaderSnapshot(s.snapshot.model, readerState.details, readerState.session),
                s.reader,
            )
            else -> s
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceInstallmentOptions(s: InstallmentOptionsState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is SelectInstallmentAction -> {
            val selected = s.installments.firstOrNull {
                it.plan === action.installment.plan && it.count == action.installment.count
            }
            if (selected != null) {
                InstallmentSelectedState(s.transaction, s.snapshot, selected, s.reader)
            } else {
                s
            }
        }
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSelectReader(s: SelectReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> {
            val ignored = filterSupportedAids(s.ignoredReaders, action.readers)
            val readers = action.readers.filterNot { ignored.contains(it.model) }
            if (readers.isEmpty()) {
                NoReadersAvailableState(s.transaction, ignored)
            } else {
                SelectReaderState(s.transaction, readers, ignored)
            }
        }
        is SelectReaderAction -> {
            val descriptor = s.readers.firstOrNull { it.model == action.model }
            if (descriptor != null) {
                ReaderSelectedState(
                    s.transaction,
                    ReaderSnapshot(action.model, descriptor.details, descriptor.session),
                    s.ignoredReaders,
                    descriptor.reader,
                )
            } else {
                SelectReaderState(s.transaction, s.readers, s.ignoredReaders)
            }
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceGratuitySelected(s: GratuitySelectedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction, is SelectGratuityAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.GratuityRequested.CustomAmount -> EnteringCustomGratuityState(
                s.transaction,
                s.snapshot,
                s.options,
                readerState.customAmount,
                s.reader,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.InstallmentsRequested -> InstallmentOptionsState(
                readerState.transaction,
                s.snapshot,
                readerState.options,
                s.reader,
            )
            is PaymentReaderState.Started -> PaymentStartedState(readerState.transaction, s.snapshot, s.reader)
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceInstallmentSelected(s: InstallmentSelectedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Started -> PaymentStartedState(readerState.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceApplicationSelected(s: ApplicationSelectedState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReadersAction, is NotAuthenticatedAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> SearchingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ApplicationSelectionCompleted -> CardPresentedState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Authorizing -> ProcessingState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Processing -> ProcessingState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceReaderUpdateFailed(s: ReaderUpdateFailedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Error -> throw InvalidActionError(s, action)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            else -> s
        }
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSignatureProvided(s: SignatureProvidedState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.ResultReady -> ResultReceivedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(readerState.result),
                readerState.result,
                s.reader,
            )
            is PaymentReaderState.CardStillInserted ->
                if (readerState.session.entryMethod == CardEntryMethod.CardInserted) {
                    RemoveCardState(s.transaction, s.snapshot, s.entryMode, readerState.result, s.reader)
                } else {
                    s
                }
            is PaymentReaderState.Finished -> CompletedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(readerState.result),
                readerState.result,
                s.reader,
            )
            else -> s
        }
        is CancelAction, is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSelectingGratuity(s: SelectingGratuityState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is SelectGratuityAction -> {
            val gratuity = s.transaction.paymentInfo.gratuity
            if (gratuity == null) {
                GratuitySelectedState(s.transaction, s.snapshot, s.options, action.amount, action.percentage, s.reader)
            } else {
                val paymentInfo = s.transaction.paymentInfo.copy(gratuity = gratuity.copy(type = action.type))
                GratuitySelectedState(
                    s.transaction.withPaymentInfo(paymentInfo),
                    s.snapshot,
                    s.options,
                    action.amount,
                    action.percentage,
                    s.reader,
                )
            }
        }
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.GratuityRequested.CustomAmount -> EnteringCustomGratuityState(
                s.transaction,
                s.snapshot,
                s.options,
                readerState.customAmount,
                s.reader,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.InstallmentsRequested -> InstallmentOptionsState(
                readerState.transaction,
                s.snapshot,
                readerState.options,
                s.reader,
            )
            is PaymentReaderState.Started -> PaymentStartedState(readerState.transaction, s.snapshot, s.reader)
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is StartAccessibilityModeAction -> AccessibilityModeRequestedState(s.transaction, s.snapshot, action.mode, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceConnectingReader(s: ConnectingReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> if (!action.readers.any { it.model == s.snapshot.model }) {
            if (action.readers.isNotEmpty()) {
                SelectReaderState(s.transaction, action.readers, emptySet())
            } else {
                NoReadersAvailableState(s.transaction, emptySet())
            }
        } else {
            s
        }
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            // Once the connection deadline has passed, give the reader one more window to reconnect
            is ReaderState.Disconnected -> if (!s.snapshot.details.isBusy && time.now() >= s.deadline) {
                ReconnectingReaderState(s.transaction, s.snapshot, s.ignoredReaders, time.now() + 20000, s.reader)
            } else {
                s
            }
            is ReaderState.Error, is ReaderState.Unsupported -> SearchingReadersState(s.transaction, s.ignoredReaders)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            is PaymentReaderState.Ready -> StartingState(
                s.transaction,
                ReaderSnapshot(s.snapshot.model, readerState.details, readerState.session),
                s.reader,
            )
            else -> s
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceReconnectingReader(s: ReconnectingReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> if (!action.readers.any { it.model == s.snapshot.model }) {
            if (action.readers.isNotEmpty()) {
                SelectReaderState(s.transaction, action.readers, emptySet())
            } else {
                NoReadersAvailableState(s.transaction, emptySet())
            }
        } else {
            s
        }
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            // The reader did not come back in time: search again without it
            is ReaderState.Disconnected -> if (time.now() >= s.deadline) {
                SearchingReadersState(s.transaction, s.ignoredReaders + s.snapshot.model)
            } else {
                s
            }
            is ReaderState.Error, is ReaderState.Unsupported -> SearchingReadersState(s.transaction, s.ignoredReaders)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            is PaymentReaderState.Ready -> StartingState(
                s.transaction,
                ReaderSnapshot(s.snapshot.model, readerState.details, readerState.session),
                s.reader,
            )
            else -> s
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceWakingUpReader(s: WakingUpReaderState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Lost -> SearchingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Connected -> reduceConnected(s, s.transaction, s.snapshot, s.reader, readerState)
            is PaymentReaderState.Ready -> StartingState(
                s.transaction,
                ReaderSnapshot(s.snapshot.model, readerState.details, readerState.session),
                s.reader,
            )
            else -> s
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceEnteringCustomGratuity(
        s: EnteringCustomGratuityState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is SelectGratuityAction -> GratuitySelectedState(
            s.transaction,
            s.snapshot,
            s.options,
            action.amount,
            action.percentage,
            s.reader,
        )
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.GratuityRequested -> SelectingGratuityState(
                s.transaction,
                s.snapshot,
                readerState.options,
                readerState.amount,
                readerState.currency,
                s.reader,
                supportedAccessibilityModes(s.reader),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceWrongPin(s: WrongPinState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> FailedState(s.transaction, PaymentError.ReaderDisconnectedError(config), s.getReader())
            is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.PinRequested -> PinEntryState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                s.pinBypassAllowed,
                readerState.digits,
                s.reader,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    /** Adds the models of the unavailable readers to the set of readers to skip. */
    private fun filterSupportedAids(ignored: Set<String>, readers: List<ReaderDescriptor>): Set<String> =
        ignored + readers.asSequence().filter { it.isUnavailable }.map { it.model }

    private fun ReaderSession.toCardType(): EntryMode = when (entryMethod) {
        CardEntryMethod.Unknown -> throw AssertionError()
        CardEntryMethod.NotPresented -> throw AssertionError()
        CardEntryMethod.CardInserted -> EntryMode.Chip
        CardEntryMethod.CardSwiped -> EntryMode.Magstripe
        CardEntryMethod.CtlsCardRead -> EntryMode.Contactless
    }

    private val ReaderSession.updateProgress: Double
        get() {
            val updateStatus = status
            if (updateStatus !is UpdateStatus.Progress) {
                throw AssertionError("Unsupported reader update status $updateStatus")
            }
            return updateStatus.progress
        }

    private fun supportedAccessibilityModes(cardReader: Reader): List<AccessibilityMode> =
        if (cardReader is AccessibilityReader) cardReader.supportedModes.invoke() else emptyList()

    private val Transaction.State.needsCardReader: Boolean
        get() = when (this) {
            is WaitingForConnectionState,
            is SearchingReadersState,
            is NoReadersAvailableState,
            is SelectReaderState,
            is ReaderSelectedState,
            is ConnectingReaderState,
            is ReconnectingReaderState,
            is WakingUpReaderState,
            -> true
            else -> false
        }

    private val Transaction.State.isCardSession: Boolean
        get() = when (this) {
            is SearchingReadersState,
            is NoReadersAvailableState,
            is SelectReaderState,
            is ReaderSelectedState,
            -> true
            else -> false
        }

    private fun updateReaderSubscription(previous: Reader?, next: Reader?) {
        if (next != null) {
            if (previous != null) {
                if (previous != next) {
                    throw AssertionError()
                }
            } else {
                next.state.addObserver(stateListener, scope)
            }
        } else {
            previous?.state?.removeObserver(stateListener)
        }
    }

    private fun reducePaymentReaderState(s: StartingState, readerState: PaymentReaderState): Transaction.State {
        if (readerState.transaction.id != s.transaction.id) {
            return SearchingReadersState(s.transaction, emptySet())
        }
        return when (readerState) {
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.GratuityRequested -> SelectingGratuityState(
                s.transaction,
                s.snapshot,
                readerState.options,
                readerState.amount,
                readerState.currency,
                s.reader,
                supportedAccessibilityModes(s.reader),
            )
            is PaymentReaderState.InstallmentsRequested -> InstallmentOptionsState(
                readerState.transaction,
                s.snapshot,
                readerState.options,
                s.reader,
            )
            is PaymentReaderState.Started -> PaymentStartedState(readerState.transaction, s.snapshot, s.reader)
            else -> s
        }
    }

    private fun reduceConnected(
        current: Transaction.State,
        transaction: PaymentTransaction,
        snapshot: ReaderSnapshot,
        cardReader: Reader,
        readerState: ReaderState.Connected,
    ): Transaction.State {
        if (readerState.info.updateRequirement != UpdateRequirement.Necessary) {
            val ready = readerState is PaymentReaderState.Ready
            return when {
                current is ReaderSelectedState && ready -> StartingState(
                    transaction,
                    ReaderSnapshot(current.snapshot.model, readerState.details, readerState.session),
                    cardReader,
                )
                current is WakingUpReaderState && ready -> StartingState(
                    transaction,
                    ReaderSnapshot(current.snapshot.model, readerState.details, readerState.session),
                    cardReader,
                )
                current is ConnectingReaderState && ready -> StartingState(
                    transaction,
                    ReaderSnapshot(current.snapshot.model, readerState.details, readerState.session),
                    cardReader,
                )
                current is ReconnectingReaderState && ready -> StartingState(
                    transaction,
                    ReaderSnapshot(current.snapshot.model, readerState.details, readerState.session),
                    cardReader,
                )
                current is UpdatingReaderState ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                current is ReaderUpdateFailedState ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                current is RestartingReaderState ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                else -> current
            }
        }
        return when (readerState) {
            is UpdateState.InProgress -> UpdatingReaderState(
                transaction,
                ReaderSnapshot(snapshot.model, readerState.details, readerState.session),
                readerState.session.updateProgress,
                cardReader,
            )
            is UpdateState.Failed -> ReaderUpdateFailedState(
                transaction,
                ReaderSnapshot(snapshot.model, readerState.details, readerState.session),
                readerState.reason,
                cardReader,
            )
            is UpdateState.Restarting -> RestartingReaderState(
                transaction,
                ReaderSnapshot(snapshot.model, readerState.details, readerState.session),
                cardReader,
            )
            else -> current
        }
    }

    private fun reduceSelectingAccessibilityOption(
        s: SelectingAccessibilityOptionState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is StartAccessibilityModeAction -> s
        is SelectAccessibilityOptionAction -> AccessibilityOptionSelectedState(
            s.transaction,
            s.snapshot,
            s.mode,
            action.option,
            s.reader,
        )
        is SkipAccessibilityAction -> SkippingAccessibilityState(s.transaction, s.snapshot, s.reader)
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceResultReceived(s: ResultReceivedState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Sleeping, is ReaderState.Reconnecting, is ReaderState.Disconnected -> CompletedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(s.result),
                s.result,
                s.reader,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.CardStillInserted ->
                if (readerState.session.entryMethod == CardEntryMethod.CardInserted) {
                    RemoveCardState(s.transaction, s.snapshot, s.entryMode, readerState.result, s.reader)
                } else {
                    s
                }
            is PaymentReaderState.Finished -> CompletedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(s.result),
                s.result,
                s.reader,
            )
            else -> s
        }
        is CancelAction, is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceProcessing(s: ProcessingState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected, is ReaderState.Reconnecting, is ReaderState.Sleeping -> FailedState(
                s.transaction,
                PaymentError.ReaderDisconnectedError(config),
                s.getReader(),
            )
            is PaymentReaderState.CardStatusChanged ->
                if (readerState.session.entryMethod.isCardPresent) {
                    CardPresentedState(readerState.transaction, s.snapshot, readerState.session.toCardType(), s.reader)
                } else {
                    PresentCardState(readerState.transaction, s.snapshot, supportedAccessibilityModes(s.reader), s.reader)
                }
            is PaymentReaderState.PinRequested -> PinEntryState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                false,
                readerState.digits,
                s.reader,
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.SignatureRequested -> {
                val card = CardDetails(readerState.card.brand, readerState.card.lastDigits, readerState.card.holderName)
                SignatureRequiredState(s.transaction, s.snapshot, s.entryMode, card, readerState.options, s.reader)
            }
            is PaymentReaderState.CardStillInserted ->
                if (readerState.session.entryMethod == CardEntryMethod.CardInserted) {
                    RemoveCardState(s.transaction, s.snapshot, s.entryMode, readerState.result, s.reader)
                } else {
                    s
                }
            is PaymentReaderState.ResultReady -> ResultReceivedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(readerState.result),
                readerState.result,
                s.reader,
            )
            is PaymentReaderState.Finished -> CompletedState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                outcomeOf(readerState.result),
                readerState.result,
                s.reader,
            )
            else -> s
        }
        is CancelAction, is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceWaitingForConnection(s: WaitingForConnectionState, action: Transaction.Action): Transaction.State = when (action) {
        is ConnectionAvailableAction -> LoadingInfoState(s.transaction)
        is ConnectionLostAction -> s
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction, is SelectReaderAction, is UpdateReaderStateAction, is NoPaymentConfigAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceCancelling(s: CancellingState, action: Transaction.Action): Transaction.State = when (action) {
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Sleeping, is ReaderState.Reconnecting, is ReaderState.Disconnected -> FailedState(
                s.transaction,
                PaymentError.CanceledByUserError(config),
                s.getReader(),
            )
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.Finished -> CompletedState(
                s.transaction,
                s.snapshot,
                readerState.session.toCardType(),
                outcomeOf(readerState.result),
                readerState.result,
                s.reader,
            )
            else -> s
        }
        is CancelAction, is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSkippingAccessibility(s: SkippingAccessibilityState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.AccessibilityConfigured -> StartingState(s.transaction, s.snapshot, s.reader)
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceGratuityConfirmed(s: GratuityConfirmedState, action: Transaction.Action): Transaction.State = when (action) {
        is ConfirmGratuityAction, is NotAuthenticatedAction, is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is TransactionStarted -> PaymentStartedState(readerState.transaction, s.snapshot, s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceCardPresented(s: CardPresentedState, action: Transaction.Action): Transaction.State = when (action) {
        is AvailableReadersAction, is NotAuthenticatedAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> SearchingReadersState(s.transaction, emptySet())
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is ApplicationSelectionRequested -> SelectingApplicationState(
                s.transaction,
                s.snapshot,
                s.entryMode,
                readerState.applications,
                s.reader,
            )
            is PaymentReaderState.CardStatusChanged -> when {
                !readerState.session.entryMethod.isCardPresent -> PresentCardState(
                    s.transaction,
                    s.snapshot,
                    supportedAccessibilityModes(s.reader),
                    s.reader,
                )
                readerState.session.toCardType() != s.entryMode -> CardPresentedState(
                    s.transaction,
                    s.snapshot,
                    readerState.session.toCardType(),
                    s.reader,
                )
                readerState.transaction !== s.transaction -> CardPresentedState(
                    readerState.transaction,
                    s.snapshot,
                    s.entryMode,
                    s.reader,
                )
                else -> s
            }
            is PaymentReaderState.PinRequested -> {
                val pinBypassAllowed = readerState.info.pinBypass == PinBypassSupport.Supported &&
                    s.entryMode == EntryMode.Chip
                PinEntryState(s.transaction, s.snapshot, s.entryMode, pinBypassAllowed, readerState.digits, s.reader)
            }
            is PaymentReaderState.Authorizing -> ProcessingState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Processing -> ProcessingState(s.transaction, s.snapshot, s.entryMode, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceCompleted(s: CompletedState, action: Transaction.Action): Transaction.State {
        if (action !is UpdateReaderStateAction && action !is CancelAction &&
            action !is ConnectionAvailableAction && action !is ConnectionLostAction
        ) {
            throw InvalidActionError(s, action)
        }
        return s
    }

    private fun reduceAccessibilityOptionSelected(
        s: AccessibilityOptionSelectedState,
        action: Transaction.Action,
    ): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.AccessibilityConfigured -> {
                val mode = s.mode
                val transaction = when (mode) {
                    AccessibilityMode.HighContrast -> s.transaction.withAccessibility(mode, s.option as HighContrastModeType)
                    AccessibilityMode.Speech -> s.transaction.withAccessibility(mode, HighContrastModeType.HighContrastWhiteOnBlue)
                }
                StartingState(transaction, s.snapshot, s.reader)
            }
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceFailed(s: FailedState, action: Transaction.Action): Transaction.State {
        if (action !is AvailableReadersAction && action !is UpdateReaderStateAction &&
            action !is SelectReaderAction && action !is CancelAction &&
            action !is ConnectionAvailableAction && action !is ConnectionLostAction
        ) {
            throw InvalidActionError(s, action)
        }
        return s
    }

    private fun reduceConfirmingGratuity(s: ConfirmingGratuityState, action: Transaction.Action): Transaction.State = when (action) {
        is ConfirmGratuityAction -> GratuityConfirmedState(s.transaction, s.snapshot, s.reader)
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceInitial(s: InitialState, action: Transaction.Action): Transaction.State {
        if (action !is StartAction) {
            throw InvalidActionError(s, action)
        }
        return if (action.transaction.amount <= 0L) {
            FailedState(action.transaction, PaymentError.InvalidArgumentsError(config), s.getReader())
        } else {
            LoadingInfoState(action.transaction)
        }
    }

    private fun reducePaymentStarted(s: PaymentStartedState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction, is AvailableReadersAction -> s
        is UpdateReaderStateAction -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Reconnecting -> ReaderSelectedState(s.transaction, s.snapshot, emptySet(), s.reader)
            is ReaderState.Sleeping -> WakingUpReaderState(s.transaction, s.snapshot, s.reader)
            is PaymentReaderState.Failed -> FailedState(s.transaction, readerState.error, s.getReader())
            is PaymentReaderState.CardStatusChanged ->
                if (readerState.session.entryMethod.isCardPresent) {
                    CardPresentedState(s.transaction, s.snapshot, readerState.session.toCardType(), s.reader)
                } else {
                    PresentCardState(s.transaction, s.snapshot, supportedAccessibilityModes(s.reader), s.reader)
                }
            else -> s
        }
        is CancelAction -> CancellingState(s.transaction, s.snapshot, s.reader)
        is ConnectionAvailableAction, is ConnectionLostAction -> s
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceLoadingInfo(s: LoadingInfoState, action: Transaction.Action): Transaction.State = when (action) {
        is PaymentInfoAction -> {
            val transaction = createTransaction(s.transaction, action.configuration)
            when (val result = selector.validate(transaction, action.configuration.limits)) {
                is PaymentPlanner.Result.Accepted -> SearchingReadersState(transaction, emptySet())
                is PaymentPlanner.Result.Rejected -> FailedState(transaction, result.reason, s.getReader())
            }
        }
        is NoPaymentConfigAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        else -> throw InvalidActionError(s, action)
    }

    private fun reduceSearchingReaders(s: SearchingReadersState, action: Transaction.Action): Transaction.State = when (action) {
        is NotAuthenticatedAction -> FailedState(s.transaction, PaymentError.AuthRequiredError(config), s.getReader())
        is AvailableReadersAction -> {
            val ignored = filterSupportedAids(s.ignoredReaders, action.readers)
            val readers = action.readers.filterNot { ignored.contains(it.model) }
            if (readers.isEmpty()) {
                NoReadersAvailableState(s.transaction, ignored)
            } else {
                SelectReaderState(s.transaction, readers, ignored)
            }
        }
        is NoPaymentConfigAction, is ConnectionAvailableAction -> s
        is ConnectionLostAction -> WaitingForConnectionState(s.transaction)
        is CancelAction -> FailedState(s.transaction, PaymentError.CanceledByUserError(config), s.getReader())
        is SelectReaderAction -> s
        else -> throw InvalidActionError(s, action)
    }

    fun reduce(current: Transaction.State, action: Transaction.Action): Transaction.State = when (current) {
        is InitialState -> reduceInitial(current, action)
        is WaitingForConnectionState -> reduceWaitingForConnection(current, action)
        is LoadingInfoState -> reduceLoadingInfo(current, action)
        is SearchingReadersState -> reduceSearchingReaders(current, action)
        is NoReadersAvailableState -> reduceNoReadersAvailable(current, action)
        is SelectReaderState -> reduceSelectReader(current, action)
        is ReaderSelectedState -> reduceReaderSelected(current, action)
        is ConnectingReaderState -> reduceConnectingReader(current, action)
        is ReconnectingReaderState -> reduceReconnectingReader(current, action)
        is UpdatingReaderState -> reduceUpdatingReader(current, action)
        is ReaderUpdateFailedState -> reduceReaderUpdateFailed(current, action)
        is RestartingReaderState -> reduceRestartingReader(current, action)
        is WakingUpReaderState -> reduceWakingUpReader(current, action)
        is StartingState -> reduceStarting(current, action)
        is SelectingGratuityState -> reduceSelectingGratuity(current, action)
        is ConfirmingGratuityState -> reduceConfirmingGratuity(current, action)
        is GratuityConfirmedState -> reduceGratuityConfirmed(current, action)
        is GratuitySelectedState -> reduceGratuitySelected(current, action)
        is EnteringCustomGratuityState -> reduceEnteringCustomGratuity(current, action)
        is InstallmentOptionsState -> reduceInstallmentOptions(current, action)
        is InstallmentSelectedState -> reduceInstallmentSelected(current, action)
        is PaymentStartedState -> reducePaymentStarted(current, action)
        is PresentCardState -> reducePresentCard(current, action)
        is AccessibilityModeRequestedState -> reduceAccessibilityModeRequested(current, action)
        is SelectingAccessibilityOptionState -> reduceSelectingAccessibilityOption(current, action)
        is AccessibilityOptionSelectedState -> reduceAccessibilityOptionSelected(current, action)
        is SkippingAccessibilityState -> reduceSkippingAccessibility(current, action)
        is CardPresentedState -> reduceCardPresented(current, action)
        is SelectingApplicationState -> reduceSelectingApplication(current, action)
        is ApplicationSelectedState -> reduceApplicationSelected(current, action)
        is PinEntryState -> reducePinEntry(current, action)
        is WrongPinState -> reduceWrongPin(current, action)
        is ProcessingState -> reduceProcessing(current, action)
        is RemoveCardState -> reduceRemoveCard(current, action)
        is ResultReceivedState -> reduceResultReceived(current, action)
        is SignatureRequiredState -> reduceSignatureRequired(current, action)
        is SignatureProvidedState -> reduceSignatureProvided(current, action)
        is CancellingState -> reduceCancelling(current, action)
        is CompletedState -> reduceCompleted(current, action)
        is FailedState -> reduceFailed(current, action)
    }

    override fun submit(action: Transaction.Action) {
        stateStore.update { current ->
            val next = reduce(current, action)
            logger.log("State: $current -> $next. Action: $action")
            next
        }
    }

    fun applyStateChange(previous: Transaction.State, next: Transaction.State) {
        when (next) {
            is StartingState -> if (previous !is StartingState &&
                previous !is SkippingAccessibilityState &&
                previous !is AccessibilityOptionSelectedState
            ) {
                next.reader.send(PaymentReaderMessage.StartPayment(next.transaction))
            }
            is WakingUpReaderState -> if (previous !is WakingUpReaderState) {
                next.reader.send(ReaderMessage.WakeUp)
            }
            is SignatureProvidedState -> if (previous !is SignatureProvidedState) {
                next.reader.send(PaymentReaderMessage.SignatureCaptured(id, next.signature))
            }
            is CancellingState -> next.reader.send(
                PaymentReaderMessage.CancelPayment(id, PaymentError.CanceledByUserError(config)),
            )
            is AccessibilityModeRequestedState -> next.reader.send(
                PaymentReaderMessage.StartAccessibilityMode(id, next.mode),
            )
            is AccessibilityOptionSelectedState -> next.reader.send(
                PaymentReaderMessage.SetAccessibilityOption(id, next.mode, next.option),
            )
            is SkippingAccessibilityState -> next.reader.send(PaymentReaderMessage.SkipAccessibility(id))
            is InstallmentSelectedState -> next.reader.send(
                InstallmentMessage.Selected(next.transaction.id, next.installment),
            )
            is ApplicationSelectedState -> next.reader.send(
                ApplicationMessage.Selected(next.transaction.id, next.application.id),
            )
            is GratuitySelectedState -> {
                val message: ReaderMessage = when (val result = cardSelector.create(next.transaction, next.gratuity)) {
                    is ReaderCommandFactory.Result.Updated -> GratuityMessage.Continue(result.transaction)
                    is ReaderCommandFactory.Result.Unchanged -> GratuityMessage.Continue(result.transaction)
                    else -> PaymentReaderMessage.CancelPayment(id, PaymentError.TransactionUpdateError(config))
                }
                next.reader.send(message)
            }
            is GratuityConfirmedState -> if (previous !is GratuityConfirmedState) {
                next.reader.send(GratuityMessage.Continue(next.transaction))
            }
            else -> Unit
        }

        val wasLoadingInfo = previous is LoadingInfoState
        if (!wasLoadingInfo && next is LoadingInfoState) {
            status.addObserver(readerStatusListener, scope)
        }
        if (wasLoadingInfo && next !is LoadingInfoState) {
            status.removeObserver(readerStatusListener)
        }
        if (!previous.isCardSession && next.isCardSession) {
            session.state.addObserver(cardListener, scope)
        }
        if (previous.isCardSession && !next.isCardSession) {
            session.state.removeObserver(cardListener)
        }
        if (reader != null) {
            if (!previous.needsCardReader && next.needsCardReader) {
                reader.state.addObserver(contactlessListener)
            }
            if (previous.needsCardReader && !next.needsCardReader) {
                reader.state.removeObserver(contactlessListener)
            }
        }
        observer.applyStateChange(previous, next)
        updateReaderSubscription(previous.getReader(), next.getReader())
    }
}
