package payment.state

import apdu.Packet
import apdu.readCardData
import apdu.readPaymentMethod
import app.cardpayment.CardEntryMode
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import card.reader.CardReaderState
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
import util.truncatedString
import util.updateEmvData

class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val config: Dispatcher,
    private val config2: ConnectionController,
    initialState: ReaderStateMachine.ReaderState
) : ReaderStateMachine {

    /**
     * Each device address gets its own logger, so state logs of several readers can be told apart.
     */
    private val logger = Logger2.perDevice().get(device.address)
    /**
     * Every state change is logged by class name only, so no card data reaches the log.
     */
    private val reducer: MutableValue<CardReaderState> = MutableValue.create(initialState) { newState ->
        logger.debug("New state: ${newState::class.java.simpleName}")
    }
    private val buffer = SequenceGenerator()

    override val state: Observable<CardReaderState> = reducer

    private val effectFlow = object : Observer<ConnectionController.ConnectionState> {
        override fun onEvent(message: ConnectionController.ConnectionState) {
            logger.debug("New transport state: ${message::class.java.simpleName}")
            // Each transport event becomes one Action. The machine never reads
            // ConnectionController state directly.
            when (message) {
                is ConnectionController.ConnectionState.Ready -> processAction(Action.TransportReady)
                is ConnectionController.ConnectionState.Disconnected -> processAction(Action.TransportDisconnected)
                is ConnectionController.ConnectionState.Invalid -> processAction(Action.InvalidTransport)
                is ConnectionController.ConnectionState.Timeout -> processAction(Action.CommandTimeout)
                is ConnectionController.ConnectionState.NotSent -> processAction(Action.CommandNotSent)
                is ConnectionController.ConnectionState.Received -> {
                    // A received reply may span two messages. Both are passed on together in one
                    // Response.
                    processAction(
                        Action.Response(
                            firstMessage = message.firstMessage,
                            secondMessage = message.secondMessage
                        ))
                }
            }

        }
    }

    private fun withStatusByte(state: CardReaderState, response: Packet): CardReaderState {
        // Only a reply with status 0 and exactly one byte carries a status byte. Any other status
        // or length ends in Disconnecting, not in UnexpectedCommandError.
        return if (response.status == 0 && response.size == 1) {
            // The single byte replaces the stored statusByte. Every other field is carried over
            // unchanged.
            val requestStatus = response[0]
            when (state) {
                is PinEntrance -> PinEntrance(
                    state.session, state.buffer, state.batteryLevel, state.transaction, requestStatus, state.requestId, state.context
                )
                is OnlinePinEntrance -> OnlinePinEntrance(
                    state.session, state.buffer, state.batteryLevel, state.transaction, requestStatus, state.transactionConfig
                )
                is PinEntranceCanceledByApp -> PinEntranceCanceledByApp(
                    state.session, state.buffer, state.batteryLevel, state.transaction, requestStatus, state.requestId, state.context
                )
                is OnlinePinEntranceCanceledByApp -> OnlinePinEntranceCanceledByApp(
                    state.session, state.buffer, state.batteryLevel, state.transaction, requestStatus, state.transactionConfig
                )
                else -> throw UnexpectedCommandError(state, response)
            }
        } else {
            // A failed or wrongly sized reply drops the session whatever the current state is.
            Disconnecting
        }
    }

    private fun onResultReceived(
        state: CardReaderState,
        action: Action.StartTransaction
    ): CardReaderState {
        // StartTransaction is accepted only from idle and update states. Each of them keeps its
        // session, buffer and battery level.
        return when (state) {
            is Ready -> TransactionStarted(state.session, state.buffer, state.batteryLevel, action.transaction)
            is WaitingForAmount -> TransactionStarted(state.session, state.buffer, state.batteryLevel, action.transaction)
            is UpdateStarted -> TransactionStarted(state.session, state.buffer, state.batteryLevel, action.transaction)
            is UpdateFailed -> TransactionStarted(state.session, state.buffer, state.batteryLevel, action.transaction)
            is UpdateBatch -> TransactionStarted(state.session, state.buffer, state.batteryLevel, action.transaction)
            is UpdateBatching -> {
                // A start request during an update batch does not start the transaction. It is
                // stored next to the update file and the batch continues.
                UpdateBatching(state.session, state.buffer, state.batteryLevel, state.updateFile, action.transaction)
            }
            else -> unsupported(state, action)
        }
    }

    /**
     * Status 0 turns a PIN entrance into its canceled-by-reader form, keeping the status byte.
     * Every other state, including PinEntranceCanceledByApp, is returned as is. A non-zero status
     * disconnects.
     */
    private fun advanceToProcessing(state: CardReaderState, response: Packet): CardReaderState {
        return if (response.status == 0) {
            when (state) {
                is PinEntrance -> PinEntranceCanceledByReader(
                    state.session, state.buffer, state.batteryLevel, state.transaction, state.statusByte, state.requestId, state.context
                )
                is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                    state.session, state.buffer, state.batteryLevel, state.transaction, state.statusByte, state.transactionConfig
                )
                is PinEntranceCanceledByApp -> state
                else -> state
            }
        } else Disconnecting
    }

    private fun handleCancel(
        state: CardReaderState,
        action: Action.StopTransaction
    ): CardReaderState {
        // Stop is honoured only after completion. It moves on to reading battery stats.
        return when (state) {
            is TransactionCompleted -> FetchingBatteryStats(state.session, state.batteryLevel, state.buffer)
            else -> unsupported(state, action)
        }
    }

    /**
     * A successful reply (re)enters PIN entry with the status byte reset to 0x00. After an
     * authorizer batch the entry is the online one.
     */
    private fun onStatusOk(state: CardReaderState, response: Packet): CardReaderState {
        return if (response.status == 0) {
            when (state) {
                is TransactionInitialized ->
                    PinEntrance(state.session, state.buffer, state.batteryLevel, state.transaction, 0x00, state.requestId, state.context)
                is TransactionMessageFromReader ->
                    PinEntrance(state.session, state.buffer, state.batteryLevel, state.transaction, 0x00, state.requestId, state.context)
                is TransactionAuthBatchDone ->
                    OnlinePinEntrance(state.session, state.buffer, state.batteryLevel, state.transaction, 0x00, state.transactionConfig)
                is PinEntrance ->
                    PinEntrance(state.session, state.buffer, state.batteryLevel, state.transaction, 0x00, state.requestId, state.context)
                else -> throw UnexpectedCommandError(state, response)
            }
        } else Disconnecting
    }

    private fun applyTransactionResult(
        state: CardReaderState,
        action: Action.TransactionApproved
    ): CardReaderState {
        return when (state) {
            is TransactionValidated ->
                if (state.transaction.uuid == action.transactionId) {
                    TransactionApproved(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, action.approval, state.reason)
                } else state
            is SignatureCollected ->
                if (state.transaction.uuid == action.transactionId) {
                    TransactionApproved(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, action.approval, state.reason)
                } else state
            is TransactionAuthFastContactlessApproved ->
                if (state.transaction.uuid == action.transactionId) {
                    // mastercardQuickChip is set only on the fast-contactless path. The other two
                    // approval paths leave it at its default.
                    TransactionApproved(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, action.approval, state.reason, mastercardQuickChip = true)
                } else state
            else -> unsupported(state, action)
        }
    }

    /**
     * Canceled-by-app states go back to their entrance state with the status byte they stored.
     * Only TransactionCanceling looks at the reply status.
     */
    private fun handleOutcome(state: CardReaderState, response: Packet): CardReaderState = when (state) {
        is PinEntranceCanceledByApp -> PinEntrance(state.session, state.buffer, state.batteryLevel, state.transaction, state.statusByte, state.requestId, state.context)
        is OnlinePinEntranceCanceledByApp -> OnlinePinEntrance(state.session, state.buffer, state.batteryLevel, state.transaction, state.statusByte, state.transactionConfig)
        is TransactionCanceling -> {
            when {
                // Status 0x1E turns a cancel into a decline. Every other status, 0 included, ends
                // in TransactionCanceled.
                response.status == 0x1E -> TransactionDeclined(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, state.result, state.receipt)
                else -> TransactionCanceled(state.session, state.buffer, state.batteryLevel, state.transaction, state.result, state.receipt, state.transactionConfig)
            }
        }
        else -> throw UnexpectedCommandError(state, response)
    }

    /**
     * Each block returns only when the state type and the transaction uuid both match. An
     * authorizer batch for another transaction, or in any other state, leaves the state unchanged.
     */
    private fun onTransactionEnded(state: CardReaderState, action: Action.TransactionAuthorizerBatch): CardReaderState {
        when (state) {
            is TransactionAuthCanceled -> {
                if (state.transaction.uuid == action.transactionId) {
                    // The EMV data is taken from the reply stored at cancel time, not from the
                    // authorizer action.
                    return TransactionValidating(state.session, state.buffer, state.batteryLevel, state.transaction, action.authorization, updateEmvData(state.response.bytes), false)
                }
            }
            else -> {}
        }

        when (state) {
            is TransactionAuthRequired ->
                if (state.transaction.uuid == action.transactionId) {
                    return TransactionAuthBatch(
                        session = state.session,
                        buffer = state.buffer,
                        batteryLevel = state.batteryLevel,
                        transaction = state.transaction,
                        raw = action.authorization,
                        descriptors = action.descriptors,
                        receipt = truncatedString(),
                        merchant = truncatedString(),
                        approval = action.approval,
                        onHold = action.onHold
                    )
                }
            else -> {}
        }

        when (state) {
            is TransactionAuthFastContactlessRequestSent ->
                if (state.transaction.uuid == action.transactionId) {
                    return TransactionAuthBatch(
                        session = state.session,
                        buffer = state.buffer,
                        batteryLevel = state.batteryLevel,
                        transaction = state.transaction,
                        raw = action.authorization,
                        descriptors = action.descriptors,
                        receipt = truncatedString(),
                        merchant = truncatedString(),
                        approval = action.approval,
                        onHold = action.onHold
                    )
                }
            else -> {}
        }
        return state
    }

    private fun onChipResponse(
        state: CardReaderState,
        response: Packet
    ): CardReaderState {
        return when (state) {
            is TransactionInitialized -> {
                // The initialized and message states read the card as chip entry. The PIN states
                // below use readPaymentMethod instead.
                val cardType = readCardData(response, CardEntryMode.Chip)
                val cardData = updateEmvData(response.bytes)
                TransactionCanceledByReader(
                    state.session,
                    state.buffer,
                    state.batteryLevel,
                    state.transaction.snapshot(),
                    state.requestId,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is TransactionMessageFromReader -> {
                val cardType = readCardData(response, CardEntryMode.Chip)
                val cardData = updateEmvData(response.bytes)
                TransactionCanceledByReader(
                    state.session,
                    state.buffer,
                    state.batteryLevel,
                    state.transaction.snapshot(),
                    state.requestId,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is PinEntrance -> {
                val cardType = readPaymentMethod(response)
                val cardData = updateEmvData(response.bytes)
                TransactionCanceledByReader(
                    state.session,
                    state.buffer,
                    state.batteryLevel,
                    state.transaction.snapshot(),
                    state.requestId,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is PinEntranceCanceledByReader -> {
                val cardType = readPaymentMethod(response)
                val cardData = updateEmvData(response.bytes)
                TransactionCanceledByReader(
                    state.session,
                    state.buffer,
                    state.batteryLevel,
                    state.transaction.snapshot(),
                    state.requestId,
                    cardType,
                    cardData,
                    state.context
                )
            }
            is OnlinePinEntrance ->
                TransactionValidating(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, updateEmvData(response.bytes), needsSignature = false)
            is OnlinePinEntranceCanceledByReader ->
                TransactionValidating(state.session, state.buffer, state.batteryLevel, state.transaction.snapshot(), state.transactionConfig, updateEmvData(response.bytes), needsSignature = false)
            is TransactionAuthBatchDone ->
                TransactionValidating(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, updateEmvData(response.bytes), needsSignature = false)
            is TransactionCanceling ->
                TransactionCanceling(state.session, state.buffer, state.batteryLevel, state.transaction, state.result, state.receipt, response, state.transactionConfig)
            is TransactionCanceled ->
                TransactionDeclined(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, state.result, state.receipt)
            // A chip response in these states leaves the state unchanged
            is TransactionValidating, is TransactionValidated, is TransactionAuthFastContactlessRequestSent, is TransactionAuthFastContactlessApproved, is TransactionApproved, is DisplayApprovedMessage, is SignatureCollecting, is SignatureCollected -> state
            is TransactionAuthFastContactlessApproveOnHold ->
                TransactionAuthFastContactlessApproved(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, state.authExpiresAt, state.reason)
            is TransactionAuthFastContactlessDeclinedOnHold ->
                TransactionAuthFastContactlessDeclined(state.session, state.buffer, state.batteryLevel, state.transaction, state.transactionConfig, state.merchantAction, state.reason)
            is TransactionAuthRequired -> {
                // A status-0 reply is rejected while authorization is pending. Any other status
                // cancels the authorization and keeps the reply, so a later authorizer batch can
                // still read its EMV data.
                when (response.status) {
                    0 -> throw UnexpectedCommandError(state, response)
                    else -> {
                        TransactionAuthCanceled(state.session, state.buffer, state.batteryLevel, state.transaction.snapshot(), state.transactionConfig, response)
                    }
                }
            }
            is AttachedToTransport -> state
            else -> throw UnexpectedCommandError(state, response)
        }
    }

    /**
     * These extend AssertionError, an Error and not an Exception, so catch (e: Exception) does not
     * stop them.
     */
    class UnsupportedActionError(state: CardReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: CardReaderState, response: Packet) :
        AssertionError("Command $response is not expected in state $state")
}
