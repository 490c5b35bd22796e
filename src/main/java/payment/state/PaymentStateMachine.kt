/*
 * Runs one card reader session as a reducer. Every input becomes an Action2 value, reduce maps the
 * current ReaderState and that action to the next state, and reduceAction stores the result in the
 * observable reducer value. Inputs come from two sides: session events through onEvent, and link
 * events through effectFlow, which turns connection states and reader replies into actions. Reader
 * replies are routed by packet tag to handlers that check status and payload, while most session
 * actions are checked against the current state and the transaction id. Each change is handed with
 * the previous state to mutator, and transition turns a state pair into frames, connect and
 * disconnect commands or queued follow-up actions.
 */
package payment.state

import apdu.Packet
import apdu.readPaymentMethod
import app.cardpayment.CardEntryMode
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import payment.state.ReaderStateMachine.ReaderState.AttachedToTransport
import payment.state.ReaderStateMachine.ReaderState.Disconnecting
import payment.state.ReaderStateMachine.ReaderState.DisplayApprovedMessage
import payment.state.ReaderStateMachine.ReaderState.FetchingBatteryStats
import payment.state.ReaderStateMachine.ReaderState.OnlinePinEntrance
import payment.state.ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp
import payment.state.ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader
import payment.state.ReaderStateMachine.ReaderState.PinEntrance
import payment.state.ReaderStateMachine.ReaderState.PinEntranceCanceledByApp
import payment.state.ReaderStateMachine.ReaderState.PinEntranceCanceledByReader
import payment.state.ReaderStateMachine.ReaderState.Ready
import payment.state.ReaderStateMachine.ReaderState.SignatureCollected
import payment.state.ReaderStateMachine.ReaderState.SignatureCollecting
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthBatch
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthBatchDone
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthCanceled
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproveOnHold
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproved
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthFastContactlessDeclined
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthFastContactlessDeclinedOnHold
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthFastContactlessRequestSent
import payment.state.ReaderStateMachine.ReaderState.TransactionAuthRequired
import payment.state.ReaderStateMachine.ReaderState.TransactionApproved
import payment.state.ReaderStateMachine.ReaderState.TransactionCanceled
import payment.state.ReaderStateMachine.ReaderState.TransactionCanceledByReader
import payment.state.ReaderStateMachine.ReaderState.TransactionCanceling
import payment.state.ReaderStateMachine.ReaderState.TransactionCompleted
import payment.state.ReaderStateMachine.ReaderState.TransactionDeclined
import payment.state.ReaderStateMachine.ReaderState.TransactionInitialized
import payment.state.ReaderStateMachine.ReaderState.TransactionMessageFromReader
import payment.state.ReaderStateMachine.ReaderState.TransactionStarted
import payment.state.ReaderStateMachine.ReaderState.TransactionValidated
import payment.state.ReaderStateMachine.ReaderState.TransactionValidating
import payment.state.ReaderStateMachine.ReaderState.UpdateBatch
import payment.state.ReaderStateMachine.ReaderState.UpdateBatching
import payment.state.ReaderStateMachine.ReaderState.UpdateFailed
import payment.state.ReaderStateMachine.ReaderState.UpdateStarted
import payment.state.ReaderStateMachine.ReaderState.WaitingForAmount
import app.cardreader.state.PaymentAction.CardPrompt
import app.reader.update.ReaderUpdateStatus
import payment.state.ReaderStateMachine.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import payment.state.ReaderStateMachine.ReaderState
import payment.state.ReaderStateMachine.ReaderState as State
import apdu.buildPacket
import apdu.encodeText
import apdu.readExpiryDate
import apdu.toCommand
import app.cardpayment.PaymentOutcome
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.ActiveState
import app.cardreader.session.ClosedState
import app.cardreader.session.IdleState
import app.cardreader.session.KeyMask
import app.cardreader.state.ReaderUpdate
import app.reader.update.UpdateEvent
import card.reader.ReaderEvent
import apdu.readTerminalInfo
import app.cardreader.state.AmountState
import app.cardreader.state.PaymentAction
import app.connection.ReaderConfigs
import card.reader.CardEntryMethod
import card.reader.CardReaderInfo
import card.reader.Flags
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import apdu.readCvmResult
import app.cardpayment.AuthorizationRef
import app.cardpayment.CardInputIdRef
import app.cardpayment.CardInputRef
import app.cardpayment.CardReaderInput
import app.cardpayment.CardReaderRef
import app.cardpayment.GratuityRequest
import app.cardpayment.PaymentIdHolder
import app.cardpayment.ReceiptRef
import app.cardpayment.RefundRef
import app.cardpayment.TransactionErrorResult
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionId
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionSnapshot
import app.cardpayment.TransactionResult
import app.cardpayment.TransactionFailed
import app.cardreader.session.CompleteState
import app.cardreader.session.FinishedAction
import app.cardreader.session.PendingAction
import app.cardreader.session.ProcessingAction
import app.cardreader.state.PaymentAction as StatePaymentAction
import app.cardreader.state.PaymentFlow
import app.reader.update.ReaderUpdateEvent
import app.reader.update.ReaderUpdateAction
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentAction as ReaderPaymentAction
import com.torlatro.sdk.feature.cardreader.payment.PaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentResult
import com.torlatro.sdk.feature.cardreader.payment.ThankYouEffect
import apdu.FrameWriter
import app.cardpayment.PaymentContext
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.TerminalConfig
import app.cardreader.session.readersCache
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.Message2
import card.reader.TlvMessage
import card.reader.ReaderSession
import apdu.PlainContainer
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import java.util.UUID
import app.cardpayment.InstallmentOption
import app.cardpayment.TransactionRequest
import app.device.status.ConfigEntry
import com.torlatro.sdk.feature.cardreader.payment.GratuityLimit
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import emv.HoldInfo
import gratuity.AmountTiming
import app.cardpayment.CardRecordGroups
import app.cardpayment.Label
import app.cardpayment.PaymentTransaction
import app.reader.update.ReaderCommand
import update.UpdateError

internal class PaymentStateMachine @JvmOverloads constructor(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val dispatcher: Dispatcher = Dispatcher.readersCache,
    private val config: ConnectionController = ReaderTransport(device.address),
    initialState: State = State.Initial
) : ReaderStateMachine {

    /**
     * The logger is keyed by the device address, so log lines from several readers can be told
     * apart. Both the change callback and reduceAction log every step, which makes the log a full
     * trace of state changes.
     */
    private val logger = Logger2.datecsV1().get(device.address)
    /**
     * mutator is built around this instance and receives each old and new state pair from the
     * reducer's change callback below.
     */
    private val mutator = MutateStateFunction(this)
    /**
     * The observable value holds the current state and starts at initialState. Its lambda runs on
     * each change, logs the new state's class name and passes the old and new pair to mutator. The
     * value is typed as card.reader.ReaderState, while reduce works on this package's ReaderState,
     * so reduceAction casts the stored value before it reduces.
     */
    private val reducer: MutableValue<card.reader.ReaderState> = MutableValue.create(initialState) { oldState, newState ->
        logger.debug("New state: ${newState::class.java.simpleName}")
        mutator(oldState, newState)
    }
    /**
     * Every frame built in this class takes buffer.next(): sendCommand, each FrameWriter in
     * transition, and the packets prebuilt in onTransactionAborted, onTransactionAccepted and
     * onSignatureCaptured. They all draw from this one generator, so a packet prebuilt inside a
     * reducer and a frame built later in transition never share a value.
     */
    private val buffer = SequenceGenerator()

    /**
     * Hands out the same value that reduceAction updates, so observers see each state that the
     * reducer stores.
     */
    override fun getState(): Observable<card.reader.ReaderState> = reducer

    /**
     * Maps each Action2 to its next ReaderState. The when in reduce is an expression with no else
     * branch, so the compiler makes it cover every Action2 subtype. Each branch passes the current
     * state and the action unchanged to one handler, and the handler's result becomes the new
     * state. Handler names do not follow the action names, so trace the branch, not the name.
     */
    /** Routes an action to the handler for its type. */
    fun reduce(state: ReaderState, action: Action2): ReaderState =
        when (action) {
            is Action2.Response -> reduce(state, action)
            is Action2.Request -> onCommandDispatched(state, action)
            is Action2.Connect -> reduceAcknowledged(state, action)
            is Action2.TransportReady -> reduceFinish(state, action)
            is Action2.CommandTimeout -> reduceAbort(state, action)
            is Action2.CommandNotSent -> reduceCancelRequest(state, action)
            is Action2.TransportDisconnected -> reduceDismissed(state, action)
            is Action2.InvalidTransport -> onTransactionFinished(state, action)
            is Action2.Disconnect -> reduceDisconnectAction(state, action)

            is Action2.ConfigurationStart -> reduceStart(state, action)
            is Action2.ConfigurationBatch -> reduceSend(state, action)
            is Action2.ConfigurationBatchResult -> reduceCompleted(state, action)
            is Action2.FinishConfigurationCommand -> onPaymentStarted(state, action)
            is Action2.ConfigurationFailed -> reduceConfigurationDone(state, action)
            is Action2.ConfigurationDone -> reduceFetchUpdateDescriptors(state, action)
            is Action2.SetNotConfiguredState -> applyTransactionCancel(state, action)

            is Action2.UpdateDescriptorsBatch -> reduceRetryScheduled(state, action)
            is Action2.UpdateDescriptorsDone -> reduceRetryFetchUpdateDescriptors(state, action)
            is Action2.UpdateDescriptorsFailed -> reduceConfigurationFailed(state, action)

            is Action2.SetReady -> applyReceipt(state, action)
            is Action2.SetWaitingForAmount -> applyVerification(state, action)
            is Action2.StartTransaction -> onResultReceived(state, action)
            is Action2.TransactionApproved -> applyTransactionResult(state, action)

            is Action2.DescriptorFetcherBatch -> reduceApprove(state, action)
            is Action2.SetHasDescriptors -> applySubmittedValue(state, action)
            is Action2.DescriptorFetcherFailed -> reduceDeclined(state, action)

            is Action2.RequestGratuity -> onTransactionAccepted(state, action)
            is Action2.ShowGratuityErrorMessage -> applyGratuityErrorMessage(state, action)
            is Action2.CancelGratuity -> state.applyTransactionComplete(action)
            is Action2.FailGratuity -> onTransactionResult(state, action)
            is Action2.SetGratuityValue -> applyTransactionDone(state, action)
            is Action2.SetFinalAmount -> applyTransactionStart(state, action)
            is Action2.SelectInstallment -> applyTransactionUpdate(state, action)
            is Action2.FailInstallment -> onTransactionCompleted(state, action)
            is Action2.WaitForInstallment -> onTransactionConfirmed(state, action)
            is Action2.InitTransaction -> onTransactionAborted(state, action)

            is Action2.RequestAuth -> onTransactionStarted(state, action)
            is Action2.RequestValidation -> onReceiptRequested(state, action)
            is Action2.InitTransactionFailed -> onTransactionVoided(state, action)

            is Action2.TransactionAuthorizerFastContactLessRequest -> state.applyRetry(action)
            is Action2.TransactionAuthorizerFastContactlessAbort -> state.applyCardResult(action)
            is Action2.TransactionAuthorizerFcCompletedDetachedFromReader -> reduceAuthorizationResult(state, action)
            is Action2.TransactionAuthorizerFastContactlessFailed -> state.applyDeclined(action)
            is Action2.TransactionAuthorizerFailed -> state.applyTransactionResult(action)
            is Action2.TransactionAuthorizerBatch -> onTransactionEnded(state, action)
            is Action2.TransactionAuthorizerBatchDone -> state.resetState(action)
            is Action2.TransactionAuthorizerRunCommand -> reduceRetry(state, action)

            is Action2.TransactionAuthorizerFastContactlessApproveOnHold -> applyFastContactlessApproveOnHold(state, action)
            is Action2.TransactionAuthorizerFastContactlessDeclinedOnHold -> state.applyPinEntry(action)
            is Action2.TransactionAuthorizerFastContactlessRestart -> reduceConfirmRequest(state, action)
            is Action2.GetCardStatus -> onTransactionAuthorized(state, action)
            is Action2.ShowRemoveCardMessage -> applyCardSelection(state, action)

            is Action2.SetTransactionValidated -> applyCardholderChoice(state, action)

            is Action2.TransactionValidationRestart -> reduceAuthorizerRestart(state, action)
            is Action2.SetValidationFailed -> applyCancel(state, action)

            is Action2.TransactionRequireSignature -> reduceSignatureRequired(state, action)

            is Action2.TransactionSignatureCollected -> reduceSignatureCaptured(state, action)
            is Action2.TransactionSignatureFailed -> reduceRefund(state, action)
            is Action2.RemoveCard -> onTransactionRefunded(state, action)
            is Action2.ShowApprovedMessage -> applyApprovedMessage(state, action)
            is Action2.SetApprovedMessageShown -> applyTransactionCompleted(state, action)

            is Action2.ShowPaymentCanceledMessage -> applyPartialApproval(state, action)
            is Action2.ShowThankYouMessage -> applyReceiptPrint(state, action)
            is Action2.CompleteTransaction -> reduceReversal(state, action)
            is Action2.CancelTransaction -> state.applyAbort(action)
            is Action2.StopTransaction -> handleCancel(state, action)

            is Action2.SetUpdating -> applyCurrency(state, action)
            is Action2.UpdateSetInProgress -> onCardDataReceived(state, action)
            is Action2.UpdateRunCommand -> onSignatureRequested(state, action)
            is Action2.UpdateSetFailed -> onCardInserted(state, action)
            is Action2.UpdateSetBatch -> onCardRemovalRequested(state, action)

            is Action2.UpdateSetRebooting -> onSignatureCaptured(state, action)
            is Action2.UpdateRestart -> onCardReadRetry(state, action)
            is Action2.UpdateReconnect -> onPinEntered(state, action)
            is Action2.UpdateRebootTimeout -> onDismissed(state, action)

            is Action2.UpdateTransaction -> onTransactionUpdated(state, action)
        }

    /**
     * Observes the connection controller's state. It is registered in transition when the state
     * becomes AttachedToTransport, with dispatcher as its context, and removed when the state
     * becomes Disconnected or Invalid. Each known connection state is turned into exactly one
     * action and reduced at once.
     */
    private val effectFlow = object : Observer<ConnectionController.ConnectionState> {
        override fun onEvent(message: ConnectionController.ConnectionState) {
            // The log records only the class name of the connection state, not its payload.
            logger.debug("New transport state: ${message::class.java.simpleName}")
            // Connection states not listed here fall into the else branch and are dropped without
            // an action or a log line beyond the one above.
            when (message) {
                is ConnectionController.ConnectionState.Ready -> reduceAction(Action2.TransportReady)
                is ConnectionController.ConnectionState.Disconnected -> reduceAction(Action2.TransportDisconnected)
                is ConnectionController.ConnectionState.Invalid -> reduceAction(Action2.InvalidTransport)
                is ConnectionController.ConnectionState.Timeout -> reduceAction(Action2.CommandTimeout)
                is ConnectionController.ConnectionState.NotSent -> reduceAction(Action2.CommandNotSent)
                is ConnectionController.ConnectionState.Received -> {
                    // A received reply carries both the command it answers and the reply packet.
                    // Handlers that collect batches compare the two by tag or type, and unmatched
                    // pairs are kept out of their lists.
                    reduceAction(
                        Action2.Response(
                            command = message.firstMessage,
                            response = message.secondMessage
                        ))
                }
                else -> {}
            }

        }
    }

    /**
     * Handles replies with tag 1183. The reply must have status 0 and exactly one payload byte;
     * that byte is stored as pinStatusByte in a copy of the same PIN state. For example, status 0
     * with one byte 0x05 in OnlinePinEntrance yields OnlinePinEntrance with pinStatusByte 0x05.
     * Any other status or size ends in Disconnecting, and a well-formed reply in any state other
     * than the four PIN states throws UnexpectedCommandError.
     */
    private fun withStatusByte(state: ReaderState, response: Packet): ReaderState {
        return if (response.status == 0 && response.size == 1) {
            // Reads the single payload byte; the size check above guarantees that index 0 exists.
            val requestStatus = response[0]
            when (state) {
                is PinEntrance -> PinEntrance(
                    state.card, state.session, state.result, state.transaction, requestStatus, state.transactionConfig, state.context
                )
                is OnlinePinEntrance -> OnlinePinEntrance(
                    state.card, state.session, state.result, state.transaction, requestStatus, state.transactionConfig
                )
                is PinEntranceCanceledByApp -> PinEntranceCanceledByApp(
                    state.card, state.session, state.result, state.transaction, requestStatus, state.transactionConfig, state.context
                )
                is OnlinePinEntranceCanceledByApp -> OnlinePinEntranceCanceledByApp(
                    state.card, state.session, state.result, state.transaction, requestStatus, state.transactionConfig
                )
                else -> throw UnexpectedCommandError(state, response)
            }
        } else {
            // A malformed status reply drops the link in every state, including states that would
            // throw on a well-formed reply.
            Disconnecting
        }
    }

    /**
     * Handles StartTransaction. From the idle and update states the transaction starts with the
     * action's transaction and the existing card, session and result. Any other state goes through
     * rejectUnsupported, which throws while the link is active and keeps the state while
     * disconnecting or connecting.
     */
    private fun onResultReceived(
        state: ReaderState,
        action: Action2.StartTransaction
    ): ReaderState {
        return when (state) {
            is Ready -> TransactionStarted(state.card, state.session, state.result, action.transaction)
            is WaitingForAmount -> TransactionStarted(state.card, state.session, state.result, action.transaction)
            is UpdateStarted -> TransactionStarted(state.card, state.session, state.result, action.transaction)
            is UpdateFailed -> TransactionStarted(state.card, state.session, state.result, action.transaction)
            is UpdateBatch -> TransactionStarted(state.card, state.session, state.result, action.transaction)
            is UpdateBatching -> {
                // During an update batch the payment does not start yet. The batch stays in place
                // and the transaction is recorded in it, so applyStatusUpdate moves to
                // TransactionStarted once the matching batch reply arrives.
                UpdateBatching(state.card, state.session, state.result, state.batch, action.transaction)
            }
            else -> rejectUnsupported(state, action)
        }
    }

    /**
     * Handles replies with tag 1180. On status 0 the two active PIN entry states move to their
     * CanceledByReader forms and keep their status byte and configuration. Every other state is
     * returned unchanged. A nonzero status ends in Disconnecting whatever the state.
     */
    private fun advanceToProcessing(state: ReaderState, response: Packet): ReaderState {
        return if (response.status == 0) {
            when (state) {
                is PinEntrance -> PinEntranceCanceledByReader(
                    state.card, state.session, state.result, state.transaction, state.pinStatusByte, state.transactionConfig, state.context
                )
                is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                    state.card, state.session, state.result, state.transaction, state.pinStatusByte, state.transactionConfig
                )
                is PinEntranceCanceledByApp -> state
                else -> state
            }
        } else Disconnecting
    }

    /**
     * Handles StopTransaction, which is accepted only from TransactionCompleted. The next state,
     * FetchingBatteryStats, takes the card, result and session in that order. On entry, transition
     * sends KeyMask, and the tag 257 reply continues the chain in applyReaderData.
     */
    private fun handleCancel(
        state: ReaderState,
        action: Action2.StopTransaction
    ): ReaderState {
        return when (state) {
            is TransactionCompleted -> FetchingBatteryStats(state.card, state.result, state.session)
            else -> rejectUnsupported(state, action)
        }
    }

    /**
     * Handles replies with tag 1178. On status 0 the reader enters PIN entry: offline PIN from
     * TransactionInitialized, TransactionMessageFromReader or an existing PinEntrance, and online
     * PIN from TransactionAuthBatchDone. The status byte starts at 0x00 and is set later by
     * withStatusByte. A nonzero status ends in Disconnecting, and any other state throws
     * UnexpectedCommandError.
     */
    private fun onStatusOk(state: ReaderState, response: Packet): ReaderState {
        return if (response.status == 0) {
            when (state) {
                is TransactionInitialized ->
                    PinEntrance(state.card, state.session, state.result, state.transaction, 0x00, state.transactionConfig, state.context)
                is TransactionMessageFromReader ->
                    PinEntrance(state.card, state.session, state.result, state.transaction, 0x00, state.transactionConfig, state.context)
                is TransactionAuthBatchDone ->
                    OnlinePinEntrance(state.card, state.session, state.result, state.transaction, 0x00, state.transactionConfig)
                is PinEntrance ->
                    PinEntrance(state.card, state.session, state.result, state.transaction, 0x00, state.transactionConfig, state.context)
                else -> throw UnexpectedCommandError(state, response)
            }
        } else Disconnecting
    }

    /**
     * Handles TransactionApproved from the three states in which authorization has finished. An
     * approval for a different transaction id leaves the state as it is rather than rejecting it,
     * so a late approval of an earlier payment is ignored. States outside the list go through
     * rejectUnsupported.
     */
    private fun applyTransactionResult(
        state: ReaderState,
        action: Action2.TransactionApproved
    ): ReaderState {
        return when (state) {
            is TransactionValidated ->
                if (state.transaction.id == action.transactionId) {
                    TransactionApproved(state.card, state.session, state.result, state.transaction, state.transactionConfig, action.approval, null)
                } else state
            is SignatureCollected ->
                if (state.transaction.id == action.transactionId) {
                    TransactionApproved(state.card, state.session, state.result, state.transaction, state.transactionConfig, action.approval, null)
                } else state
            is TransactionAuthFastContactlessApproved ->
                if (state.transaction.id == action.transactionId) {
                    // Only the fast-contactless path keeps its stored reason and sets the
                    // quick-chip flag. The other two paths pass null and leave that flag at its
                    // default.
                    TransactionApproved(state.card, state.session, state.result, state.transaction, state.transactionConfig, action.approval, state.reason, mastercardQuickChip = true)
                } else state
            else -> rejectUnsupported(state, action)
        }
    }

    /**
     * Handles replies with tag 1027. transition sends a tag 1027 frame when it enters
     * PinEntranceCanceledByApp, OnlinePinEntranceCanceledByApp or TransactionCanceling, so this
     * reply closes those steps. The two CanceledByApp states return to their PIN entry state and
     * keep the stored status byte. Any other state throws UnexpectedCommandError.
     */
    private fun handleOutcome(state: ReaderState, response: Packet): ReaderState = when (state) {
        is PinEntranceCanceledByApp -> PinEntrance(state.card, state.session, state.result, state.transaction, state.pinStatusByte, state.transactionConfig, state.context)
        is OnlinePinEntranceCanceledByApp -> OnlinePinEntrance(state.card, state.session, state.result, state.transaction, state.pinStatusByte, state.transactionConfig)
        is TransactionCanceling -> {
            when {
                // Status 0x1E turns the cancel into a decline and carries shouldRetry forward.
                // Every other status, 0 included, ends in TransactionCanceled with the cause kept.
                response.status == 0x1E -> TransactionDeclined(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cause, state.shouldRetry)
                else -> TransactionCanceled(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cause)
            }
        }
        else -> throw UnexpectedCommandError(state, response)
    }

    /**
     * Handles TransactionAuthorizerBatch with three checks in a row. Each check returns early only
     * when the state type matches and the ids are equal. An id mismatch or any other state falls
     * through to the final return and keeps the state, with no rejection.
     */
    private fun onTransactionEnded(state: ReaderState, action: Action2.TransactionAuthorizerBatch): ReaderState {
        when (state) {
            is TransactionAuthCanceled -> {
                if (state.transaction.id == action.transactionId) {
                    // A reader that already cancelled authorization goes straight to validation.
                    // The stored reply bytes become the only response, the action's authorization
                    // becomes the configuration, and no signature is required.
                    return TransactionValidating(state.card, state.session, state.result, state.transaction, action.authorization, listOf(state.response.bytes), false)
                }
            }
            else -> {}
        }

        // From TransactionAuthRequired a new authorization batch starts. The descriptors, approval
        // and hold info come from the action, and both reply lists start empty for applyRetry and
        // applyChargeRecovery to fill.
        when (state) {
            is TransactionAuthRequired ->
                if (state.transaction.id == action.transactionId) {
                    // Both this branch and the fast-contactless one below build the same
                    // TransactionAuthBatch, so a change to the batch fields has to be made in
                    // both.
                    return TransactionAuthBatch(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = action.authorization,
                        descriptors = action.descriptors,
                        responses = emptyList(),
                        commands = emptyList(),
                        approval = action.approval,
                        onHold = action.onHold
                    )
                }
            else -> {}
        }

        // A fast-contactless request that is still in flight is taken over by the batch in the
        // same way as TransactionAuthRequired.
        when (state) {
            is TransactionAuthFastContactlessRequestSent ->
                if (state.transaction.id == action.transactionId) {
                    return TransactionAuthBatch(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = action.authorization,
                        descriptors = action.descriptors,
                        responses = emptyList(),
                        commands = emptyList(),
                        approval = action.approval,
                        onHold = action.onHold
                    )
                }
            else -> {}
        }
        // Every state that none of the three checks returned from comes back unchanged.
        return state
    }

    /**
     * Handles replies with tag 1154 in the transaction states. Offline paths read the card type
     * from the reply and end in TransactionCanceledByReader with the reply bytes as the only card
     * data. Online PIN and a finished authorization batch move to TransactionValidating. States
     * past validation keep their state, and any state not listed throws UnexpectedCommandError.
     */
    private fun onChipResponse(
        state: ReaderState,
        response: Packet
    ): ReaderState {
        return when (state) {
            is TransactionInitialized -> {
                // Before PIN entry the card type is read with CardEntryMode.Chip given explicitly.
                val cardType = readPaymentMethod(response, CardEntryMode.Chip)
                val cardData = listOf(response.bytes)
                TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is TransactionMessageFromReader -> {
                val cardType = readPaymentMethod(response, CardEntryMode.Chip)
                val cardData = listOf(response.bytes)
                TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is PinEntrance -> {
                // In the PIN states the card type is read with the default form of
                // readPaymentMethod, without the Chip argument.
                val cardType = readPaymentMethod(response)
                val cardData = listOf(response.bytes)
                TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is PinEntranceCanceledByReader -> {
                val cardType = readPaymentMethod(response)
                val cardData = listOf(response.bytes)
                TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is OnlinePinEntrance ->
                TransactionValidating(state.card, state.session, state.result, state.transaction, state.transactionConfig, listOf(response.bytes), needsSignature = false)
            is OnlinePinEntranceCanceledByReader ->
                TransactionValidating(state.card, state.session, state.result, state.transaction, state.transactionConfig, listOf(response.bytes), needsSignature = false)
            is TransactionAuthBatchDone ->
                TransactionValidating(state.card, state.session, state.result, state.transaction, state.transactionConfig, listOf(response.bytes), needsSignature = false)
            is TransactionCanceling ->
                TransactionCanceling(state.card, state.session, state.result, state.transaction, state.cause, state.shouldRetry, response, state.transactionConfig)
            is TransactionCanceled ->
                TransactionDeclined(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cause)
            // A chip response in these states leaves the state unchanged
            is TransactionValidating, is TransactionValidated, is TransactionAuthFastContactlessRequestSent, is TransactionAuthFastContactlessApproved, is TransactionApproved, is DisplayApprovedMessage, is SignatureCollecting, is SignatureCollected -> state
            is TransactionAuthFastContactlessApproveOnHold ->
                TransactionAuthFastContactlessApproved(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.approval, null)
            is TransactionAuthFastContactlessDeclinedOnHold ->
                TransactionAuthFastContactlessDeclined(state.card, state.session, state.result, state.transaction, state.transactionConfig, null, null, state.hold)
            is TransactionAuthRequired -> {
                // During authorization a reply with status 0 throws UnexpectedCommandError. Any
                // other status records the whole reply in TransactionAuthCanceled, and
                // onTransactionEnded later reads its bytes.
                when (response.status) {
                    0 -> throw UnexpectedCommandError(state, response)
                    else -> {
                        // The stored packet is later passed as the single response when
                        // TransactionAuthorizerBatch moves this state to TransactionValidating.
                        TransactionAuthCanceled(state.card, state.session, state.result, state.transaction, state.transactionConfig, response)
                    }
                }
            }
            is AttachedToTransport -> state
            else -> throw UnexpectedCommandError(state, response)
        }
    }

    /**
     * Thrown by rejectUnsupported in active states and directly by reduceReversal. It extends
     * AssertionError, which is a Java Error rather than an Exception, so a catch of Exception does
     * not stop it.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Thrown by the reply handlers when a packet arrives in a state they do not list. Like
     * UnsupportedActionError it is an Error, not an Exception.
     */
    class UnexpectedCommandError(state: ReaderState, response: Packet) :
        AssertionError("Command $response is not expected in state $state")

    /**
     * Maps session actions and reader packets onto ReaderState. Each transition returns either a
     * new state or the receiver itself, so returning `this` means the input was ignored.
     */
  private fun ReaderState.resetState(action: Action2.TransactionAuthorizerBatchDone): ReaderState {
    /**
     * Handles TransactionAuthorizerBatchDone without checking the transaction id. From
     * TransactionAuthBatch or its Standby form the state becomes TransactionAuthBatchDone. On that
     * change transition replays the packets buffered in the old state's commands list as Response
     * actions.
     */
    return when (this) {
      is ReaderState.TransactionAuthBatch ->
        ReaderState.TransactionAuthBatchDone(card, session, result, transaction, transactionConfig)
      is ReaderState.TransactionAuthBatchStandby ->
        ReaderState.TransactionAuthBatchDone(card, session, result, transaction, transactionConfig)
      is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthBatchDone -> {
        // Online PIN entry and an already finished batch ignore a repeated batch-done signal
        // instead of rejecting it.
        this
      }
      else -> {
        rejectUnsupported(this, action)
      }
    }
  }

  /**
   * Handles replies with tag 33185. A nonzero status is ignored.
   */
  private fun ReaderState.useAnotherCard(packet: Packet): ReaderState {
    if (packet.status != 0) {
      return this
    }
    // Only TransactionInitialized shows the use-another-card prompt. A
    // TransactionMessageFromReader state keeps its current prompt, whereas insertCard updates both
    // states.
    return if (this is ReaderState.TransactionInitialized) {
      ReaderState.TransactionMessageFromReader(
        card,
        session,
        result,
        transaction,
        CardPrompt.UseAnotherCard,
        transactionConfig,
        context
      )
    } else {
      this
    }
  }

  /**
   * Handles TransactionAuthorizerFailed. Non-payment states and other transaction ids keep their
   * state. On the fast-contactless paths, a detached reader always ends in
   * TransactionFailedDetachedFromReader, and transition then drops the link.
   */
  private fun ReaderState.applyTransactionResult(
    action: Action2.TransactionAuthorizerFailed
  ): ReaderState {
    // PaymentState is the interface that exposes transaction, so the id check can only run after
    // this type check.
    if (this !is PaymentState || transaction.id != action.transactionId) {
      return this
    }
    // Each branch below returns a state; none goes through rejectUnsupported, so a failure never
    // throws here.
    return when (this) {
      is ReaderState.TransactionAuthFastContactlessRequestSent -> {
        // For a fast-contactless request the order is: detached first, then declineOnFailure, and
        // only then the action's retryable flag, which picks between two TransactionCanceling
        // forms. TransactionCanceling sends a tag 1027 frame on entry.
        if (detached) {
          ReaderState.TransactionFailedDetachedFromReader(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        } else if (declineOnFailure) {
          ReaderState.TransactionDeclined(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        } else if (action.retryable) {
          ReaderState.TransactionCanceling(
            card,
            session,
            result,
            transaction,
            action.failure,
            false,
            null,
            transactionConfig
          )
        } else {
          ReaderState.TransactionCanceling(
            card,
            session,
            result,
            transaction,
            action.failure,
            true,
            null,
            null
          )
        }
      }
      is ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> {
        if (detached) {
          ReaderState.TransactionFailedDetachedFromReader(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        } else {
          ReaderState.TransactionDeclined(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        }
      }
      is ReaderState.TransactionAuthFastContactlessApproveOnHold -> {
        if (detached) {
          ReaderState.TransactionFailedDetachedFromReader(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        } else {
          ReaderState.TransactionDeclined(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        }
      }
      else -> {
        // The && binds tighter than the ||, so the test reads as (TransactionAuthRequired with
        // declineOnFailure) or TransactionAuthCanceled. For example, TransactionAuthRequired with
        // declineOnFailure false falls to the else branch and becomes TransactionCanceling with
        // the flag true.
        if (this is ReaderState.TransactionAuthRequired && declineOnFailure ||
          this is ReaderState.TransactionAuthCanceled
        ) {
          ReaderState.TransactionDeclined(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        } else {
          ReaderState.TransactionCanceling(
            card,
            session,
            result,
            transaction,
            action.failure,
            true,
            null
          )
        }
      }
    }
  }

  /**
   * Handles replies with tag 33186. On status 0, both the initialized state and a state already
   * showing a reader prompt switch the prompt to InsertCard. Other states and nonzero statuses
   * keep their state.
   */
  private fun ReaderState.insertCard(packet: Packet): ReaderState {
    if (packet.status != 0) return this
    return when (this) {
      is ReaderState.TransactionInitialized ->
        ReaderState.TransactionMessageFromReader(
          card,
          session,
          result,
          transaction,
          CardPrompt.InsertCard,
          transactionConfig,
          context
        )
      is ReaderState.TransactionMessageFromReader ->
        ReaderState.TransactionMessageFromReader(
          card,
          session,
          result,
          transaction,
          CardPrompt.InsertCard,
          transactionConfig,
          context
        )
      else -> this
    }
  }

  /**
   * Handles TransactionAuthorizerFastContactLessRequest. Only TransactionAuthRequired with the
   * same id moves on, and declineOnFailure is carried into the new state, where
   * applyTransactionResult reads it. Every other case keeps the state without rejecting it.
   */
  private fun ReaderState.applyRetry(action: Action2.TransactionAuthorizerFastContactLessRequest): ReaderState {
    if (this is ReaderState.TransactionAuthRequired && transaction.id == action.transactionId) {
      return ReaderState.TransactionAuthFastContactlessRequestSent(
        card,
        session,
        result,
        transaction,
        transactionConfig,
        declineOnFailure = declineOnFailure
      )
    }
    return this
  }

  /**
   * Handles TransactionAuthorizerFastContactlessApproveOnHold. From either batch state with the
   * same id the approval is held, with the flag false. A different id keeps the batch. Online PIN
   * and an existing hold ignore the action, and other states go through rejectUnsupported. On
   * entry from a batch state, transition replays the buffered commands.
   */
  private fun applyFastContactlessApproveOnHold(
    state: ReaderState,
    action: Action2.TransactionAuthorizerFastContactlessApproveOnHold
  ): ReaderState = when (state) {
    is ReaderState.TransactionAuthBatch, is ReaderState.TransactionAuthBatchStandby ->
      if (state.transaction.id == action.transactionId) ReaderState.TransactionAuthFastContactlessApproveOnHold(
        state.card, state.session, state.result, state.transaction, state.transactionConfig, action.approval, false
      ) else state
    is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthFastContactlessApproveOnHold -> state
    else -> rejectUnsupported(state, action)
  }

  /**
   * Appends the payload of [nextPacket] to the in-progress update status when it has the same type as [buffered].
   * @param state Current state
   * @param buffered Previously buffered packet
   * @param nextPacket Latest packet
   * */
  private fun applyStatusUpdate(
    state: ReaderState.UpdateBatching,
    buffered: Packet?,
    nextPacket: Packet
  ): ReaderState {
    // buffered is the command that the reply answers. Without a command, or with a different
    // packet type, the reply is not part of the batch and the state stays UpdateBatching.
    if (buffered == null || buffered.type != nextPacket.type) {
      return state
    }
    // The session's subtype must be InProgress here; any other status throws the AssertionError
    // below, even though the reply matched.
    val updateStatus = state.session.subtype
    return if (updateStatus is ReaderUpdateStatus.InProgress) {
      // Appends the reply body to the packets already counted as sent and keeps the step list and
      // target reader. For example, with two bodies sent, a third matching reply makes the list
      // three long.
      val updated = ReaderUpdateStatus.InProgress(
        updateStatus.sentPackets + nextPacket.body.toList().toByteArray(),
        updateStatus.steps,
        updateStatus.reader
      )
      // The session is rebuilt with the new update status in the third slot and the remaining
      // slots filled as shown.
      val readerConfig = ReaderConfigs
        .createWithDefaults(
          state.session, null, updated, null, 5, null
        )
      // A transaction recorded by onResultReceived during the batch takes over here: the update
      // pauses and the payment starts. Otherwise the machine goes back to UpdateBatch for the next
      // command.
      if (state.transaction != null) {
        ReaderState.TransactionStarted(
          state.card,
          readerConfig,
          state.result,
          state.transaction
        )
      } else {
        ReaderState.UpdateBatch(state.card, readerConfig, state.result)
      }
    } else {
      throw AssertionError("Not expected update state [$updateStatus] for current state [$state]")
    }
  }

  private fun ReaderState.applyCardResult(action: Action2.TransactionAuthorizerFastContactlessAbort): ReaderState {
    // Only fast-contactless states of the same transaction, or the approval the reader could not
    // take (Cancelling), fail. An abort for another transaction is ignored.
    if ((this is ReaderState.TransactionAuthFastContactlessRequestSent || this is ReaderState.TransactionAuthFastContactlessApproveOnHold ||
      this is ReaderState.TransactionAuthFastContactlessDeclinedOnHold || this is ReaderState.TransactionAuthFcDisplayApprovedMessageFailed) &&
      transaction.id == action.transactionId) {
      // TransactionFailedDetachedFromReader makes transition send a disconnect and queue
      // TransportDisconnected, so this outcome ends the link as well.
      return ReaderState.TransactionFailedDetachedFromReader(
        card,
        session,
        result,
        transaction,
        transactionConfig,
        action.payment
      )
    }
    return this
  }

  /**
   * Actions raised from transition go through dispatcher.post instead of reduceAction, so they are
   * reduced in a later call rather than inside the state change that raised them.
   */
  private fun dispatchAction(action: Action2) {
    dispatcher.post { reduceAction(action) }
  }

  /**
   * Handles TransactionAuthorizerFastContactlessDeclinedOnHold. Unlike the approve-on-hold
   * handler, it does not compare transaction ids: either batch state takes the hold info with the
   * flag false. Online PIN and an existing declined hold are kept, and other states go through
   * rejectUnsupported.
   */
  private fun ReaderState.applyPinEntry(action: Action2.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState {
    return when (this) {
      is ReaderState.TransactionAuthBatch ->
        ReaderState.TransactionAuthFastContactlessDeclinedOnHold(
          card,
          session,
          result,
          transaction,
          transactionConfig,
          action.hold,
          false
        )
      is ReaderState.TransactionAuthBatchStandby ->
        ReaderState.TransactionAuthFastContactlessDeclinedOnHold(
          card,
          session,
          result,
          transaction,
          transactionConfig,
          action.hold,
          false
        )
      is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> {
        this
      }
      else -> {
        rejectUnsupported(this, action)
      }
    }
  }

  private fun ReaderState.applyTransactionStart(action: Action2.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState {
    return when (this) {
      is ReaderState.TransactionAuthBatch ->
        ReaderState.TransactionAuthFastContactlessDeclinedOnHold(
          card,
          session,
          result,
          transaction,
          transactionConfig,
          action.hold,
          false
        )
      is ReaderState.TransactionAuthBatchStandby ->
        ReaderState.TransactionAuthFastContactlessDeclinedOnHold(
          card,
          session,
          result,
          transaction,
          transactionConfig,
          action.hold,
          false
        )
      is ReaderState.OnlinePinEntrance, is ReaderState.TransactionAuthFastContactlessDeclinedOnHold -> {
        this
      }
      else -> {
        rejectUnsupported(this, action)
      }
    }
  }

  /**
   * Handles CancelGratuity. Only a CancelGratuityRequested state with the same id moves on; every
   * other case goes through rejectUnsupported. On entry to CancelingGratuity, transition sends a
   * tag 1030 frame, and onCommandResult later turns CancelingGratuity into TransactionDeclined
   * with the stored cause.
   */
  private fun ReaderState.applyTransactionComplete(action: Action2.CancelGratuity): ReaderState {
    if (this is ReaderState.CancelGratuityRequested && transaction.id == action.transactionId) {
      // The tip is removed from the transaction before it is stored, so a later state never
      // carries the tip the cancel discarded.
      val tipFree = transaction.withTip(null)
      return ReaderState.CancelingGratuity(
        card,
        session,
        result,
        tipFree,
        gratuity,
        action.payment
      )
    }
    return rejectUnsupported(this, action)
  }

  /**
   * Handles CancelTransaction. The result depends on how far the payment got. Before the card is
   * read (started, gratuity error shown, descriptors ready, gratuity set) it ends in
   * TransactionDeclined with the extra true flag. Once the reader is involved (initialized, prompt
   * shown, offline PIN, confirmed, authorization required) it becomes TransactionCanceling, which
   * sends a tag 1027 frame. Online PIN becomes OnlinePinEntranceCanceledByApp, which sends the
   * same frame.
   */
  private fun ReaderState.applyAbort(action: Action2.CancelTransaction): ReaderState {
    if (this !is PaymentState) {
      return this
    }
    // A cancel for a different transaction id is ignored rather than rejected.
    if (transaction.id != action.transactionId) {
      return this
    }
    // Some states (ShowingGratuityErrorMessage, both TransactionInitializing variants) keep their
    // type and only record the error. WaitingForGratuity goes to
    // CancelGratuityRequested, which applyTransactionComplete then handles. States not listed are
    // left unchanged.
    return when (this) {
      is ReaderState.TransactionStarted ->
        ReaderState.TransactionDeclined(
          card,
          session,
          result,
          transaction,
          null,
          action.payment,
          true
        )
      is ReaderState.PinEntrance ->
        ReaderState.TransactionCanceling(
          card,
          session,
          result,
          transaction,
          action.payment,
          false,
          null,
          transactionConfig
        )
      is ReaderState.SignatureCollecting ->
        ReaderState.TransactionDeclined(
          card,
          session,
          result,
          transaction,
          null,
          action.payment
        )
      is ReaderState.WaitingForGratuity ->
        ReaderState.CancelGratuityRequested(
          card,
          session,
          result,
          transaction,
          gratuity,
          percent,
          allowCustom,
          action.payment
        )
      is ReaderState.ShowingGratuityErrorMessage ->
        ReaderState.ShowingGratuityErrorMessage(
          card,
          session,
          result,
          transaction,
          gratuity,
          message,
          action.payment
        )
      is ReaderState.GratuityErrorMessageShown ->
        ReaderState.TransactionDeclined(
          card,
          session,
          result,
          transaction,
          null,
          action.payment,
          true
        )
      is ReaderState.FetchDescriptorsBatchResult ->
        ReaderState.FetchDescriptorsBatchWithMethod(
          card,
          session,
          result,
          transaction,
          action.payment
        )
      is ReaderState.HasDescriptors ->
        ReaderState.TransactionDeclined(
          card,
          session,
          result,
          transaction,
          null,
          action.payment,
          true
        )
      is ReaderState.TransactionInitializing ->
        ReaderState.TransactionInitializing(
          card,
          session,
          result,
          transaction,
          transactionConfig,
          builder,
          command,
          action.payment
        )
      is ReaderState.TransactionInitializingAlt ->
        ReaderState.TransactionInitializingAlt(
          card,
          session,
          result,
          transaction,
          descriptors,
          context,
          options,
          action.payment,
          transactionConfig,
          command
        )
      is ReaderState.TransactionInitialized ->
        ReaderState.TransactionCanceling(
          card,
          session,
          result,
          transaction,
          action.payment,
          false
        )
      is ReaderState.TransactionMessageFromReader ->
        ReaderState.TransactionCanceling(
          card,
          session,
          result,
          transaction,
          action.payment,
          false
        )
      is ReaderState.TransactionConfirmedByReader ->
        ReaderState.TransactionCanceling(
          card,
          session,
          result,
          transaction,
          action.payment,
          false,
          null,
          transactionConfig
        )
      is ReaderState.OnlinePinEntrance ->
        ReaderState.OnlinePinEntranceCanceledByApp(
          card,
          session,
          result,
          transaction,
          pinStatusByte,
          transactionConfig
        )
      is ReaderState.TransactionAuthRequired ->
        ReaderState.TransactionCanceling(
          card,
          session,
          result,
          transaction,
          action.payment,
          false,
          null,
          transactionConfig
        )
      is ReaderState.HasGratuityValue ->
        ReaderState.TransactionDeclined(
          card,
          session,
          result,
          transaction,
          null,
          action.payment,
          true
        )
      else -> this
    }
  }

  /**
   * Handles TransactionAuthorizerFastContactlessFailed. A detached reader in any of the three
   * fast-contactless states ends in TransactionFailedDetachedFromReader, which drops the link.
   * Every other payment state with the same id, including those fast-contactless states while
   * attached, falls through to TransactionDeclined.
   */
  private fun ReaderState.applyDeclined(action: Action2.TransactionAuthorizerFastContactlessFailed): ReaderState {
    if (this is PaymentState && transaction.id == action.transactionId) {
      if (this is ReaderState.TransactionAuthFastContactlessApproved) {
        if (detached) {
          return ReaderState.TransactionFailedDetachedFromReader(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        }
      } else if (this is ReaderState.TransactionAuthFastContactlessDeclinedOnHold) {
        if (detached) {
          return ReaderState.TransactionFailedDetachedFromReader(
            card,
            session,
            result,
            transaction,
            transactionConfig,
            action.failure
          )
        }
      } else if (this is ReaderState.TransactionAuthFastContactlessApproveOnHold && detached) {
        return ReaderState.TransactionFailedDetachedFromReader(
          card,
          session,
          result,
          transaction,
          transactionConfig,
          action.failure
        )
      }
      // Reached by any payment state of this transaction that did not return above, not only the
      // fast-contactless ones.
      return ReaderState.TransactionDeclined(
        card,
        session,
        result,
        transaction,
        transactionConfig,
        action.failure
      )
    }
    return this
  }



    // Drives the reader state of a payment session: each reducer maps an incoming action onto the
    // next reader state.

    private fun reduceCancelRequest(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") cancel: Action2.CommandNotSent
    ): ReaderState {
        // Handles CommandNotSent with exactly the same mapping as reduceAbort for CommandTimeout,
        // so a change to one belongs in both. A waiting authorization command with hold info, or a
        // fast-contactless approval that still has its approval, moves to a failed state that
        // applyCardResult can finish. Disconnected and DisplayApprovedMessage are kept, and every
        // other state drops the link.
        return when (from) {
            is State.TransactionAuthBatchWaiting -> {
                if (from.onHold != null) {
                    State.TransactionAuthFastContactlessCommandFailed(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig
                    )
                } else {
                    State.Disconnecting
                }
            }
            is State.TransactionAuthFastContactlessApproved -> {
                // The approval must still be present, because
                // TransactionAuthFcDisplayApprovedMessageFailed stores it. A fast-contactless
                // approval without one drops the link instead.
                if (from.approval != null) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        from.approval
                    )
                } else {
                    State.Disconnecting
                }
            }

            is State.Disconnected,
            is State.DisplayApprovedMessage -> from
            else -> State.Disconnecting
        }
    }

    /**
     * Handles TransactionAuthorizerFastContactlessRestart from
     * TransactionAuthFastContactlessDeclined with the same id. A stored reason returns the payment
     * to TransactionAuthFastContactlessApproved, with no approval and the action's failure as the
     * new reason. Ids are compared through the action's transaction object.
     */
    private fun reduceConfirmRequest(
        from: ReaderState,
        responses: Action2.TransactionAuthorizerFastContactlessRestart
    ): ReaderState = when (from) {
        is State.TransactionAuthFastContactlessDeclined -> {
            if (from.transaction.id == responses.transaction.id) {
                if (from.reason != null) {
                    State.TransactionAuthFastContactlessApproved(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        null,
                        responses.payment
                    )
                } else {
                    // Without a reason the payment restarts from HasFinalAmount with the action's
                    // transaction, the state from which reduceApprove and applySubmittedValue
                    // fetch descriptors again.
                    State.HasFinalAmount(
                        from.card,
                        from.session,
                        from.result,
                        responses.transaction
                    )
                }
            } else {
                from
            }
        }
        else -> from
    }

    /**
     * Handles CommandTimeout. The mapping matches reduceCancelRequest branch for branch: a
     * timed-out hold goes to the fast-contactless failure states, and most other states go to
     * Disconnecting, which makes transition submit a disconnect.
     */
    private fun reduceAbort(
        from: ReaderState,
        abort: Action2.CommandTimeout
    ): ReaderState {
        return when (from) {

            is State.TransactionAuthBatchWaiting -> {
                if (from.onHold != null) {
                    State.TransactionAuthFastContactlessCommandFailed(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig
                    )
                } else {
                    State.Disconnecting
                }
            }

            is State.TransactionAuthFastContactlessApproved -> {
                if (from.approval != null) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        from.approval
                    )
                } else {
                    State.Disconnecting
                }
            }

            is State.Disconnected,
            is State.DisplayApprovedMessage -> from
            else -> State.Disconnecting
        }
    }

    /**
     * Handles TransactionAuthorizerFcCompletedDetachedFromReader, which is accepted only while an
     * approval is on hold. The action's approval completes the payment detached from the reader,
     * and on entry transition disconnects and queues TransportDisconnected. Every other state is
     * kept without rejection.
     */
    private fun reduceAuthorizationResult(
        from: ReaderState,
        authorized: Action2.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState {
        return when (from) {
            is State.TransactionAuthFastContactlessApproveOnHold -> {
                if (from.transaction.id == authorized.transactionId) {
                    State.TransactionCompletedDetachedFromReader(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        authorized.approval
                    )
                } else from // response does not belong to this transaction.
            }
            else -> from
        }
    }

    /**
     * Handles CompleteTransaction. The standby batch, validation and the thank-you or cancelled
     * messages complete the transaction with no approval; the disconnect states keep their state,
     * and anything else goes through rejectUnsupported. A different transaction id keeps the state
     * in each branch.
     */
    private fun reduceReversal(
        from: ReaderState,
        response: Action2.CompleteTransaction
    ): ReaderState {
        return when (from) {
            is State.TransactionAuthBatchStandby -> {
                if (from.transaction.id == response.transactionId) {
                    State.TransactionCompleted(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        null
                    )
                } else from
            }
            is State.TransactionValidating -> {
                if (from.transaction.id == response.transactionId) {
                    State.TransactionCompleted(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        null
                    )
                } else from
            }
            is State.Disconnecting,
            is State.Disconnected -> from
            // The thank-you or cancelled message was shown: the payment ends on the reader, as on V2.
            is State.ThankYouMessageShown, is State.PaymentCanceledMessageShown ->
                if (from.transaction.id == response.transactionId) {
                    State.TransactionCompleted(from.card, from.session, from.result, from.transaction, from.transactionConfig, null)
                } else from
            is State.TransactionApproved -> {
                // An approved transaction can be completed only while it still holds an approval;
                // the payment then completes detached from the reader. A null approval throws
                // UnsupportedActionError directly, bypassing the disconnect check in
                // rejectUnsupported.
                if (from.transaction.id == response.transactionId) {
                    if (from.approval != null) {
                        State.TransactionCompletedDetachedFromReader(
                            from.card,
                            from.session,
                            from.result,
                            from.transaction,
                            from.transactionConfig,
                            from.approval
                        )
                    } else throw UnsupportedActionError(
                        from,
                        response
                    )
                } else from
            }
            else -> rejectUnsupported(from, response)
        }
    }

    /**
     * Handles TransactionAuthorizerRunCommand without an id check. Both batch states move to
     * TransactionAuthBatchWaiting with the action's command pending. On entry, transition builds
     * and sends that command, and applyChargeRecovery then waits for the reply of the same type.
     */
    private fun reduceRetry(
        from: ReaderState,
        response: Action2.TransactionAuthorizerRunCommand
    ): ReaderState {
        return when (from) {
            is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchWaiting(
                    from.card,
                    from.session,
                    from.result,
                    from.transaction,
                    from.transactionConfig,
                    from.descriptors,
                    from.responses,
                    from.commands,
                    from.onHold,
                    response.command,
                    from.approval
                )
            }
            is State.TransactionAuthBatchStandby -> {
                // The Standby state keeps no hold info, so onHold is null here and the approval is
                // left out. If the command then times out or is not sent, reduceAbort sees a null
                // onHold and goes to Disconnecting rather than the fast-contactless failure state.
                State.TransactionAuthBatchWaiting(
                    from.card,
                    from.session,
                    from.result,
                    from.transaction,
                    from.transactionConfig,
                    from.descriptors,
                    from.responses,
                    from.commands,
                    null,
                    response.command
                )
            }
            else -> rejectUnsupported(from, response)
        }
    }

    /**
     * Handles ConfigurationBatch. The batch starts after ConfigurationStarted or after a previous
     * batch's result, with a fresh empty reply list. Other states are kept silently. In this state
     * onCommandDispatched lets BatchCommand through, and applyEntryMode collects the matching
     * replies.
     */
    private fun reduceSend(
        from: ReaderState,
        action: Action2.ConfigurationBatch
    ): ReaderState {
        return when (from) {
            is State.ConfigurationStarted ->
                State.ConfigurationBatch(
                    from.card,
                    from.configuration,
                    action.descriptors,
                    emptyList(),
                    action.readerId
                )
            is State.ConfigurationResult ->
                State.ConfigurationBatch(
                    from.card,
                    from.configuration,
                    action.descriptors,
                    emptyList(),
                    action.readerId
                )
            else -> from
        }
    }

    /**
     * Handles TransactionRequireSignature. A state that already has a signature starts a new
     * collection with the action's validation, label and message. On every entry, transition sends
     * a tag 1281 frame with the message text, or with empty text when the message is null. Other
     * states go through rejectUnsupported.
     */
    private fun reduceSignatureRequired(
        from: ReaderState,
        theSignatureRequest: Action2.TransactionRequireSignature
    ): ReaderState {
        return when (from) {
            // the backend's answer asks for a signature (CardReaderSessions sends it from this AuthorizeState)
            is State.TransactionValidated, is State.TransactionAuthFastContactlessApproved -> State.SignatureCollecting(
                from.card,
                from.session,
                from.result,
                from.transaction,
                from.transactionConfig,
                theSignatureRequest.validation,
                theSignatureRequest.signature,
                theSignatureRequest.message
            )
            is State.SignatureCollected -> State.SignatureCollecting(
                from.card,
                from.session,
                from.result,
                from.transaction,
                from.transactionConfig,
                theSignatureRequest.validation,
                theSignatureRequest.signature,
                theSignatureRequest.message
            )
            else -> rejectUnsupported(from, theSignatureRequest)
        }
    }

    /**
     * Handles ConfigurationBatchResult, closing a running batch. The result records the current
     * wall-clock time in milliseconds together with the reader id. From here another
     * ConfigurationBatch can start the next batch, or FinishConfigurationCommand can end the
     * exchange.
     */
    private fun reduceCompleted(
        from: ReaderState,
        theProgress: Action2.ConfigurationBatchResult
    ): ReaderState {
        return when (from) {
            is State.ConfigurationBatch ->
                State.ConfigurationResult(
                    from.card,
                    from.configuration,
                    System.currentTimeMillis(),
                    theProgress.readerId
                )
            else -> rejectUnsupported(from, theProgress)
        }
    }

    /**
     * Handles TransactionSignatureCollected. Only SignatureCollecting with the same id takes the
     * signature, and the final flag starts false. reduceDismissed sets that flag to true when the
     * link drops, and a later TransactionApproved moves the state on to TransactionApproved.
     */
    private fun reduceSignatureCaptured(
        from: ReaderState,
        snapshot: Action2.TransactionSignatureCollected
    ): ReaderState {
        return when (from) {
            is State.SignatureCollecting -> {
                if (from.transaction.id == snapshot.transactionId) {
                    State.SignatureCollected(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        from.approval,
                        from.options,
                        snapshot.collectedSignature,
                        false
                    )
                } else from
            }
            else -> from
        }
    }

    /**
     * Handles ConfigurationFailed from a started or finished configuration. On entry to
     * ConfigurationFailing, transition sends the error message in a tag 1281 frame, advance turns
     * the reply into ConfigurationFailed, and SetNotConfiguredState then returns to NotConfigured.
     */
    private fun reduceConfigurationDone(
        from: ReaderState,
        error: Action2.ConfigurationFailed
    ): ReaderState {
        return when (from) {
            is State.ConfigurationCommunicationFinished ->
                State.ConfigurationFailing(from.card, error.error, error.readerId)
            is State.ConfigurationStarted ->
                State.ConfigurationFailing(from.card, error.error, error.readerId)
            else -> from
        }
    }

    private fun reduceRefund(
        from: ReaderState,
        failure: Action2.TransactionSignatureFailed
    ): ReaderState {
        return when (from) {
            // the signature timed out (collecting) or its upload failed (collected)
            is State.SignatureCollecting, is State.SignatureCollected ->
                if (from.transaction.id == failure.transactionId) {
                    State.TransactionDeclined(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        failure.session
                    )
                } else from
            else -> from
        }
    }

    private fun reduceFetchUpdateDescriptors(
        from: ReaderState,
        action: Action2.ConfigurationDone
    ): ReaderState {
        // Every configuration state shown here collapses to the update check (the update registry's
        // SoftwareUpdateEvent), keeping only the card. Source and batch progress are discarded.
        val session = ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, null, 7, null)
        // The update check needs the card and the configuration result only; states outside the
        // four configuration states keep their state silently.
        return when (from) {
            is State.ConfigurationStarted -> State.FetchUpdateDescriptors(from.card, session, action.configResult)
            is State.ConfigurationBatch -> State.FetchUpdateDescriptors(from.card, session, action.configResult)
            is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(from.card, session, action.configResult)
            is State.ConfigurationResult -> State.FetchUpdateDescriptors(from.card, session, action.configResult)
            else -> from
        }
    }

    /**
     * Handles TransactionValidationRestart from TransactionAuthDeclined with the same id, in the
     * same shape as reduceConfirmRequest. A stored approval returns to the fast-contactless
     * approved state with the action's error as reason; without one the payment restarts from
     * HasFinalAmount with the action's transaction.
     */
    private fun reduceAuthorizerRestart(
        from: ReaderState,
        responses: Action2.TransactionValidationRestart
    ): ReaderState = when (from) {
        is State.TransactionAuthDeclined -> {
            if (from.transaction.id == responses.transaction.id) {
                if (from.approval != null) {
                    State.TransactionAuthFastContactlessApproved(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig,
                        from.approval,
                        responses.session
                    )
                } else {
                    State.HasFinalAmount(
                        from.card,
                        from.session,
                        from.result,
                        responses.transaction
                    )
                }
            } else {
                from
            }
        }
        else -> from
    }

    /**
     * Handles ConfigurationStart, which is taken only from NotConfigured. On entry to
     * ConfigurationStarting, transition sends a tag 1281 frame with the configuration name, and
     * advance moves to ConfigurationStarted once the reply has status 0.
     */
    private fun reduceStart(
        from: ReaderState,
        action: Action2.ConfigurationStart
    ): ReaderState =
        when (from) {
            is State.NotConfigured ->
                State.ConfigurationStarting(from.card, action.configName, action.config)
            else -> from
        }

    /**
     * Handles TransportDisconnected. An attached reader that lost its link tries again through
     * Connecting, whose entry submits a new Connect. A displayed or granted approval completes the
     * payment detached from the reader, and a fast-contactless request in flight or a held batch
     * command fails. Every state not listed ends in Disconnected, on which transition removes the
     * link observer.
     */
    private fun reduceDismissed(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") dismiss: Action2.TransportDisconnected
    ): ReaderState {
        return when (from) {
            is State.DisplayApprovedMessage ->
                State.TransactionCompletedDetachedFromReader(from.card, from.session, from.result, from.transaction, from.transactionConfig, null)
            is State.AttachedToTransport -> State.Connecting(device.address)
            // The copies below keep the state but mark it as dismissed
            is State.TransactionAuthDeclined -> State.TransactionAuthDeclined(
                from.card,
                from.session,
                from.result,
                from.transaction,
                from.transactionConfig,
                from.approval,
                true
            )
            is State.TransactionValidated -> State.TransactionValidated(
                from.card,
                from.session,
                from.result,
                from.transaction,
                from.transactionConfig,
                from.approval,
                true
            )
            is State.TransactionAuthBatchWaiting ->
                if (from.onHold != null) {
                    // A waiting command without hold info has no fast-contactless fallback and
                    // ends in Disconnected, as the default branch does.
                    State.TransactionAuthFastContactlessCommandFailed(
                        from.card,
                        from.session,
                        from.result,
                        from.transaction,
                        from.transactionConfig
                    )
                } else {
                    State.Disconnected
                }
            is State.TransactionAuthFastContactlessRequestSent ->
                State.TransactionAuthFastContactlessCommandFailed(
                    from.card,
                    from.session,
                    from.result,
                    from.transaction,
                    from.transactionConfig
                )
            is State.SignatureCollected -> State.SignatureCollected(
                from.card,
                from.session,
                from.result,
                from.transaction,
                from.transactionConfig,
                from.approval,
                from.label,
                from.signature,
                true
            )
            is State.TransactionApproved -> State.TransactionCompletedDetachedFromReader(
                from.card,
                from.session,
                from.result,
                from.transaction,
                from.transactionConfig,
                from.approval
            )
            else -> State.Disconnected
        }
    }

    /**
     * Handles Connect, which is accepted only before the first link or after a disconnect.
     * Entering AttachedToTransport registers effectFlow with the connection controller; all other
     * states keep their state.
     */
    private fun reduceAcknowledged(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") view: Action2.Connect
    ): ReaderState = when (from) {
        is State.Initial,
        is State.Disconnected -> State.AttachedToTransport
        else -> from
    }

    /**
     * Handles TransportReady after a connect or an update reconnect. Unknown is the state in which
     * onCommandDispatched lets IdleState through, and the tag 257 reply to the command it sends is
     * read by applyReaderData.
     */
    private fun reduceFinish(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") finish: Action2.TransportReady
    ): ReaderState = when (from) {
        is State.Connecting,
        is State.UpdateReconnecting -> State.Unknown
        else -> from
    }

    /**
     * Handles DescriptorFetcherBatch, which is accepted only in HasFinalAmount. The descriptors
     * are stored with no configuration yet. In the new state onCommandDispatched lets
     * ReaderUpdate.Single through, and applySubmittedValue later turns it into HasDescriptors with
     * whatever configuration it holds.
     */
    private fun reduceApprove(
        from: ReaderState,
        action: Action2.DescriptorFetcherBatch
    ): ReaderState = when (from) {
        is State.HasFinalAmount ->
            State.FetchDescriptorsBatchResult(
                from.card,
                from.session,
                from.result,
                from.transaction,
                null,
                action.descriptors
            )
        else -> rejectUnsupported(from, action)
    }

    /**
     * Handles UpdateDescriptorsBatch. After configuration the update check gets its first batch;
     * after a failed configuration a retry batch is scheduled. Both start with an empty reply
     * list, and onCommandDispatched sends UpdateCommand only in these two states.
     */
    private fun reduceRetryScheduled(
        from: ReaderState,
        action: Action2.UpdateDescriptorsBatch
    ): ReaderState {
        return when (from) {
            is State.FetchUpdateDescriptors ->
                State.FetchUpdateDescriptorsBatch(from.card, from.session, from.result, action.descriptors, emptyList(), action.batchId)
            is State.ConfigurationFailing ->
                State.ConfigurationRetryScheduled(
                    from.card,
                    from.error,
                    action.descriptors,
                    emptyList(),
                    action.batchId
                )
            else -> rejectUnsupported(from, action)
        }
    }

    /**
     * Handles DescriptorFetcherFailed. Only HasFinalAmount ends in TransactionDeclined with no
     * configuration and the action's failure.
     */
    private fun reduceDeclined(
        from: ReaderState,
        action: Action2.DescriptorFetcherFailed
    ): ReaderState {
        return when (from) {
            is State.HasFinalAmount ->
                State.TransactionDeclined(
                    from.card,
                    from.session,
                    from.result,
                    from.transaction,
                    null,
                    action.failure
                )
            else -> rejectUnsupported(from, action)
        }
    }

    /**
     * A second failure, from a state that already carries a configuration error, aborts the
     * configuration and keeps the first error together with the new reason.
     */
    private fun reduceConfigurationFailed(
        from: ReaderState,
        error: Action2.UpdateDescriptorsFailed
    ): ReaderState {
        return when (from) {
            // a failed update check fails the configuration (as V2)
            is State.FetchUpdateDescriptors -> State.ConfigurationFailing(from.card, error.error, error.reason)
            is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(from.card, error.error, error.reason)
            is State.ConfigurationFailing ->
                State.ConfigurationAborted(from.card, from.error, error.reason)
            is State.ConfigurationRetryScheduled ->
                State.ConfigurationAborted(from.card, from.error, error.reason)
            else -> rejectUnsupported(from, error)
        }
    }

    /**
     * Handles Disconnect. An update batch in progress ignores it, so a session close does not cut
     * off a running update command. Every other state except Disconnected goes to Disconnecting,
     * on which transition submits a disconnect.
     */
    private fun reduceDisconnectAction(
        from: ReaderState,
        @Suppress("UNUSED_PARAMETER") action: Action2.Disconnect
    ): ReaderState {
        return when (from) {
            is State.Disconnected,
            is State.UpdateBatching -> from
            else -> State.Disconnecting
        }
    }

    /**
     * After a failed configuration the same result leads to FetchingUpdateDescriptors instead of
     * the battery read. Any other state goes through rejectUnsupported.
     */
    private fun reduceRetryFetchUpdateDescriptors(
        from: ReaderState,
        action: Action2.UpdateDescriptorsDone
    ): ReaderState {
        // The update check's result (Skipped, or the update to prepare) goes on to the battery read as the session's subtype.
        return when (from) {
            is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(from.card, from.result, ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, action.result, 3, null))
            is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(from.card, from.result, ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, action.result, 3, null))
            is State.ConfigurationFailing ->
                State.FetchingUpdateDescriptors(from.card, action.result)
            is State.ConfigurationRetryScheduled ->
                State.FetchingUpdateDescriptors(from.card, action.result)
            else -> rejectUnsupported(from, action)
        }
    }





    /**
     * Handles FailGratuity. A started transaction or a provided gratuity with the same id ends in
     * TransactionDeclined with no configuration. Unlike many handlers, a mismatched id goes
     * through rejectUnsupported, so it throws while the link is active.
     */
    private fun onTransactionResult(state: ReaderState, action: Action2.FailGratuity): ReaderState =
        when {
            state is State.TransactionStarted ->
                if (state.transaction.id == action.transactionId) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        transactionConfig = null, cause = action.payment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            state is State.GratuityProvided ->
                if (state.transaction.id == action.transactionId) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        transactionConfig = null, cause = action.payment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            else ->
                rejectUnsupported(state, action)
        }

    /**
     * Handles UpdateRebootTimeout. A reader that did not come back from the reboot is
     * disconnected; every other state ignores the timeout.
     */
    private fun onDismissed(state: ReaderState, command: Action2.UpdateRebootTimeout): ReaderState =
        when (state) {
            is State.UpdateRebooting -> State.Disconnecting
            else -> state
        }

    /**
     * Handles FailInstallment. A set gratuity or a wait for installment selection with the same id
     * ends in TransactionDeclined. Mismatched ids and other states go through rejectUnsupported.
     */
    private fun onTransactionCompleted(state: ReaderState, action: Action2.FailInstallment): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == action.id) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        transactionConfig = null, cause = action.installment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            is State.WaitingForInstallment ->
                if (state.transaction.id == action.id) {
                    State.TransactionDeclined(
                        card = state.card, session = state.session,
                        result = state.result, transaction = state.transaction,
                        transactionConfig = null, cause = action.installment
                    )
                } else {
                    rejectUnsupported(state, action)
                }
            else -> rejectUnsupported(state, action)
        }

    /**
     * Handles UpdateReconnect. UpdateApplying moves to UpdateReconnecting, which transition
     * accepts because the previous state is UpdateApplying, and it submits a new Connect;
     * TransportReady later leads to Unknown.
     */
    private fun onPinEntered(state: ReaderState, action: Action2.UpdateReconnect): ReaderState =
        when {
            // During disconnect or connect the action is ignored before any other check.
            !isNotAcceptingActions(state) -> state
            state is State.UpdateApplying ->
                State.UpdateReconnecting(
                    card = state.card, session = state.session,
                    result = state.result
                )
            else ->
                rejectUnsupported(state, action)
        }

    /**
     * Handles FinishConfigurationCommand, which is taken only after a batch result. The card is
     * kept, and the action's named commands, update state and PIN bypass support become the
     * finished configuration. Other states keep their state silently.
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

    /**
     * Handles UpdateRestart. An UpdateStarted whose status is still Preparing is rebuilt as a new
     * UpdateStarted with the same fields, and a failed update starts over. All other states keep
     * their state.
     */
    private fun onCardReadRetry(state: ReaderState, action: Action2.UpdateRestart): ReaderState =
        when {
            state is State.UpdateStarted ->
                if (state.session.subtype is ReaderUpdateStatus.Preparing)
                    State.UpdateStarted(
                        card = state.card, session = state.session,
                        result = state.result
                    )
                else state
            state is State.UpdateFailed ->
                State.UpdateStarted(
                    card = state.card, session = state.session,
                    result = state.result
                )
            else -> state
        }

    /**
     * Handles GetCardStatus after the approved message was shown, for the same id. On entry to
     * WaitingCardStatus, transition sends a tag 258 frame, and applyCardPresence turns the
     * one-byte reply into CardPresentStatus.
     */
    private fun onTransactionAuthorized(state: ReaderState, action: Action2.GetCardStatus): ReaderState =
        when {
            state is State.ApprovedMessageShown -> {
                if (state.transaction.id == action.requestId)
                    State.WaitingCardStatus(
                        card = state.card, session = state.session, result = state.result,
                        transaction = state.transaction, transactionConfig = state.transactionConfig
                    )
                else state
            }
            else -> state
        }

    /**
     * Handles UpdateRunCommand. Only UpdateBatch moves on, to UpdateBatching with the action's
     * command, which transition then builds and sends on entry. Other active states throw, and the
     * disconnect states ignore the action.
     */
    private fun onSignatureRequested(state: ReaderState, action: Action2.UpdateRunCommand): ReaderState =
        when {
            isNotAcceptingActions(state) ->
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
     * Handles InitTransaction from HasDescriptors. The packet is built here from the action's
     * request, but entering TransactionInitializing sends a tag 258 frame instead.
     * applyCardPresence then carries the packet into TransactionInitializingAlt, whose entry sends
     * it, and the tag 1025 reply reaches finishPayment.
     */
    private fun onTransactionAborted(state: ReaderState, action: Action2.InitTransaction): ReaderState =
        when (state) {
            is State.HasDescriptors ->
                State.TransactionInitializing(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, transactionConfig = state.transactionConfig,
                    builder = action.request,
                    command = buildPacket(action.request, buffer.next())
                )
            else -> rejectUnsupported(state, action)
        }

    /**
     * Handles UpdateSetBatch: an update that has started moves to its first batch. Other active
     * states throw, and the disconnect states ignore it.
     */
    private fun onCardRemovalRequested(state: ReaderState, action: Action2.UpdateSetBatch): ReaderState =
        when {
            isNotAcceptingActions(state) ->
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
     * Handles InitTransactionFailed from HasDescriptors or from TransactionInitializationFailed,
     * which finishPayment sets on a nonzero status. Both end in TransactionDeclined with the
     * action's failure.
     */
    private fun onTransactionVoided(state: ReaderState, action: Action2.InitTransactionFailed): ReaderState =
        when (state) {
            is State.HasDescriptors ->
                State.TransactionDeclined(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, transactionConfig = null, cause = action.failure
                )
            is State.TransactionInitializationFailed ->
                State.TransactionDeclined(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, transactionConfig = null, cause = action.failure
                )
            else -> rejectUnsupported(state, action)
        }

    /**
     * Handles UpdateSetFailed. Only an update that has just started records the error. Later
     * update states keep their state, so a failure after batching began does not replace the
     * current step.
     */
    private fun onCardInserted(state: ReaderState, action: Action2.UpdateSetFailed): ReaderState =
        when {
            isNotAcceptingActions(state) ->
                when (state) {
                    is State.UpdateStarted ->
                        State.UpdateFailed(
                            card = state.card, session = state.session,
                            result = state.result, error = action.error
                        )
                    is State.UpdateBatch, is State.UpdateBatching, is State.UpdateApplying, is State.UpdateRebooting,
                    is State.UpdateReconnecting, is State.UpdateFailed -> state
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * Handles InvalidTransport. Every state becomes Invalid, even the disconnect states, and on
     * that change transition removes the link observer.
     */
    private fun onTransactionFinished(state: ReaderState, action: Action2.InvalidTransport): ReaderState =
        State.Invalid

    /**
     * Handles UpdateSetInProgress while the update is still Preparing. The status becomes
     * InProgress with no packets sent, the action's steps and the action's target, or the reader
     * from Preparing when the target is null. The cast below cannot fail, because the subtype was
     * checked just before.
     */
    private fun onCardDataReceived(state: ReaderState, action: Action2.UpdateSetInProgress): ReaderState =
        when {
            isNotAcceptingActions(state) ->
                when (state) {
                    is State.UpdateStarted ->
                        if (state.session.subtype is ReaderUpdateStatus.Preparing)
                            State.UpdateStarted(
                                card = state.card,
                                session = ReaderConfigs.createWithDefaults(
                                    state.session, null, ReaderUpdateStatus.InProgress(
                                        emptyList(),
                                        action.steps,
                                        action.target ?: (state.session.subtype as ReaderUpdateStatus.Preparing).reader
                                    ), null, 5, null
                                ),
                                result = state.result
                            )
                        else state
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * Handles RemoveCard. A card status, the approved message or the remove-card message with the
     * same id ends in CardIsRemoved. Other ids and states keep their state without rejection.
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
                        transactionConfig = state.transactionConfig
                    )
                else state
            state is State.ApprovedMessageShown ->
                if (state.transaction.id == action.removalId)
                    State.CardIsRemoved(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig
                    )
                else state
            state is State.RemoveCardMessageShown ->
                if (state.transaction.id == action.removalId)
                    State.CardIsRemoved(
                        card = state.card,
                        session = state.session,
                        result = state.result,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig
                    )
                else state
            else -> state
        }

    /**
     * Handles UpdateSetRebooting from UpdateBatch. The reboot packet is built here with the next
     * sequence value, and transition sends it unchanged on entry to UpdateRebooting.
     */
    private fun onSignatureCaptured(state: ReaderState, action: Action2.UpdateSetRebooting): ReaderState =
        when {
            isNotAcceptingActions(state) ->
                when (state) {
                    is State.UpdateBatch ->
                        State.UpdateRebooting(
                            card = state.card, session = state.session,
                            result = state.result, command = buildPacket(action.command, buffer.next())
                        )
                    else -> rejectUnsupported(state, action)
                }
            else -> state
        }

    /**
     * The reduction runs inside reducer.update, so reading the old state and writing the new one
     * happen in the same update call. The Boolean that update returns is passed straight back to
     * the onEvent callers.
     */
    private fun reduceAction(action: Action2): Boolean =
        reducer.update { old ->
            val new = reduce(old as ReaderState, action)
            logger.log("State: $old -> $new. Action: $action")
            new
        }

    /**
     * Never changes the state. It only decides whether a forwarded command may be sent now. Each
     * command type is allowed in one set of states and logged as dropped in any other. A command
     * of a type not listed is neither sent nor logged.
     */
    private fun onCommandDispatched(state: ReaderState, action: Action2.Request): ReaderState {
        val command = action.request
        when {
            command is IdleState -> when {
                // Session commands go out only after the reader has timed out. The reader is then
                // asked for its info.
                state !is ReaderState.Unknown ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(KeyMask)
            }
            // Configuration batch commands go out only while a ConfigurationBatch collects their
            // replies through applyEntryMode.
            command is ConfigurationEvent.BatchCommand -> when {
                state !is State.ConfigurationBatch ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            // Update descriptor commands go out only while a reply collector for them is in place:
            // FetchUpdateDescriptorsBatch or ConfigurationRetryScheduled.
            command is UpdateEvent.UpdateCommand -> when {
                state !is State.ConfigurationRetryScheduled && state !is State.FetchUpdateDescriptorsBatch ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            // Single descriptor commands go out only after DescriptorFetcherBatch has moved the
            // payment to FetchDescriptorsBatchResult.
            command is ReaderUpdate.Single -> when {
                state !is State.FetchDescriptorsBatchResult ->
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                else -> sendCommand(command)
            }
            command is Response -> sendCommand(command)
        }
        return state
    }

    /**
     * Handles UpdateTransaction, which the ContinueTransaction action produces. Only
     * TransactionInitialized takes the new transaction, and it keeps the configuration and
     * context. applyCardEvent and processResult treat TransactionUpdated like the initialized
     * state.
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
     * Wraps a session command in a frame with the next sequence value and submits it. Whether it
     * is sent depends only on the caller's checks.
     */
    private fun sendCommand(command: ReaderEvent) {
        config.submit(
            ConnectionController.ConnectionCommand.Send(
                toCommand(command, buffer.next())
            )
        )
    }

    /**
     * Handles RequestAuth after the reader has confirmed the transaction, which processResult does
     * on a tag 1153 reply. The action's context and chunks become the authorization request. A
     * mismatched id or any other state goes through rejectUnsupported.
     */
    private fun onTransactionStarted(state: ReaderState, action: Action2.RequestAuth): ReaderState =
        if (state is State.TransactionConfirmedByReader) {
            if ((state.transaction.id == action.requestId))
                State.TransactionAuthRequired(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, transactionConfig = action.authRequest,
                    responses = action.chunks
                )
            else rejectUnsupported(state, action)
        } else rejectUnsupported(state, action)

    /**
     * Handles WaitForInstallment once the gratuity is set. The selection token becomes the text
     * sent in a tag 1281 frame on entry, and advance then moves to WaitingForInstallment while no
     * reason is stored.
     */
    private fun onTransactionConfirmed(state: ReaderState, action: Action2.WaitForInstallment): ReaderState =
        when {
            state is State.HasGratuityValue ->
                if (state.transaction.id == action.transactionId)
                    State.ShowingWaitingForInstallmentMessage(
                        card = state.card, session = state.session, result = state.result,
                        transaction = state.transaction, installments = action.installments,
                        message = action.selectionToken,
                        selected = null, reason = null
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

    /**
     * Handles RequestGratuity. States without a transaction, and other transaction ids, keep their
     * state. The checks run in order: an unsupported gratuity type, then a percentage request on
     * reader software with a version code below the fixed floor, both ending in
     * GratuityTypeNotSupported. applyTransactionDone accepts that state, so the payment can go on
     * without a tip.
     */
    private fun onTransactionAccepted(state: ReaderState, action: Action2.RequestGratuity): ReaderState =
        if (state is PaymentState)
            if (state.transaction.id == action.transaction.id) {
                when {
                    action.gratuityRequest !is AmountTiming.TotalAmountGratuity &&
                            action.gratuityRequest !is AmountTiming.CustomTipSelection &&
                            action.gratuityRequest !is AmountTiming.PercentageGratuity ->
                        State.GratuityTypeNotSupported(
                            card = state.card, session = state.session, result = state.result,
                            transaction = state.transaction,
                            gratuity = action.gratuityRequest, percent = action.percent,
                            allowCustom = action.allowCustom
                        )
                    // Only percentage requests are checked against the software version; total and
                    // custom amounts pass on any version.
                    action.gratuityRequest is AmountTiming.PercentageGratuity &&
                            state.card.software.softwareVersionCode < 16779356L ->
                        State.GratuityTypeNotSupported(
                            card = state.card, session = state.session, result = state.result,
                            transaction = state.transaction,
                            gratuity = action.gratuityRequest, percent = action.percent,
                            allowCustom = action.allowCustom
                        )
                    // The gratuity request packet is built here from the action's options.
                    // transition sends it once, on the first entry into WaitingForGratuity, and
                    // throws if it is missing.
                    state is State.TransactionStarted ->
                        State.WaitingForGratuity(
                            card = state.card, session = state.session, result = state.result,
                            transaction = action.transaction, gratuity = action.gratuityRequest,
                            percent = action.percent, allowCustom = action.allowCustom,
                            command = buildPacket(action.options, buffer.next())
                        )
                    state is State.GratuityErrorMessageShown ->
                        State.WaitingForGratuity(
                            card = state.card, session = state.session, result = state.result,
                            transaction = action.transaction, gratuity = action.gratuityRequest,
                            percent = action.percent, allowCustom = action.allowCustom,
                            command = buildPacket(action.options, buffer.next())
                        )
                    else -> when (state) {
                        is State.TransactionDeclined, is State.TransactionCompleted, is State.TransactionCanceled -> state
                        else -> rejectUnsupported(state, action)
                    }
                }
            } else {
                state
            }
        else state

    /**
     * Handles RequestValidation after TransactionCanceledByReader, which onChipResponse sets from
     * a chip reply on the offline paths. The action's authorization and data replace what the
     * state held, and no signature is required.
     */
    private fun onReceiptRequested(state: ReaderState, action: Action2.RequestValidation): ReaderState =
        if (state is State.TransactionCanceledByReader) {
            if ((state.transaction.id == action.transactionId))
                State.TransactionValidating(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction, transactionConfig = action.authorization,
                    responses = action.data,
                    needsSignature = false
                )
            else rejectUnsupported(state, action)
        } else rejectUnsupported(state, action)

    /**
     * Gives every handler one policy for actions that do not fit: while the link is up the
     * mismatch is a programming error and throws. While disconnecting, disconnected, attached or
     * connecting, the state is kept, so a late session action after a link loss is dropped
     * quietly.
     */
    private fun rejectUnsupported(state: ReaderState, action: Action2): ReaderState {
        if (isNotAcceptingActions(state)) {
            throw UnsupportedActionError(state, action)
        }
        return state
    }

    /**
     * Handles replies with tag 1029. For a gratuity request, status 0 reads the amount with
     * readExpiryDate, and any other status records 0. The status picks the outcome: 0 Ok, 9
     * Timeout, 18 Canceled, anything else GeneralError. For example, status 9 gives gratuity 0
     * with outcome Timeout. A gratuity cancel ends in TransactionDeclined whatever the status.
     */
    private fun onCommandResult(state: ReaderState, action: Packet): ReaderState =
        when (state) {
            is State.WaitingForGratuity ->
                State.GratuityProvided(
                    card = state.card, session = state.session, result = state.result,
                    transaction = state.transaction,
                    transactionConfig = null,
                    gratuity = if (action.status == 0) readExpiryDate(action) else 0L,
                    outcome = when (action.status) {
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
                    transactionConfig = null,
                    cause = state.cause
                )
            else -> state
        }

    /**
     * The batch-collecting states are checked before the validity check, so their replies are
     * collected or ignored and never cause a disconnect. Every other state needs a valid reply and
     * is then routed by the reply's tag.
     */
    private fun reduce(state: ReaderState, event: Action2.Response): ReaderState {
        if (state is ReaderState.ConfigurationBatch) {
            return applyEntryMode(state, event.command, event.response)
        }
        if (state is ReaderState.ConfigurationRetryScheduled) {
            return updateContext(state, event.command, event.response)
        }
        if (state is ReaderState.FetchUpdateDescriptorsBatch) {
            // A reply joins the update descriptor batch only when its tag equals the command's
            // tag. A null command gives a null tag, which never equals the reply's tag, so
            // replayed replies are left out.
            return if (event.command?.tag != event.response.tag) state else ReaderState.FetchUpdateDescriptorsBatch(
                state.card, state.session, state.result, state.descriptors, state.payloads + event.response.bytes, state.context)
        }
        if (state is AmountState) {
            return applyAmountChange(state, event.command, event.response)
        }
        // In an authorization batch, any reply, matched or not, moves the batch to Standby and is
        // buffered in the commands list.
        if (state is ReaderState.TransactionAuthBatch) {
            return applyRetry(state, event.command, event.response)
        }
        // Standby keeps buffering replies; they are replayed as Response actions once the batch is
        // done.
        if (state is ReaderState.TransactionAuthBatchStandby) {
            return applyTipAdjust(state, event.command, event.response)
        }
        // While an authorization command is pending, applyChargeRecovery either buffers the reply
        // or ends the wait.
        if (state is ReaderState.TransactionAuthBatchWaiting) {
            return applyChargeRecovery(state, event.command, event.response)
        }
        if (state is ReaderState.UpdateBatching) {
            return applyStatusUpdate(state, event.command, event.response)
        }
        // An invalid reply outside the collecting states drops the link.
        if (!event.response.isValid()) {
            logger.log("Not valid command received: ${event.response}")
            return ReaderState.Disconnecting
        }
        // Dispatch on the command code of the response
        return when (event.response.tag) {
            // Tags not listed fall to the else branch and are logged and ignored, so an unknown
            // reply never changes the state.
            257 -> applyReaderData(state, event.response)
            258 -> applyCardPresence(state, event.response)
            1025 -> finishPayment(state, event.response)
            1027 -> handleOutcome(state, event.response)
            1029 -> onCommandResult(state, event.response)
            1153 -> processResult(state, event.response)
            1154 -> onChipResponse(state, event.response)
            1155 -> applyTerminalResult(state, event.response)
            1178 -> onStatusOk(state, event.response)
            1180 -> advanceToProcessing(state, event.response)
            1183 -> withStatusByte(state, event.response)
            1281 -> advance(state, event.response)
            // These three tags only record how the card was presented; their payload and status
            // are not read.
            33171 -> applyCardEvent(state, CardEntryMethod.CardInserted)
            33172 -> applyCardNotPresented(state, event.response)
            33173 -> applyCardEvent(state, CardEntryMethod.CardSwiped)
            33174 -> applyCardEvent(state, CardEntryMethod.CtlsCardRead)
            33182 -> applyCvmRequired(state, event.response)
            33185 -> state.useAnotherCard(event.response)
            33186 -> state.insertCard(event.response)
            // These two tags set the same session flag on or off, in the idle states only.
            33431 -> applyBooleanFlag(state, true)
            33432 -> applyBooleanFlag(state, false)
            else -> {
                logger.log("Unknown command: ${event.response}")
                state
            }
        }
    }

    //region Reduction of Events
    private fun applyCardEvent(state: ReaderState, entryMethod: CardEntryMethod): ReaderState {
        // Records the card entry method in the session of the idle and early transaction states
        // and keeps every other field. The session is rebuilt with the entry method in the second
        // slot. States not listed ignore the event.
        return when (state) {
            is ReaderState.Ready -> ReaderState.Ready(state.card, ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null), state.result)
            is ReaderState.WaitingForAmount -> ReaderState.WaitingForAmount(state.card, ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null), state.result)
            is ReaderState.TransactionInitializingAlt -> ReaderState.TransactionInitializingAlt(
                state.card, ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null),  state.result, state.transaction, state.descriptors, state.context, state.options, state.reason, state.transactionConfig, state.command
            )
            is ReaderState.TransactionInitialized -> ReaderState.TransactionInitialized(
                state.card, ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null),  state.result, state.transaction, state.transactionConfig, state.context
            )
            is ReaderState.TransactionMessageFromReader -> ReaderState.TransactionMessageFromReader(
                 state.card, ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null),  state.result, state.transaction, state.cardPrompt, state.transactionConfig, state.context
             )
            // the transaction the payment went on with (ContinueTransaction): read as the initialized one
            is ReaderState.TransactionUpdated -> ReaderState.TransactionUpdated(
                state.card, ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null), state.result, state.transaction, state.transactionConfig, state.context)
            else -> state
        }
    }

    /**
     * Handles SelectInstallment, which is taken only while waiting for installments with the same
     * id. A following SetFinalAmount then takes InstallmentSelected to HasFinalAmount.
     */
    private fun applyTransactionUpdate(
        state: ReaderState,
        action: Action2.SelectInstallment
    ): ReaderState {
        if (state is ReaderState.WaitingForInstallment) {
            if (state.transaction.id == action.transactionId) {
                return ReaderState.InstallmentSelected(
                     state.card, state.session, state.result, state.transaction, action.installment
                 )
            }
        }
        return rejectUnsupported(state, action)
    }

    /**
     * Handles replies with tag 33172 without checking the status or payload. Each listed state
     * records NotPresented in its session and keeps its type, except WaitingForAmount. States not
     * listed keep their state.
     */
    private fun applyCardNotPresented(state: ReaderState, event: Packet): ReaderState {
        return when (state) {
             is ReaderState.CardPresentStatus -> {
                 ReaderState.CardPresentStatus(
                card = state.card,
                session = ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null),
                result = state.result,
                transaction = state.transaction,
                transactionConfig = state.transactionConfig
            )
            }
            is ReaderState.Ready -> ReaderState.Ready(state.card,  ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null), state.result)
            // the card taken out: the reader is configured with no card, and its session asks for the ready screen again
            is ReaderState.WaitingForAmount -> ReaderState.Configured(state.card,  ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null), state.result)
            is ReaderState.TransactionInitializingAlt -> ReaderState.TransactionInitializingAlt(
                state.card, ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null),  state.result, state.transaction, state.descriptors, state.context, state.options, state.reason, state.transactionConfig, state.command
            )
            is ReaderState.ShowingRemoveCardMessage -> ReaderState.ShowingRemoveCardMessage(
                state.card,  ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null),  state.result, state.transaction, state.transactionConfig, state.cardDetails, state.message
            )
            is ReaderState.RemoveCardMessageShown -> ReaderState.RemoveCardMessageShown(
                state.card,  ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null),  state.result, state.transaction, state.transactionConfig, state.cardDetails
            )
            is ReaderState.TransactionMessageFromReader -> ReaderState.TransactionMessageFromReader(
                state.card,  ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null),  state.result, state.transaction, state.cardPrompt, state.transactionConfig, state.context
            )
            is ReaderState.PinEntrance ->   ReaderState.PinEntrance(
                state.card,  ReaderConfigs.createWithDefaults(state.session, CardEntryMethod.NotPresented, null, null, 6, null),  state.result, state.transaction, state.pinStatusByte, state.transactionConfig, state.context
            )
            else -> state
        }
    }

    /**
     * Handles SetApprovedMessageShown. From ShowingApprovedMessage the dismiss time is 0; from
     * DisplayApprovedMessage the stored dismissAt is kept. Mismatched ids and other states fall
     * through to the final return unchanged.
     */
    private fun applyTransactionCompleted(
        state: ReaderState,
        action: Action2.SetApprovedMessageShown
    ): ReaderState {
        when (state) {
            is ReaderState.ShowingApprovedMessage -> if (state.transaction.id == action.transactionId) {
                return ReaderState.ApprovedMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    0L
                )
            }
            is ReaderState.DisplayApprovedMessage -> if (state.transaction.id == action.transactionId) {
                return ReaderState.ApprovedMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.dismissAt
                )
            }
            else -> {}
        }
        return state
    }

    /**
     * Handles replies with tag 258. The reply must have status 0 and exactly one byte, or the link
     * drops whatever the state.
     */
    private fun applyCardPresence(state: ReaderState, event: Packet): ReaderState {
        if (event.status != 0 || event.size != 1) {
            return ReaderState.Disconnecting
        }
        // Only byte value 1 counts as inserted; any other value, 0 or 2 for example, reads as
        // NotPresented.
        val entryMethod = if (event.get(0) == 1.toByte()) {
            CardEntryMethod.CardInserted
        } else {
            CardEntryMethod.NotPresented
        }
        // The card status check yields CardPresentStatus, and the startup check yields Configured.
        // The transaction init check yields TransactionInitializingAlt, which carries the prebuilt
        // packet and any cancellation recorded meanwhile; transition sends that packet on entry.
        // Disconnecting ignores the reply, and any other state throws.
        return when (state) {
            is ReaderState.WaitingCardStatus -> ReaderState.CardPresentStatus(
                state.card,
                ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null),
                state.result,
                state.transaction,
                state.transactionConfig
            )
            is ReaderState.FetchingCardPresenceStats -> {
                val session = ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null)
                ReaderState.Configured(state.card, session, state.result)
            }
            is ReaderState.TransactionInitializing -> ReaderState.TransactionInitializingAlt(                    state.card,     ReaderConfigs.createWithDefaults(state.session, entryMethod, null, null, 6, null), state.result, state.transaction, emptyList(), state.builder, null, state.cancellation, state.transactionConfig, state.command)
            is ReaderState.Disconnecting -> state
            else -> throw UnexpectedCommandError(state, event)
        }
    }

    /**
     * Handles SetFinalAmount after the gratuity or the installment choice. HasFinalAmount stores
     * the action's transaction rather than the old one, so the amount set in that step replaces
     * the previous one.
     */
    private fun applyTransactionStart(state: ReaderState, action: Action2.SetFinalAmount): ReaderState {
        if (state is ReaderState.HasGratuityValue) {
            if (state.transaction.id == action.transaction.id) {
                return ReaderState.HasFinalAmount(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        if (state is ReaderState.InstallmentSelected) {
            if (state.transaction.id == action.transaction.id) {
                return ReaderState.HasFinalAmount(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        return rejectUnsupported(state, action)
    }

    /**
     * Sets a boolean in the session of the two idle states and keeps every other state.
     */
    private fun applyBooleanFlag(state: ReaderState, flag: Boolean) = when (state) {
         is ReaderState.Ready -> ReaderState.Ready(state.card,  ReaderConfigs.withVariantDefaults(state.session, flag, 0, 2, null), state.result)
        is ReaderState.WaitingForAmount -> ReaderState.WaitingForAmount(state.card,  ReaderConfigs.withVariantDefaults(state.session, flag, 0, 2, null), state.result)
        else -> state
    }

    /**
     * Gratuity can be set from four source states (the tip chosen on the phone while the reader still asks for it
     * among them). Each one needs the action's transaction ID to match the stored one.
     */
    private fun applyTransactionDone(state: ReaderState, action: Action2.SetGratuityValue): ReaderState {
        if (state is ReaderState.TransactionStarted) {
            if (state.transaction.id == action.transaction.id) {
                return ReaderState.HasGratuityValue(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        if (state is ReaderState.GratuityProvided || state is ReaderState.WaitingForGratuity) {
            if (state.transaction.id == action.transaction.id) {
                return ReaderState.HasGratuityValue(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }
        if (state is ReaderState.GratuityTypeNotSupported) {
            if (state.transaction.id == action.transaction.id) {
                return ReaderState.HasGratuityValue(
                    state.card, state.session, state.result, action.transaction
                )
            }
        }

        // A mismatched id or any other state goes through rejectUnsupported, so it throws while
        // the link is active.
        return rejectUnsupported(state, action)
    }
    /**
     * Replies are collected only when they carry the same tag as the command they answer. A null
     * command or a tag mismatch leaves the batch as it is, and a matching reply appends its bytes
     * to the list that reduceCompleted closes.
     */
    private fun applyEntryMode(
        state: ReaderState.ConfigurationBatch,
        command: Packet?,
        response: Packet
    ) = if (command == null || command.tag != response.tag) {
        state
    } else {
        ReaderState.ConfigurationBatch(state.card, state.configuration, state.expected, state.commands.plus(response.bytes), state.context)
    }

    /** As [applyEntryMode], for the replies to the update descriptor commands. */
    private fun updateContext(
        state: ReaderState.ConfigurationRetryScheduled,
        command: Packet?,
        response: Packet
    ) = if (command == null || command.tag != response.tag) {
        state
    } else {
        ReaderState.ConfigurationRetryScheduled(state.card, state.error, state.descriptors, state.commands.plus(response.bytes), state.batchId)
    }

    /**
     * Handles SetHasDescriptors. HasFinalAmount moves on with no configuration, while
     * FetchDescriptorsBatchResult keeps the configuration it holds. Other states go through
     * rejectUnsupported.
     */
    private fun applySubmittedValue(state: ReaderState, action: Action2.SetHasDescriptors): ReaderState {
        return when (state) {
            is ReaderState.HasFinalAmount -> ReaderState.HasDescriptors(
                state.card, state.session, state.result, state.transaction, null
            )
            is ReaderState.FetchDescriptorsBatchResult -> ReaderState.HasDescriptors(
                state.card, state.session, state.result, state.transaction, state.transactionConfig
            )
            else -> rejectUnsupported(state, action)
        }
    }

    /**
     * Handles replies with tag 33182. A nonzero status is ignored. The initialized state, or a
     * reader prompt that shows something else, switches to the on-device CVM prompt.
     */
    private fun applyCvmRequired(state: ReaderState, motd: Packet): ReaderState {
        if (motd.status != 0) { // is not in success state
            return state
        }
        if (state is ReaderState.TransactionInitialized){
            return ReaderState.TransactionMessageFromReader(
                state.card, state.session, state.result, state.transaction, CardPrompt.OnDeviceCVMRequired, state.transactionConfig, state.context
            )
        }
        if (state is ReaderState.TransactionMessageFromReader){
            // A state already showing this prompt is returned as the same object, not rebuilt.
            if (state.cardPrompt != PaymentAction.CardPrompt.OnDeviceCVMRequired) {
                return ReaderState.TransactionMessageFromReader(
                    state.card, state.session, state.result, state.transaction, CardPrompt.OnDeviceCVMRequired, state.transactionConfig, state.context
                )
            }
        }
        return state
    }
    /**
     * Handles SetNotConfiguredState, which is accepted only after a failed configuration. Only the
     * card is kept, so the next ConfigurationStart begins from a clean NotConfigured.
     */
    private fun applyTransactionCancel(
        state: ReaderState,
        action: Action2.SetNotConfiguredState
    ) = if (state is ReaderState.ConfigurationFailed) ReaderState.NotConfigured(state.card)
        else rejectUnsupported(state, action)
    /**
     * Handles replies with tag 257. A nonzero status, or terminal info without host or store,
     * makes the state Invalid in any state. In Unknown the reply builds the reader's
     * CardReaderInfo; in FetchingBatteryStats its key goes into the session.
     */
    private fun applyReaderData(state: ReaderState, event: Packet): ReaderState {
        if (event.status != 0) {
            return ReaderState.Invalid
        }
        val sessionConfig = readTerminalInfo(event)
        if (sessionConfig.host == null || sessionConfig.store == null) {
            return ReaderState.Invalid
        }
        return when (state) {
            is ReaderState.Unknown -> {
                // Terminal info without a provider falls back to a Flags value built from five
                // fixed booleans.
                val provider = sessionConfig.provider ?: Flags(
                    true,
                    true,
                    true,
                    false,
                    false,
                )
                ReaderState.NotConfigured(CardReaderInfo(ReaderModel.DatecsV1, transactionId, ReaderColor.Unknown, sessionConfig.host, provider, sessionConfig.store, sessionConfig.port))
            }
            is ReaderState.FetchingBatteryStats -> ReaderState.FetchingCardPresenceStats(
                state.card, state.result,  ReaderConfigs.createWithDefaults(state.session, null, null, sessionConfig.key, 3, null)
            )
            else -> state
        }
    }
    //endregion


    private fun applyReceipt(
        state: ReaderState,
        action: Action2.SetReady
    ): ReaderState {
        // Handles SetReady from Configured or WaitingForAmount. The ready id becomes the text that
        // transition sends in a tag 1281 frame on entry, and advance moves to Ready on the reply.
        // A repeated SetReady or SetWaitingForAmount while switching keeps the state, and
        // transition sends nothing for it.
        return when (state) {
            is State.Configured -> State.SwitchingToReady(
                state.card,
                state.session,
                state.result,
                action.readyId,
            )

            is State.WaitingForAmount -> State.SwitchingToReady(
                state.card,
                state.session,
                state.result,
                action.readyId,
            )

            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state

            else -> rejectUnsupported(state, action)
        }
    }

    /**
     * Handles replies with tag 1281. Many display and configuration steps send this tag, so the
     * current state alone decides the next step, and states without a branch keep their state.
     */
    private fun advance(state: ReaderState, response: Packet): ReaderState {
        return when {
            // A failed reply drops the link before the state is looked at.
            response.status != 0 -> State.Disconnecting
            state is State.ConfigurationStarting -> State.ConfigurationStarted(
                state.card,
                state.request,
            )

            state is State.ConfigurationFailing -> State.ConfigurationFailed(
                state.card,
                state.error,
            )

            state is State.SwitchingToReady -> State.Ready(
                state.card,
                state.session,
                state.result,
            )

            state is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(
                state.card,
                state.session,
                state.result,
            )

            state is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.cardDetails,
            )

            state is State.ShowingApprovedMessage -> State.ApprovedMessageShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                0L,
            )

            state is State.ShowingThankYouMessage -> State.ThankYouMessageShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.cardDetails,
            )

            state is State.SwitchingToUpdating -> State.UpdateStarted(
                state.card,
                state.session,
                state.result,
            )

            // A cause stored by CancelTransaction while the error text was shown ends the payment
            // in TransactionDeclined once the text is acknowledged. Without a cause the tip can be
            // requested again from GratuityErrorMessageShown.
            state is State.ShowingGratuityErrorMessage -> when (val reason = state.cause) {
                null -> State.GratuityErrorMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.gratuity,
                )

                else -> State.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    null,
                    reason,
                )
            }

            // A stored reason turns the acknowledged installment message into a decline; without
            // one the payment waits for the selection.
            state is State.ShowingWaitingForInstallmentMessage -> when (val reason = state.reason) {
                null -> State.WaitingForInstallment(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.installments,
                )

                else -> State.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    null,
                    reason,
                )
            }

            state is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.cardDetails,
            )

            else -> state
        }
    }

    /**
     * Handles SetTransactionValidated. Only TransactionValidating with the same id moves on, and
     * it carries needsSignature into TransactionValidated. Other states and ids keep their state
     * without rejection.
     */
    private fun applyCardholderChoice(
        state: ReaderState,
        action: Action2.SetTransactionValidated
    ): ReaderState {
        return when {
            state !is State.TransactionValidating -> state
            state.transaction.id == action.transactionId -> State.TransactionValidated(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                action.approval,
                state.needsSignature,
            )

            else -> state
        }
    }

    /**
     * Handles replies for states that implement AmountState. A reply joins only when its packet
     * type equals the command's type; a null command never matches. TransactionReading appends the
     * reply bytes, TransactionAborting ends in TransactionDeclined with its stored cause, and any
     * other amount state is kept.
     */
    private fun applyAmountChange(
        state: ReaderState,
        command: Packet?,
        response: Packet
    ): ReaderState {
        return when {
            // The type comparison runs before the state checks, so an unmatched reply keeps every
            // amount state as it is.
            command?.type != response.type -> state
            state is State.TransactionReading -> State.TransactionReading(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.responses + response.bytes,
            )

            state is State.TransactionAborting -> State.TransactionDeclined(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                state.cause,
            )

            else -> state
        }
    }

    /**
     * Handles SetUpdating, which is taken only from Configured. The status becomes the text of the
     * tag 1281 frame sent on entry, and advance moves to UpdateStarted once the reply arrives.
     */
    private fun applyCurrency(
        state: ReaderState,
        action: Action2.SetUpdating
    ): ReaderState {
        return when (state) {
            is State.Configured -> State.SwitchingToUpdating(
                state.card,
                state.session,
                state.result,
                action.status,
            )

            else -> rejectUnsupported(state, action)
        }
    }

    private fun applyAuthStandby(
        state: State.TransactionReading,
        command: Packet?,
        response: Packet
    ): ReaderState {
        return when {
            command?.type != response.type -> state
            else -> State.TransactionReading(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.responses + response.bytes,
            )
        }
    }

    /**
     * Handles SetValidationFailed for TransactionValidating with the same id. With needsSignature
     * set, the payment fails detached from the reader and transition drops the link; otherwise it
     * ends in TransactionDeclined. Other states and ids keep their state.
     */
    private fun applyCancel(
        state: ReaderState,
        action: Action2.SetValidationFailed
    ): ReaderState {
        return when {
            state !is State.TransactionValidating -> state
            state.transaction.id == action.transactionId -> when {
                state.needsSignature -> State.TransactionFailedDetachedFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.session,
                )

                else -> State.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    action.session,
                )
            }

            else -> state
        }
    }

    /**
     * Handles replies with tag 1025, which are valid only in TransactionInitializingAlt; any other
     * state throws UnexpectedCommandError. A nonzero status ends in
     * TransactionInitializationFailed, from which InitTransactionFailed declines the payment.
     */
    private fun finishPayment(state: ReaderState, command: Packet): ReaderState {
        if (state !is State.TransactionInitializingAlt) {
            throw UnexpectedCommandError(state, command)
        }
        return when (command.status) {
            // A cancellation recorded by CancelTransaction while the init was in flight becomes
            // TransactionCanceling as soon as the reader acknowledges, and that state sends a tag
            // 1027 frame on entry.
            0 -> when (val cancellation = state.reason) {
                null -> State.TransactionInitialized(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.context,
                )

                else -> State.TransactionCanceling(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    cancellation,
                    false,
                )
            }

            else -> State.TransactionInitializationFailed(
                state.card,
                state.session,
                state.result,
                state.transaction,
            )
        }
    }

    /**
     * Handles SetWaitingForAmount from Configured or Ready. The amount id becomes the text of the
     * tag 1281 frame sent on entry, and advance moves to WaitingForAmount on the reply.
     */
    private fun applyVerification(
        state: ReaderState,
        action: Action2.SetWaitingForAmount
    ): ReaderState {
        return when (state) {
            is State.Configured -> State.SwitchingToWaitingForAmount(
                state.card,
                state.session,
                state.result,
                action.amountId,
            )

            is State.Ready -> State.SwitchingToWaitingForAmount(
                state.card,
                state.session,
                state.result,
                action.amountId,
            )

            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state

            else -> rejectUnsupported(state, action)
        }
    }

    private fun processResult(state: ReaderState, response: Packet): ReaderState {
        return when {
            // A response without data or with a nonzero status always ends in Disconnecting,
            // before the current state is looked at. Only after both checks pass does the state
            // pick the next step.
            response.size == 0 || response.status != 0 -> State.Disconnecting

            // The card kind read from the reply is written into the transaction, and the value
            // read by readExpiryDate is stored with the raw reply as the first response.
            // RequestAuth then continues from TransactionConfirmedByReader.
            state is State.TransactionInitialized -> State.TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(response)),
                state.transactionConfig,
                readExpiryDate(response),
                listOf(response.bytes),
                state.context,
            )

            state is State.TransactionMessageFromReader -> State.TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(response)),
                state.transactionConfig,
                readExpiryDate(response),
                listOf(response.bytes),
                state.context,
            )

            // the transaction the payment went on with (ContinueTransaction): read as the initialized one
            state is State.TransactionUpdated -> State.TransactionConfirmedByReader(state.card, state.session, state.result,
                state.transaction.withCardKind(readCvmResult(response)), state.transactionConfig, readExpiryDate(response), listOf(response.bytes), state.context)

            state is State.PinEntrance -> State.TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(response)),
                state.transactionConfig,
                readExpiryDate(response),
                listOf(response.bytes),
                state.context,
            )

            state is State.PinEntranceCanceledByReader -> State.TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(response)),
                state.transactionConfig,
                readExpiryDate(response),
                listOf(response.bytes),
                state.context,
            )

            // TransactionCanceling stays TransactionCanceling with the card kind recorded, while
            // every other accepted state moves on to TransactionConfirmedByReader.
            state is State.TransactionCanceling -> State.TransactionCanceling(
                state.card, state.session, state.result,
                state.transaction.withCardKind(readCvmResult(response)),
                state.cause, state.shouldRetry, state.response, state.transactionConfig
            )

            else -> throw UnexpectedCommandError(state, response)
        }
    }

    /**
     * Handles ShowApprovedMessage for TransactionApproved with the same id. The action's message
     * is stored and the detail slot before it is null. Other states and ids keep their state
     * without rejection.
     */
    private fun applyApprovedMessage(
        state: ReaderState,
        action: Action2.ShowApprovedMessage
    ): ReaderState {
        return when {
            state !is State.TransactionApproved -> state
            state.transaction.id == action.transactionId -> State.ShowingApprovedMessage(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                null,
                action.message,
            )

            else -> state
        }
    }

    /**
     * Any reply to an authorization batch moves it to Standby, and the whole packet is added to
     * commands; the request argument is not compared. These buffered packets are replayed once the
     * batch is done.
     */
    private fun applyRetry(
        state: State.TransactionAuthBatch,
        request: Packet?,
        blob: Packet
    ): ReaderState {
        return State.TransactionAuthBatchStandby(
            state.card,
            state.session,
            state.result,
            state.transaction,
            state.transactionConfig,
            state.descriptors,
            state.responses,
            state.commands + blob,
        )
    }

    /**
     * Handles ShowGratuityErrorMessage after a provided gratuity with the same id. Gratuity and
     * cause start null, so advance leads to GratuityErrorMessageShown unless CancelTransaction
     * stores a cause first. Every other case goes through rejectUnsupported.
     */
    private fun applyGratuityErrorMessage(
        state: ReaderState,
        action: Action2.ShowGratuityErrorMessage
    ): ReaderState {
        if (state is State.GratuityProvided && state.transaction.id == action.transactionId) {
            return State.ShowingGratuityErrorMessage(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.message,
                null,
            )
        }
        return rejectUnsupported(state, action)
    }

    private fun applyTipAdjust(
        state: State.TransactionAuthBatchStandby,
        request: Packet?,
        blob: Packet
    ): ReaderState {
        return State.TransactionAuthBatchStandby(
            state.card,
            state.session,
            state.result,
            state.transaction,
            state.transactionConfig,
            state.descriptors,
            state.responses,
            state.commands + blob,
        )
    }

    /**
     * Handles ShowPaymentCanceledMessage for TransactionDeclined with the same id. A detached
     * decline shows the text through a tag 1281 frame and waits for the reply. Otherwise it goes
     * straight to PaymentCanceledMessageShown without sending anything, and CompleteTransaction
     * can finish from there.
     */
    private fun applyPartialApproval(
        state: ReaderState,
        action: Action2.ShowPaymentCanceledMessage
    ): ReaderState {
        return when {
            state !is State.TransactionDeclined -> state
            state.transaction.id == action.transactionId -> when {
                state.detached -> State.ShowingPaymentCanceledMessage(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    null,
                    action.message,
                )

                else -> State.PaymentCanceledMessageShown(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    null,
                )
            }

            else -> state
        }
    }

    /**
     * Waits for the reply to the pending authorization command. A reply of another packet type, or
     * any reply when the request is null, is buffered in commands and the wait goes on. A reply of
     * the same type appends its bytes to responses and returns to TransactionAuthBatch. For
     * example, one unrelated packet followed by the match leaves one buffered command and one more
     * response.
     */
    private fun applyChargeRecovery(
        state: State.TransactionAuthBatchWaiting,
        request: Packet?,
        blob: Packet
    ): ReaderState {
        return when {
            // The pending command and the hold info stay in place, so a later timeout still finds
            // onHold and pendingCommand.
            request?.type != blob.type -> State.TransactionAuthBatchWaiting(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.descriptors,
                state.responses,
                state.commands + blob,
                state.onHold,
                state.pendingCommand,
                state.approval,
            )

            else -> State.TransactionAuthBatch(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.descriptors,
                state.responses + blob.bytes,
                state.commands,
                state.approval,
                state.onHold,
            )
        }
    }

    /**
     * Handles ShowRemoveCardMessage for a card status whose transaction id matches the prompt's
     * id. The prompt's status becomes the message, which transition sends in a tag 1281 frame on
     * entry. Other states keep their state without rejection.
     */
    private fun applyCardSelection(
        state: ReaderState,
        action: Action2.ShowRemoveCardMessage
    ): ReaderState {
        return when {
            state is State.CardPresentStatus &&
                    state.transaction.id == action.prompt.id -> {
                State.ShowingRemoveCardMessage(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    null,
                    action.prompt.status,
                )
            }

            else -> state
        }
    }

    /**
     * Handles replies with tag 1155. Authorization required or a finished batch ends in
     * TransactionTerminated with the reply bytes, and the batch case passes an extra true.
     * Validation states keep their state, and any other state throws UnexpectedCommandError.
     */
    private fun applyTerminalResult(
        state: ReaderState,
        blob: Packet
    ): ReaderState {
        return when (state) {
            is State.TransactionAuthRequired -> State.TransactionTerminated(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                listOf(blob.bytes),
            )

            is State.TransactionAuthBatchDone -> State.TransactionTerminated(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                listOf(blob.bytes),
                true,
            )

            is State.TransactionValidating,
            is State.TransactionValidated -> state

            else -> throw UnexpectedCommandError(state, blob)
        }
    }

    /**
     * Handles ShowThankYouMessage for TransactionApproved with the same id. The message is shown
     * through a tag 1281 frame on entry, advance then moves to ThankYouMessageShown, and
     * CompleteTransaction finishes from there.
     */
    private fun applyReceiptPrint(
        state: ReaderState,
        action: Action2.ShowThankYouMessage
    ): ReaderState {
        return when {
            state !is State.TransactionApproved -> state
            state.transaction.id == action.transactionId -> State.ShowingThankYouMessage(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                null,
                action.message,
            )

            else -> state
        }
    }


    // Turns each incoming command into an action and hands it to reduceAction.
    override fun onEvent(event: ReaderEvent): Boolean {
        // The log line names only the event class, not its fields.
        logger.log("Command: " + event.javaClass.simpleName)
        // Each known event becomes one action, and its Boolean is returned as reduceAction gives
        // it. Configuration batch events with a null conversationContext pass an empty reader id.
        // Three payment actions throw AssertionError right away instead of being reduced.
        return when (event) {
            is ActiveState -> reduceAction(Action2.Connect)
            is ClosedState -> reduceAction(Action2.Disconnect)

            is ConfigurationEvent.NotConfigured -> reduceAction(Action2.SetNotConfiguredState)
            is ConfigurationEvent.Start -> reduceAction(
                Action2.ConfigurationStart(
                    event.tag,
                    event.config
                )
            )
            is ConfigurationEvent.Batch -> reduceAction(
                Action2.ConfigurationBatch(
                    event.commands,
                    event.conversationContext ?: ""
                )
            )
            is ConfigurationEvent.BatchResult -> reduceAction(
                Action2.ConfigurationBatchResult(
                    event.results,
                    event.conversationContext ?: ""
                )
            )
            is ConfigurationEvent.Finish -> reduceAction(
                Action2.FinishConfigurationCommand(
                    event.namedCommands,
                    event.updateStatus,
                    event.pinBypassStatus
                )
            )
            is ConfigurationEvent.Done -> reduceAction(Action2.ConfigurationDone(event.result))
            is ConfigurationEvent.Failed -> reduceAction(
                Action2.ConfigurationFailed(
                    event.error,
                    event.tag
                )
            )
            is ReaderUpdateEvent.StartSoftwareUpdate -> reduceAction(
                Action2.UpdateDescriptorsBatch(
                    event.context,
                    event.parts
                )
            )
            is ReaderUpdateEvent.StatusChanged -> reduceAction(Action2.UpdateDescriptorsDone(event.status))
            is ReaderUpdateEvent.ConfigFailure -> reduceAction(
                Action2.UpdateDescriptorsFailed(
                    event.error,
                    event.message
                )
            )
            is ReaderPaymentAction.TransactionCreated -> reduceAction(Action2.StartTransaction(event.transaction))
            is ReaderPaymentAction.ReaderUpdated -> reduceAction(
                Action2.TransactionApproved(
                    event.id,
                    event.status
                )
            )

            is ReaderUpdate.Items -> reduceAction(Action2.DescriptorFetcherBatch(event.items))
            is ReaderUpdate.Chunks -> reduceAction(Action2.SetHasDescriptors(event.byteChunks))
            is ReaderUpdate.Result2 -> reduceAction(Action2.DescriptorFetcherFailed(event.result))
            is GratuityEffect.RequestGratuity -> reduceAction(
                Action2.RequestGratuity(
                    event.transaction,
                    event.request,
                    event.amount,
                    event.customAmountAllowed,
                    event.requestBuilder,
                )
            )
            is GratuityEffect.SetGratuityValue -> reduceAction(Action2.SetGratuityValue(event.transaction))
            is GratuityEffect.ShowErrorMessage -> reduceAction(
                Action2.ShowGratuityErrorMessage(
                    event.transactionId,
                    event.message,
                    event.error,
                )
            )
            is GratuityEffect.CancelGratuity -> reduceAction(Action2.CancelGratuity(event.transactionId, event.reason))
            is GratuityEffect.GratuityFailed -> reduceAction(Action2.FailGratuity(event.transactionId, event.reason))
            is PaymentEvent.PromptRequest -> reduceAction(Action2.WaitForInstallment(event.id, event.transactions, event.message))
            is PaymentEvent.TransactionReady -> reduceAction(Action2.SelectInstallment(event.id, event.transaction))
            is PaymentEvent.TransactionCreated -> reduceAction(Action2.SetFinalAmount(event.transaction))
            is PaymentEvent.PaymentFailure -> reduceAction(Action2.FailInstallment(event.id, event.error))
            is PaymentFlow.PaymentFlowEvent.ReaderResultEvent -> reduceAction(Action2.InitTransaction(event.result, event.tag))
            is PaymentFlow.PaymentFlowEvent.TransactionPrepared -> reduceAction(Action2.RequestAuth(event.transactionId, event.config, event.payloads))
            is PaymentFlow.PaymentFlowEvent.TransactionCompleted -> reduceAction(Action2.RequestValidation(event.transactionId, event.config, event.payloads))
            is PaymentFlow.PaymentFlowEvent.TransactionCancelled -> reduceAction(Action2.InitTransactionFailed(event.transaction))
            is TransactionResult -> reduceAction(Action2.TransactionAuthorizerFailed(event.id, event.status, event.isApproved))
            is TransactionSnapshot -> reduceAction(Action2.TransactionAuthorizerBatch(event.id, event.payloads, event.context, event.request, event.result))
            is AuthorizationRef -> reduceAction(Action2.TransactionAuthorizerRunCommand(event.authId, event.authorization))
            is PaymentIdHolder -> reduceAction(Action2.TransactionAuthorizerBatchDone(event.paymentId))
            is TransactionId -> reduceAction(Action2.TransactionAuthorizerFastContactLessRequest(event.transactionId))
            is ReceiptRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessApproveOnHold(event.transactionId, event.receipt))
            is CardReaderRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessDeclinedOnHold(event.reader.id, event.readerInfo))
            is CardInputRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessAbort(event.transactionId, event.cardInput))
            is RefundRef -> reduceAction(Action2.TransactionAuthorizerFcCompletedDetachedFromReader(event.refundId, event.refundInfo))
            is CardReaderInput -> reduceAction(Action2.TransactionAuthorizerFastContactlessRestart(event.reader, event.input))
            is CardInputIdRef -> reduceAction(Action2.TransactionAuthorizerFastContactlessFailed(event.cardInputId, event.cardInput))
            is GratuityRequest -> reduceAction(Action2.SetTransactionValidated(event.requestId, event.gratuity))
            is TransactionFailed -> reduceAction(Action2.SetValidationFailed(event.transactionId, event.result))
            is TransactionErrorResult -> reduceAction(Action2.TransactionValidationRestart(event.source, event.result))
            is TransactionEvent.TransactionCancelled -> reduceAction(Action2.GetCardStatus(event.id))
            is TransactionEvent.TransactionStatusChanged -> reduceAction(Action2.ShowRemoveCardMessage(event))
            is TransactionEvent.TransactionCompleted -> reduceAction(Action2.RemoveCard(event.id))
            is ReaderPaymentAction.PaymentUpdated -> reduceAction(Action2.TransactionRequireSignature(event.id, event.tag, event.reader, event.status))
            is ReaderPaymentAction.ReaderFailed -> reduceAction(Action2.TransactionSignatureCollected(event.id, event.config))
            is TransactionOutcome -> reduceAction(Action2.TransactionSignatureFailed(event.transactionId, event.result))
            is GratuityResult.GratuityError -> reduceAction(Action2.ShowApprovedMessage(event.transactionId, event.message))
            is GratuityResult.GratuityCancelled -> reduceAction(Action2.SetApprovedMessageShown(event.transactionId))
            is PaymentResult.PaymentResultMessage -> reduceAction(Action2.ShowPaymentCanceledMessage(event.id, event.message))
            is ThankYouEffect.ShowThankYou -> reduceAction(Action2.ShowThankYouMessage(event.transactionId, event.message))
            is ReaderPaymentAction.TransactionCompleted -> reduceAction(Action2.CompleteTransaction(event.id))
            is ReaderPaymentAction.ErrorOccurred -> reduceAction(Action2.CancelTransaction(event.id, event.error))
            is FinishedAction -> reduceAction(Action2.SetReady(event.value))
            is PendingAction -> reduceAction(Action2.SetWaitingForAmount(event.value))
            is CompleteState -> reduceAction(Action2.StopTransaction)
            is ProcessingAction -> reduceAction(Action2.SetUpdating(event.value))
            is ReaderUpdateAction.Fail -> reduceAction(Action2.UpdateSetFailed(event.error))
            is ReaderUpdateAction.Restart -> reduceAction(Action2.UpdateSetBatch)
            is ReaderUpdateAction.Verify -> reduceAction(Action2.UpdateSetInProgress(event.steps, event.reader))
            is ReaderUpdateAction.SendPacket -> reduceAction(Action2.UpdateRunCommand(event.packetBuilder))
            is ReaderUpdateAction.Complete -> reduceAction(Action2.UpdateSetRebooting(event.packetBuilder))
            is ReaderUpdateAction.Cancel -> reduceAction(Action2.UpdateRestart)
            is ReaderUpdateAction.Retry -> reduceAction(Action2.UpdateReconnect)
            is ReaderUpdateAction.Finish -> reduceAction(Action2.UpdateRebootTimeout)
            is StatePaymentAction.PaymentActionBase.ContinueTransaction -> reduceAction(Action2.UpdateTransaction(event.transaction))
            is ReaderPaymentAction.ReaderConnected -> throw AssertionError("Not supported by external readers")
            is ReaderPaymentAction.AccessibilityConfigured -> throw AssertionError("Not supported by external readers")
            is ReaderPaymentAction.TransactionCancelled -> throw AssertionError("Not supported by external readers")
            // Any other command is passed on as a request and the negated result is returned.
            else -> !reduceAction(Action2.Request(event))
        }
    }

    /**
     * Every action the reducer understands. Objects carry no data. Each class's toString goes into
     * the log line that reduceAction writes, and most of them include the transaction id, so the
     * log shows which payment an action was meant for.
     */
    sealed class Action2 {
        object Connect : Action2() {
            override fun toString() = "Connect"
        }

        object TransportDisconnected : Action2() {
            override fun toString() = "TransportDisconnected"
        }

        object TransportReady : Action2() {
            override fun toString() = "TransportReady"
        }

        /**
         * requestId is compared with the confirmed transaction's id, and authRequest and chunks
         * become the authorization request state.
         */
        class RequestAuth(val requestId: UUID, val authRequest: PaymentContext, val chunks: List<ByteArray>) : Action2() {
            override fun toString() = "RequestAuth[$requestId]"
        }

        /**
         * command is null when transition replays buffered packets. A null command never matches
         * in the tag and type comparisons, so replayed replies skip the batch collectors and go to
         * the tag routing.
         */
        class Response(val command: Packet?, val response: Packet) : Action2() {
            override fun toString() = "Response"
        }

        /**
         * Carries a session command that onEvent did not turn into a dedicated action;
         * onCommandDispatched decides whether to send it.
         */
        class Request(val request: ReaderEvent) : Action2() {
            override fun toString() = "Request"
        }

        class FailInstallment(val id: UUID, val installment: PaymentError) : Action2() {
            override fun toString() = "FailInstallment[$id]"
        }

        object CommandTimeout : Action2() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action2() {
            override fun toString() = "CommandNotSent"
        }

        object InvalidTransport : Action2() {
            override fun toString() = "InvalidTransport"
        }

        object Disconnect : Action2() {
            override fun toString() = "Disconnect"
        }

        class DescriptorFetcherBatch(val descriptors: List<TlvMessage>) : Action2() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        class ConfigurationStart(val configName: String, val config: TerminalConfig) : Action2() {
            override fun toString() = "ConfigurationStart"
        }

        /**
         * All three fields are stored in ConfigurationCommunicationFinished; the reducer reads
         * none of them itself.
         */
        class FinishConfigurationCommand(
            val descriptors: Map<String, Message2>,
            val configStore: SoftwareUpdateState,
            val result: PinBypassSupport
        ) : Action2() {
            override fun toString() = "FinishConfigurationCommand"
        }

        /**
         * readerId is an empty string when the configuration event had no conversation context.
         */
        class ConfigurationBatch(val descriptors: List<TlvMessage>, val readerId: String) : Action2() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val resultBytes: List<ByteArray>, val readerId: String) : Action2() {
            override fun toString() = "ConfigurationBatchResult"
        }

        class ConfigurationFailed(val error: ConfigError, val readerId: String) : Action2() {
            override fun toString() = "ConfigurationFailed"
        }


        /** Configuration done */
        class ConfigurationDone(val configResult: ConfigEntry) : Action2() {
            override fun toString() = "ConfigurationDone"
        }

        /** Set terminal state to not configured */
        object SetNotConfiguredState : Action2() {
            override fun toString() = "SetNotConfiguredState"
        }

        /** Start updating descriptors batch */
        class UpdateDescriptorsBatch(val batchId: String, val descriptors: List<TlvMessage>) : Action2() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        /** Completed descriptors update */
        class UpdateDescriptorsDone(val result: DescriptorUpdateResult) : Action2() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        /** Descriptor update failed */
        class UpdateDescriptorsFailed(val error: ConfigError, val reason: String) : Action2() {
            override fun toString() = "UpdateDescriptorsFailed [$error]"
        }

        /** Set ready state */
        class SetReady(val readyId: String) : Action2() {
            override fun toString() = "SetReady"
        }

        class SetWaitingForAmount(val amountId: String) : Action2() {
            override fun toString() = "SetWaitingForAmount"
        }

        /**
         * The transaction carried here replaces nothing; it becomes the transaction of
         * TransactionStarted or of a running update batch.
         */
        class StartTransaction(val transaction: PaymentTransaction) : Action2() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        /**
         * approval is stored in TransactionApproved, which reduceReversal later needs when it
         * completes an approved payment detached from the reader.
         */
        class TransactionApproved(val transactionId: UUID, val approval: TransactionRequest) : Action2() {
            override fun toString() = "TransactionApproved[$transactionId]"
        }

        /**
         * payment becomes the cause, or the stored error, in whichever state applyAbort chooses.
         */
        class CancelTransaction(val transactionId: UUID, val payment: PaymentFailure) : Action2() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action2() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }
        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action2() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }


        class SetHasDescriptors(val descriptorBlobs: List<ByteArray>) : Action2() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val failure: PaymentFailure) : Action2() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /** Ask gratuity percent, custom */
        class RequestGratuity(
            val transaction: PaymentTransaction,
            val gratuityRequest: AmountTiming,
            val percent: Int,
            val allowCustom: Boolean,
            val options: TlvMessage.TlvBuilder,
        ) : Action2() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        /**
         * Only the transaction id and the message are read by the reducer; the gratuity limit is
         * carried for the event mapping.
         */
        class ShowGratuityErrorMessage(
            val transactionId: UUID,
            val message: String,
            val gratuity: GratuityLimit,
        ) : Action2() {
            override fun toString() = "ShowGratuityErrorMessage[$transactionId]"
        }

        class CancelGratuity(val transactionId: UUID, val payment: PaymentFailure) : Action2() {
            override fun toString() = "CancelGratuity[$transactionId]"
        }

        class FailGratuity(val transactionId: UUID, val payment: PaymentFailure) : Action2() {
            override fun toString() = "FailGratuity[$transactionId]"
        }

        class SetGratuityValue(val transaction: PaymentTransaction) : Action2() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }


        class SetFinalAmount(val transaction: PaymentTransaction) : Action2() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        /** Select installment from installment list */
        class SelectInstallment(val transactionId: UUID, val installment: InstallmentOption) : Action2() {
            override fun toString() = "SelectInstallment[$transactionId]"
        }

        /**
         * selectionToken is the text sent to the reader while the installment choice is pending.
         */
        class WaitForInstallment(val transactionId: UUID, val installments: List<InstallmentOption>, val selectionToken: String) : Action2() {
            override fun toString() = "WaitForInstallment[$transactionId]"
        }


        /**
         * request is built into the packet that TransactionInitializingAlt later sends.
         */
        class InitTransaction(val request: TlvMessage.TlvBuilder, val sessionId: String) : Action2() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val failure: PaymentFailure) : Action2() {
            override fun toString() = "InitTransactionFailed"
        }


        /**
         * authorization and data replace the configuration and responses of the state when
         * validation starts.
         */
        class RequestValidation(
            val transactionId: UUID,
            val authorization: PaymentContext,
            val data: List<ByteArray>,
        ) : Action2() {
            override fun toString() = "RequestValidation[$transactionId]"
        }

        /**
         * The new transaction is taken only from TransactionInitialized, as onTransactionUpdated
         * shows.
         */
        class UpdateTransaction(val transaction: PaymentTransaction) : Action2() {
            override fun toString() = "UpdateTransaction"
        }

        /** Start transaction authorizer batch command */
        class TransactionAuthorizerBatch(
            val transactionId: UUID,
            val descriptors: List<TlvMessage>,
            val authorization: PaymentContext,
            val approval: TransactionRequest?,
            val onHold: HoldInfo?,
        ) : Action2() {
            override fun toString() = "TransactionAuthorizerBatch[$transactionId]"
        }

        /** Transaction authorizer batch done  */
        class TransactionAuthorizerBatchDone(val transactionId: UUID) : Action2() {
            override fun toString() = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        /** Transaction authorizer run command */
        class TransactionAuthorizerRunCommand(val transactionId: UUID, val command: TlvMessage.TlvBuilder) : Action2() {
            override fun toString() = "TransactionAuthorizerRunCommand[$transactionId]"
        }

        /** Transaction authorizer failed */
        class TransactionAuthorizerFailed(val transactionId: UUID, val failure: PaymentFailure, val retryable: Boolean) : Action2() {
            override fun toString() = "TransactionAuthorizerFailed[$transactionId]"
        }

        class TransactionAuthorizerFastContactLessRequest(val transactionId: UUID) : Action2() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[$transactionId]"
        }

        /**
         * approval is held in TransactionAuthFastContactlessApproveOnHold until the reader's next
         * chip reply or a final authorizer result.
         */
        class TransactionAuthorizerFastContactlessApproveOnHold(val transactionId: UUID, val approval: TransactionRequest) : Action2() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$transactionId]"
        }

        /**
         * The first field is compared with nothing in applyPinEntry; only hold is stored.
         */
        class TransactionAuthorizerFastContactlessDeclinedOnHold(val transactionId: UUID, val hold: HoldInfo) : Action2() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$transactionId]"
        }

        /**
         * Ids are compared through transaction.id, and payment becomes the new reason when an
         * approval is restored.
         */
        class TransactionAuthorizerFastContactlessRestart(val transaction: PaymentTransaction, val payment: PaymentFailure) : Action2() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(val transactionId: UUID, val payment: PaymentFailure) : Action2() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$transactionId]"
        }

        /**
         * A null approval is stored as is in TransactionCompletedDetachedFromReader.
         */
        class TransactionAuthorizerFcCompletedDetachedFromReader(val transactionId: UUID, val approval: TransactionRequest?) :
            Action2() {
            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[$transactionId]"
        }

        class TransactionAuthorizerFastContactlessFailed(val transactionId: UUID, val failure: PaymentFailure) : Action2() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[$transactionId]"
        }

        /**
         * approval may be null and is stored as is in TransactionValidated.
         */
        class SetTransactionValidated(val transactionId: UUID, val approval: TransactionRequest?) : Action2() {
            override fun toString() = "SetTransactionValidated[$transactionId]"
        }







        /**
         * Signals to the actor to show the remove card message
         */
        class ShowRemoveCardMessage(val prompt: TransactionEvent.TransactionStatusChanged) : Action2() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }



        /**
         * Signals to the actor to restart the validation of [transaction]
         */
        class TransactionValidationRestart(val transaction: PaymentTransaction, val session: PaymentError?) : Action2() {
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }


        /**
         * Signals the actor to get the card status for the given [requestId]
         *
         * @param requestId of the card status request
         */
        class GetCardStatus(val requestId: UUID) : Action2() {
            override fun toString(): String = "GetCardStatus[$requestId]"
        }


        /**
         * Signals the actor that the validation of the transaction given by [transactionId] failed
         *
         * @param transactionId of the transaction
         */
        class SetValidationFailed(val transactionId: UUID, val session: PaymentError) : Action2() {
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        /**
         * Signals the actor that a cardholder signature is required
         *
         * @param transactionId of the transaction the signature is required to continue
         */
        class TransactionRequireSignature(val transactionId: UUID, val message: String, val signature: Label, val validation: TransactionRequest) : Action2() {
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        /**
         * Signals the actor that a signature has been successfully collected
         *
         * @param transactionId of the transaction to resume
         * @param collectedSignature provided by the cardholder
         */
        class TransactionSignatureCollected(val transactionId: UUID, val collectedSignature: CardRecordGroups) :
            Action2() {
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }

        /**
         * Signals the actor that a signature has failed to be collected
         *
         * @param transactionId of the transaction to resume
         */
        class TransactionSignatureFailed(val transactionId: UUID, val session: PaymentError) :
            Action2() {
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        /**
         * Signals the actor to request the card to be removed
         *
         * @param removalId request identifier
         */
        class RemoveCard(val removalId: UUID) : Action2() {
            override fun toString(): String = "RemoveCard[$removalId]"
        }


        /**
         * Signals the actor that the approved message has been shown
         *
         * @param transactionId of the transaction to resume
         */
        class SetApprovedMessageShown(val transactionId: UUID) : Action2() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        /**
         * Signals the actor to show the thank-you message
         *
         * @param transactionId of the transaction
         * @param message prompted to the cardholder
         */
        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action2() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }


        /**
         * Signals the actor to complete the transaction
         *
         * @param transactionId of the transaction to complete
         */
        class CompleteTransaction(val transactionId: UUID) : Action2() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }


        /**
         * Signals the actor to stop processing the transaction
         */
        object StopTransaction : Action2() {
            override fun toString(): String = "StopTransaction"
        }

        /**
         * Signals the actor that an update is in progress.
         */
        class SetUpdating(val status: String) : Action2() {
            override fun toString(): String = "SetUpdating"
        }

        /**
         * Signals the actor to run the [command] of the update.
         */
        class UpdateRunCommand(val command: TlvMessage.TlvBuilder) : Action2() {
            override fun toString(): String = "UpdateRunCommand"
        }

        /**
         * Signals the actor to set the update in progress with the [steps] and the [target].
         */
        class UpdateSetInProgress(
            val steps: List<TlvMessage>,
            val target: ReaderCommand?,
        ) : Action2() {
            override fun toString(): String = "UpdateSetInProgress"
        }

        /**
         * Signals the actor that the update failed with [error].
         */
        class UpdateSetFailed(val error: UpdateError) : Action2() {
            override fun toString(): String = "UpdateSetFailed"
        }

        /**
         * Signals the actor to move to the next update batch.
         */
        object UpdateSetBatch : Action2() {
            override fun toString(): String = "UpdateSetBatch"
        }

        /**
         * Signals the actor to restart an update from the beginning.
         */
        object UpdateRestart : Action2() {
            override fun toString(): String = "UpdateRestart"
        }

        /**
         * Signals the actor that the update is rebooting the reader, with [command].
         */
        class UpdateSetRebooting(val command: TlvMessage.TlvBuilder) : Action2() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        /**
         * Signals the actor to reconnect during the update.
         */
        object UpdateReconnect : Action2() {
            override fun toString(): String = "UpdateReconnect"
        }

        /**
         * Signals the actor that the reboot timeout has expired.
         */
        object UpdateRebootTimeout : Action2() {
            override fun toString(): String = "UpdateRebootTimeout"
        }
    }



    // Sends the reader command that the new state needs, or attaches to / detaches from the connection state.
    fun transition(current: ReaderState, next: ReaderState) {
            // Most branches guard with a check on the previous state, so a frame goes out only on
            // the first entry, and a reducer that rebuilds the same state sends nothing more. The
            // configuration, signature and three message branches, the two status fetches and
            // Disconnecting have no such guard and send each time they are passed as the next
            // state. States without a branch cause no effect.
            when (next) {
                State.AttachedToTransport -> {
                    // Attaching twice would register effectFlow a second time, so a repeated entry
                    // throws instead.
                    if (current is State.AttachedToTransport) {
                        throw AssertionError("The state transition is not allowed")
                    }

                    // From here on every connection state reaches the reducer through effectFlow
                    // on dispatcher.
                    config.state.addObserverWithContext(effectFlow, dispatcher)
                }

                is State.Connecting, is State.UpdateReconnecting -> {
                    // A connect is allowed only right after attaching or while an update is being
                    // applied; any other previous state throws.
                    if (current !is State.AttachedToTransport && current !is State.UpdateApplying) {
                        throw AssertionError("The state transition is not allowed")
                    }

                    // Sends the session's transactionId together with the socket in the Connect
                    // command.
                    config.submit(ConnectionController.ConnectionCommand.Connect(transactionId, device))
                }
                is State.FetchingBatteryStats -> {
                    // Starts the post-payment status chain: the tag 257 reply moves to
                    // FetchingCardPresenceStats, whose tag 258 frame leads through
                    // applyCardPresence to Configured.
                    config.submit(ConnectionController.ConnectionCommand.Send(toCommand(KeyMask, buffer.next())))
                }


                is State.FetchingCardPresenceStats -> {
                    // A tag 258 frame without payload is also sent for TransactionInitializing and
                    // WaitingCardStatus; applyCardPresence tells the replies apart only by the
                    // current state.
                    val packet = FrameWriter(buffer.next(), 258).build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))
                }

                        is State.SwitchingToReady -> {
                    if (current !is State.SwitchingToReady) {
                        // Tag 1281 frames carry encoded text and are answered through advance; the
                        // same pattern repeats in the display branches below.
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(encodeText(next.reason, align = 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }

                        is State.SwitchingToWaitingForAmount -> {
                    if (current !is State.SwitchingToWaitingForAmount) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(encodeText(next.reason, align = 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }


                is State.TransactionInitializing -> {
                    if (current !is State.TransactionInitializing) {
                        // The init command itself is not sent yet; this frame asks for card
                        // presence first, and applyCardPresence then moves to
                        // TransactionInitializingAlt, whose entry sends the prebuilt command.
                        val packet = FrameWriter(buffer.next(), 258).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                       is State.ConfigurationStarting -> {

                            // ConfigurationStarting sends the configuration name on every call,
                            // with no check of the previous state.
                            val packet = FrameWriter(buffer.next(), 1281)
                                .withPayload(encodeText(next.name, align = 3))
                                .build()
                            config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                is State.ConfigurationFailing -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(encodeText(next.message, align = 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                is State.SignatureCollecting -> {

                    // A missing signature message sends empty text, so the reader still answers
                    // and advance can proceed.
                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(encodeText(next.message ?: "", align = 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                        is State.WaitingForGratuity -> {
                    if (current !is State.WaitingForGratuity) {
                        // gratuity display not implemented for reader
                        val packet = next.command ?: throw AssertionError("In app tipping not implemented for reader")
                        // The second argument of Send is false only for this gratuity packet;
                        // every other Send here uses the single-argument form.
                        config.submit(ConnectionController.ConnectionCommand.Send(packet, false))
                    }
                }
                        is State.CancelingGratuity -> {
                    if (current !is State.CancelingGratuity) {
                        // onCommandResult turns CancelingGratuity into TransactionDeclined when a
                        // tag 1029 reply arrives, whatever its status.
                        val packet = FrameWriter(buffer.next(), 1030).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                        is State.ShowingGratuityErrorMessage -> {
                    if (current !is State.ShowingGratuityErrorMessage) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(encodeText(next.message, align = 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                        is State.ShowingWaitingForInstallmentMessage -> {
                    if (current !is State.ShowingWaitingForInstallmentMessage) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(encodeText(next.message, align = 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                            is State.TransactionInitializingAlt -> {
                                    if (current !is State.TransactionInitializingAlt) {
                            // Without a prebuilt command nothing is sent, and the state waits for
                            // a tag 1025 reply.
                            next.command?.let { config.submit(ConnectionController.ConnectionCommand.Send(it)) }
                        }
                    }

                        is State.TransactionAuthBatchWaiting -> {
                    if (current !is State.TransactionAuthBatchWaiting) {
                        // reduceRetry always fills pendingCommand from the action, so the non-null
                        // assertion holds for each state built there.
                        config.submit(
                            ConnectionController.ConnectionCommand.Send(buildPacket(next.pendingCommand!!, buffer.next()))
                        )
                    }
                }

                    is State.PinEntranceCanceledByApp,
                                is State.OnlinePinEntranceCanceledByApp  -> {

                            // Both cancel states send the same frame, once: a status byte that
                            // rebuilds either cancel state sends nothing.
                            if (current !is State.PinEntranceCanceledByApp && current !is State.OnlinePinEntranceCanceledByApp) {
                                val packet = FrameWriter(buffer.next(), 1027).build()
                                config.submit(ConnectionController.ConnectionCommand.Send(packet))
                            }

                }
                        is State.WaitingCardStatus -> {
                    if (current !is State.WaitingCardStatus) {
                        // The reply goes to applyCardPresence, which turns WaitingCardStatus into
                        // CardPresentStatus.
                        val packet = FrameWriter(buffer.next(), 258).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }

                      is State.ShowingRemoveCardMessage -> {
                    if (current !is State.ShowingRemoveCardMessage) {
                        config.submit(ConnectionController.ConnectionCommand.Send(FrameWriter(buffer.next(), 1281).withPayload(encodeText(next.message, align = 3)).build()))
                    }
                }
                is State.DisplayApprovedMessage -> {


                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(encodeText(next.message, align = 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }

                is State.ShowingPaymentCanceledMessage -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(encodeText(next.message, align = 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                is State.ShowingThankYouMessage -> {

                    val packet = FrameWriter(buffer.next(), 1281)
                        .withPayload(encodeText(next.message, align = 3))
                        .build()
                    config.submit(ConnectionController.ConnectionCommand.Send(packet))

                }
                      is State.TransactionAuthBatchDone,
                                is State.TransactionAuthFastContactlessApproveOnHold,
                                is State.TransactionAuthFastContactlessDeclinedOnHold -> {
                                    // Replays the packets buffered during the batch as Response
                                    // actions with a null command, in their stored order. They are
                                    // queued on dispatcher, so they are reduced after this change,
                                    // in the new state, and routed by tag. For example, two
                                    // buffered packets produce two queued actions.
                                    if (current is State.TransactionAuthBatch) {
                        current.commands.forEach { action ->
                            dispatchAction(Action2.Response(null, action))
                        }
                    } else if (current is State.TransactionAuthBatchStandby) {
                        current.commands.forEach { action ->
                            dispatchAction(Action2.Response(null, action))
                        }
                    }
                }

                        is State.TransactionCanceling -> {
                    if (current !is State.TransactionCanceling) {
                        // The tag 1027 reply reaches handleOutcome, which chooses between decline
                        // and cancel by its status.
                        val packet = FrameWriter(buffer.next(), 1027).build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }

                        is State.TransactionCanceled -> {

                    // Replays the chip reply that onChipResponse stored in TransactionCanceling.
                    // It goes back through the tag routing, and onChipResponse then finds
                    // TransactionCanceled and moves it to TransactionDeclined.
                    if (current is State.TransactionCanceling) {
                        current.response?.let { response ->
                            dispatchAction(Action2.Response(null, response))
                        }

                    }
                }

                        is State.SwitchingToUpdating -> {
                    if (current !is State.SwitchingToUpdating) {
                        val packet = FrameWriter(buffer.next(), 1281)
                            .withPayload(encodeText(next.message, align = 3))
                            .build()
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                is State.UpdateBatching -> {
                    if (current !is State.UpdateBatching) {

                        // onSignatureRequested always sets the command from the action, so the
                        // assertion holds for states built there.
                        val packet = buildPacket(next.command!!, buffer.next())
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                is State.UpdateRebooting -> {
                    if (current !is State.UpdateRebooting) {

                        // The reboot packet was built with its sequence value in
                        // onSignatureCaptured, so no new value is drawn here.
                        val packet = next.command
                        config.submit(ConnectionController.ConnectionCommand.Send(packet))
                    }
                }
                        is State.TransactionCompletedDetachedFromReader -> {
                    if (current !is State.TransactionCompletedDetachedFromReader) {
                        // Entering a detached state leaves the classic link (the readers manager makes it again for the next
                        // payment, as on V2) and fires TransportDisconnected once, even though no transport event arrived.
                        config.submit(ConnectionController.ConnectionCommand.Disconnect)
                        // reduceDismissed has no branch for the detached states, so its default
                        // makes Disconnected, and that change removes effectFlow.
                        dispatchAction(Action2.TransportDisconnected)
                    }
                }

                        is State.TransactionFailedDetachedFromReader -> {
                    if (current !is State.TransactionFailedDetachedFromReader) {
                        config.submit(ConnectionController.ConnectionCommand.Disconnect)
                        dispatchAction(Action2.TransportDisconnected)
                    }
                }

                    is ReaderState.Disconnecting -> {
                            // Only the disconnect is submitted; the link observer stays registered
                            // until Disconnected or Invalid.
                            config.submit(ConnectionController.ConnectionCommand.Disconnect)
                }


                    is ReaderState.Disconnected,
                      is ReaderState.Invalid -> {
                    // After removal no connection state reaches the reducer until a new Connect
                    // attaches the observer again.
                    config.state.removeObserver(effectFlow)
                }
                else -> {}
            }


    }


    /**
     * Actions handled by [PaymentStateMachine]; an action not supported in the current
     * [ReaderState] is reported with [UnsupportedActionError].
     */

    // Session actions the state machine takes, and the two errors raised when an action
    // or a command is not expected in the current reader state.
    /**
     * Sealed, so a `when` used as an expression over Action2 must name every subclass.
     * Adding one here stops each such `when` compiling until it handles the new case.
     */


}
