package payment.state

import apdu.Packet
import apdu.buildCommand
import apdu.readExpiryDate
import apdu.toCommand
import app.cardpayment.PaymentOutcome
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.descriptors.DescriptorCommand
import app.cardreader.session.SessionCommand
import app.cardreader.state.ReaderUpdate
import app.gratuity.AmountTiming
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.reader.update.ReaderUpdateCommand
import app.reader.update.ReaderUpdateStatus
import app.timing.Timeouts
import bluetooth.BluetoothSocket2
import card.reader.ReaderEvent
import card.reader.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import payment.state.ReaderStateMachine.State

// Handlers that turn each payment action into the next reader state,
// the reduce step that logs every change, and the helper that sends commands to the reader.
class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val timeouts: Timeouts,
    private val connectivity: Connectivity,
    private val logger: Logger2,
    private val reducer: MutableValue<ReaderState>,
    private val buffer: Buffer,
    private val connectivityObserver: Observer<Connectivity.State>,
) : ReaderStateMachine {

    /**
     * These extend AssertionError, which is an Error rather than an Exception, so catch (e:
     * Exception) does not stop them.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Unlike most handlers, an id mismatch here goes through rejectUnsupported, so it throws
     * unless the reader is connecting or disconnecting.
     */
    private fun onTransactionResult(state: ReaderState, action: Action2.FailGratuity): ReaderState =
        when {
            state is State.TransactionStarted ->
                if (state.transaction.id == action.transactionId) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        response = null,
                        configuration = action.payment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            state is State.GratuityProvided ->
                if (state.transaction.id == action.transactionId) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        response = null,
                        configuration = action.payment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            else ->
                rejectUnsupported(state, action)
        }

    /**
     * Only a rebooting reader moves to Disconnecting. A timeout in any other state is ignored.
     */
    private fun onDismissed(state: ReaderState, command: Action2.UpdateRebootTimeout): ReaderState =
        when (state) {
            is ReaderUpdate.Rebooting -> State.Disconnecting
            else -> state
        }

    /**
     * Both waiting states decline the same way when the ids match. Any other state, or an id
     * mismatch, is rejected.
     */
    private fun onTransactionCompleted(state: ReaderState, action: Action2.FailInstallment): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == action.id) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        response = null,
                        configuration = action.installment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            is State.WaitingForInstallment ->
                if (state.transaction.id == action.id) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        response = null,
                        configuration = action.installment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            else -> rejectUnsupported(state, action)
        }

    private fun onPinEntered(state: ReaderState, action: Action2.UpdateReconnect): ReaderState =
        when {
            // States that are not connected keep their state before any rejection is tried.
            state !is ReaderState.Connected -> state
            state is State.UpdateApplying ->
                State.UpdateReconnecting(
                    card = state.card, session = state.session,
                    result = state.result
                )
            else ->
                rejectUnsupported(state, action)
        }

    /**
     * The new state takes its descriptors, config store and result from the action. The session
     * held by ConfigurationResult is not carried over. Other states ignore the action.
     */
    private fun onPaymentStarted(state: ReaderState, action: Action2.FinishConfigurationCommand): ReaderState =
        when (state) {
            is State.ConfigurationResult ->
                State.ConfigurationCommunicationFinished(
                    card = state.card, configs = action.descriptors, store = action.configStore,
                    result = action.result
                )
            else -> state
        }

    private fun onCardReadRetry(state: ReaderState, action: Action2.UpdateRestart): ReaderState =
        when {
            // A restart while still Preparing rebuilds UpdateStarted with the same fields. Once
            // the update is in progress, the restart is ignored.
            state is State.UpdateStarted ->
                if (state.session.transaction is ReaderUpdateStatus.Preparing)
                    State.UpdateStarted(
                        card = state.card, session = state.session,
                        result = state.result
                    )
                else state
            // A restart after a failure returns to UpdateStarted, and the error stored in
            // UpdateFailed is dropped.
            state is State.UpdateFailed ->
                State.UpdateStarted(
                    card = state.card, session = state.session,
                    result = state.result
                )
            else -> state
        }

    /**
     * An approval for another transaction leaves the state unchanged rather than throwing.
     */
    private fun onTransactionAuthorized(state: ReaderState, action: Action2.GetCardStatus): ReaderState =
        when {
            state is State.ApprovedMessageShown -> {
                if (state.transaction.id == action.requestId)
                    State.WaitingCardStatus(
                        card = state.card, session = state.session, result = state.result,
                        transaction = state.transaction, transactionConfig = state.transactionConfig,
                        approval = state.approval
                    )
                else state
            }
            else -> state
        }

    private fun onSignatureRequested(state: ReaderState, action: Action2.UpdateRunCommand): ReaderState =
        when {
            state is ReaderState.Connected ->
                when (state) {
                    is State.UpdateBatch ->
                        State.UpdateBatching(
                            card = state.card, session = state.session,
                            result = state.result, command = action.command
                        )
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * The init command is built here with a new value from buffer, so each initialization gets its
     * own packet.
     */
    private fun onTransactionAborted(state: ReaderState, action: Action2.InitTransaction): ReaderState =
        when (state) {
            is State.TransactionReady ->
                State.TransactionInitializing(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, transactionConfig = state.transactionConfig,
                    builder = action.request,
                    command = action.sessionId.buildCommand(buffer.next())
                )
            else -> rejectUnsupported(state, action)
        }

    private fun onCardRemovalRequested(state: ReaderState, action: Action2.UpdateSetBatch): ReaderState =
        when {
            // A batch can start only from UpdateStarted. Other connected states are rejected, and
            // disconnected ones are ignored.
            state is ReaderState.Connected ->
                when (state) {
                    is State.UpdateStarted ->
                        State.UpdateBatch(
                            card = state.card, session = state.session,
                            result = state.result
                        )
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * No transaction id is checked, so any InitTransactionFailed declines the ready or failed
     * transaction.
     */
    private fun onTransactionVoided(state: ReaderState, action: Action2.InitTransactionFailed): ReaderState =
        when (state) {
            is State.TransactionReady ->
                State.TransactionDeclined(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, response = null, configuration = action.failure
                )
            is State.TransactionInitializationFailed ->
                State.TransactionDeclined(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, response = null, configuration = action.failure
                )
            else -> rejectUnsupported(state, action)
        }

    private fun onCardInserted(state: ReaderState, action: Action2.UpdateSetFailed): ReaderState =
        when {
            // A failure that arrives in a later update state is kept as that state. Only
            // UpdateStarted turns into UpdateFailed.
            state is ReaderState.Connected ->
                when (state) {
                    is State.UpdateStarted ->
                        State.UpdateFailed(
                            card = state.card, session = state.session,
                            result = state.result, error = action.error
                        )
                    is ReaderUpdate -> state
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * Every state, connected or not, becomes Invalid with no guard.
     */
    private fun onTransactionFinished(state: ReaderState, action: Action2.InvalidTransport): ReaderState =
        State.Invalid

    private fun onCardDataReceived(state: ReaderState, action: Action2.UpdateSetInProgress): ReaderState =
        when {
            state is ReaderState.Connected ->
                when (state) {
                    is State.UpdateStarted ->
                        if (state.session.transaction is ReaderUpdateStatus.Preparing)
                            State.UpdateStarted(
                                card = state.card,
                                session = state.session.copy(
                                    transaction = ReaderUpdateStatus.InProgress(
                                        completedStages = emptyList(),
                                        stages = action.steps,
                                        target = action.target
                                    )
                                ),
                                result = state.result
                            )
                        else state
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * Card removal for another transaction, or in any other state, leaves the state unchanged and
     * never throws.
     */
    private fun onTransactionRefunded(state: ReaderState, action: Action2.RemoveCard): ReaderState =
        when {
            state is State.CardPresentStatus ->
                if (state.transaction.id == action.removalId)
                    State.CardIsRemoved(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        approval = state.approval
                    )
                else state
            state is State.ApprovedMessageShown ->
                if (state.transaction.id == action.removalId)
                    State.CardIsRemoved(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        approval = state.approval
                    )
                else state
            state is State.RemoveCardMessageShown ->
                if (state.transaction.id == action.removalId)
                    State.CardIsRemoved(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        approval = state.approval
                    )
                else state
            else -> state
        }

    private fun onSignatureCaptured(state: ReaderState, action: Action2.UpdateSetRebooting): ReaderState =
        when {
            state is ReaderState.Connected ->
                when (state) {
                    is State.UpdateBatch ->
                        State.UpdateRebooting(
                            card = state.card, session = state.session,
                            result = state.result, command = action.command
                        )
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * Every action is logged with the old and new state, even when reduce returns the state
     * unchanged.
     */
    private fun reduceAction(action: Action2): Boolean =
        reducer.update { old ->
            val new = reduce(old, action)
            logger.log("State: $old -> $new. Action: $action")
            new
        }

    /**
     * This never changes state. Each command type is sent only in the state it needs, and is
     * otherwise logged and dropped. A Response is always sent, and any other command type is
     * neither sent nor logged.
     */
    private fun onCommandDispatched(state: ReaderState, action: Action2.Request): ReaderState {
        val command = action.request
        when {
            command is SessionCommand -> when {
                // Session commands go out only after the reader has timed out.
                state !is ReaderState.TimedOut ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            command is ConfigurationEvent.BatchCommand -> when {
                state !is State.ConfigurationBatch ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            command is ReaderUpdateCommand.Fetch -> when {
                state !is State.FetchUpdateDescriptorsBatch ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            command is DescriptorCommand.Single -> when {
                state !is State.FetchDescriptorsBatchResult ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            command is Response -> sendCommand(command)
        }
        return state
    }

    /**
     * The state's transaction is replaced by the one in the action. Other states ignore the
     * update.
     */
    private fun onTransactionUpdated(state: ReaderState, action: Action2.UpdateTransaction): ReaderState =
        when (state) {
            is State.TransactionInitialized ->
                State.TransactionUpdated(
                    card = state.card, session = state.session, result = state.result,
                    transaction = action.transaction, transactionConfig = state.transactionConfig,
                    context = state.context
                )
            else -> state
        }

    /**
     * Each send takes a new value from buffer, so two sends of the same command produce different
     * packets.
     */
    private fun sendCommand(command: ReaderEvent) {
        connectivity.submit(
            Connectivity.Event.Send(
                update = command.toCommand(buffer.next())
            )
        )
    }

    private fun onTransactionStarted(state: ReaderState, action: Action2.RequestAuth): ReaderState =
        if (state is State.TransactionConfirmedByReader) {
            if ((state.transaction.id == action.requestId))
                // The auth request and its chunks come from the action. A mismatched id is
                // rejected.
                State.TransactionAuthRequired(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, authRequest = action.authRequest,
                    chunks = action.chunks
                )
            else rejectUnsupported(state, action)
        } else rejectUnsupported(state, action)

    private fun onTransactionConfirmed(state: ReaderState, action: Action2.WaitForInstallment): ReaderState =
        when {
            state is State.HasGratuityValue ->
                if (state.transaction.id == action.transactionId)
                    // The selection stays null until the customer chooses an installment.
                    State.ShowingWaitingForInstallmentMessage(
                        card = state.card, session = state.session, result = state.result,
                        transaction = state.transaction, configuration = action.installments,
                        selectionToken = action.selectionToken,
                        selection = null
                    )
                else rejectUnsupported(state, action)
            else -> rejectUnsupported(state, action)
        }

    // True unless the state is one in which unexpected actions are silently ignored.
    private fun isNotAcceptingActions(state: ReaderState): Boolean =
        state !is State.Disconnecting &&
                state !is State.Disconnected &&
                state !is State.AttachedToTransport &&
                state !is State.Connecting

    private fun onTransactionAccepted(state: ReaderState, action: Action2.RequestGratuity): ReaderState =
        if (state is PaymentState)
            if (state.transaction.id == action.allowCustom.id) {
                when {
                    // The gratuity-type checks run before the state checks, so they apply in any
                    // PaymentState whose transaction id matches, including finished or declined
                    // ones.
                    action.gratuityRequest !is AmountTiming.TotalAmountGratuity &&
                            action.gratuityRequest !is AmountTiming.CustomTipSelection &&
                            action.gratuityRequest !is AmountTiming.PercentageGratuity ->
                        State.GratuityTypeNotSupported(
                            card = state.card, session = state.session, result = state.result,
                            transaction = state.transaction,
                            gratuity = action.gratuityRequest, percent = action.percent,
                            options = action.options
                        )
                    // Percentage tips also need card firmware at or above this version; older
                    // readers get GratuityTypeNotSupported instead of a prompt.
                    action.gratuityRequest is AmountTiming.PercentageGratuity &&
                            state.card.firmware.version < 16779356L ->
                        State.GratuityTypeNotSupported(
                            card = state.card, session = state.session, result = state.result,
                            transaction = state.transaction,
                            gratuity = action.gratuityRequest, percent = action.percent,
                            options = action.options
                        )
                    // The transaction is replaced by action.allowCustom, whose id matches the
                    // current one. Building the command takes a new value from buffer.
                    state is State.TransactionStarted ->
                        State.WaitingForGratuity(
                            card = state.card, session = state.session, result = state.result,
                            transaction = action.allowCustom, gratuity = action.gratuityRequest,
                            percent = action.percent, options = action.options,
                            command = action.sessionId.buildCommand(buffer.next())
                        )
                    state is State.GratuityErrorMessageShown ->
                        State.WaitingForGratuity(
                            card = state.card, session = state.session, result = state.result,
                            transaction = action.allowCustom, gratuity = action.gratuityRequest,
                            percent = action.percent, options = action.options,
                            command = action.sessionId.buildCommand(buffer.next())
                        )
                    else -> when (state) {
                        is State.TransactionDeclined, is PaymentState.Finished, is PaymentState.Stopped -> state
                        else -> rejectUnsupported(state, action)
                    }
                }
            } else {
                // An action for another transaction is ignored here, not rejected, so it never
                // throws.
                state
            }
        else state

    private fun onReceiptRequested(state: ReaderState, action: Action2.RequestValidation): ReaderState =
        if (state is State.TransactionCanceledByReader) {
            if ((state.transaction.id == action.transactionId))
                // The validation starts unacknowledged.
                State.TransactionValidating(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, authorization = action.authorization,
                    data = action.data,
                    acknowledged = false
                )
            else rejectUnsupported(state, action)
        } else rejectUnsupported(state, action)

    /**
     * This throws only outside Disconnecting, Disconnected, AttachedToTransport and Connecting. In
     * those four states the action is dropped and the state is returned unchanged, so rejects
     * during connect or teardown never throw.
     */
    private fun rejectUnsupported(state: ReaderState, action: Action2): ReaderState {
        if (isNotAcceptingActions(state)) {
            throw UnsupportedActionError(state, action)
        }
        return state
    }

    /**
     * A packet that arrives in any state other than these two is ignored and the state is kept; no
     * UnexpectedCommandError is raised here.
     */
    private fun onCommandResult(state: ReaderState, action: Packet): ReaderState =
        when (state) {
            is State.WaitingForGratuity ->
                State.GratuityProvided(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction,
                    gratuity = state.gratuity, percent = state.percent, options = state.options,
                    installmentExpiry = if (action.status == 0) action.readExpiryDate() else 0L,
                    outcome = when (action.status) {
                        // Only these three status codes have their own outcome; every other status
                        // becomes GeneralError.
                        0 -> PaymentOutcome.Ok
                        9 -> PaymentOutcome.Timeout
                        18 -> PaymentOutcome.Canceled
                        else -> PaymentOutcome.GeneralError
                    }
                )
            is State.CancelingGratuity ->
                State.TransactionDeclined(
                    card = state.card, session = state.session,
                    result = state.result, transaction = state.transaction,
                    response = null,
                    configuration = state.configuration
                )
            else -> state
        }
}
