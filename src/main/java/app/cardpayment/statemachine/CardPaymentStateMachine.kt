/*
 * Drives a card reader through connecting, configuration, software update and card payments as a
 * reducer over reader states. Transport changes arrive through the transport observer and reader
 * or payment events through onEvent. Both become Action2 values that applyAction hands to reduce,
 * which picks one handler per action; reader replies are routed further by packet tag in
 * reduceCommand. Each new state passes through the state holder's callback to transition, which
 * sends the frame that state needs through the socket controller or posts a follow-up action on
 * the dispatcher. Every frame built here takes its number from one shared sequence generator.
 */
package app.cardpayment.statemachine

import app.cardpayment.statemachine.SocketController.ConnectionState
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import apdu.AttemptState
import apdu.Packet
import apdu.readEntries
import apdu.readRetryStatus
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import payment.state.ReaderStateMachine.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.RunningPaymentState
import payment.state.ReaderStateMachine
import payment.state.SequenceGenerator
import apdu.readPaymentMethod
import app.cardpayment.CardEntryMode
import app.cardreader.state.PaymentAction
import app.connection.ReaderConfigs
import app.reader.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import payment.state.ReaderStateMachine.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.SignaturePaymentState
import payment.state.ReaderStateMachine.ReaderState as State
import app.cardpayment.PaymentOutcome
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.SessionCommand
import app.cardreader.state.ReaderUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import app.logging.Logger
import apdu.buildPacket
import apdu.readExpiryDate
import apdu.toCommand
import card.reader.CardEntryMethod
import apdu.readTerminalInfo
import card.reader.CardReaderInfo
import card.session.update
import card.session.withFlag
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import apdu.readCvmResult
import card.reader.ReaderEvent
import payment.state.ReaderStateMachine.ReaderState.*
import app.cardpayment.AuthorizationRef
import app.cardpayment.GratuityRequest
import app.cardpayment.PaymentIdHolder
import app.cardpayment.TransactionErrorResult
import app.cardpayment.TransactionEvent
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionResult
import app.cardpayment.TransactionSnapshot
import app.cardreader.session.ActiveState
import app.cardreader.session.ClosedState
import app.cardreader.session.FinishedAction
import app.cardreader.session.CompleteState
import app.cardreader.session.ProcessingAction
import app.cardreader.session.PendingAction
import app.cardreader.state.PaymentFlow
import app.reader.update.ReaderUpdateAction
import app.reader.update.ReaderUpdateEvent
import com.torlatro.sdk.feature.cardreader.payment.GratuityEffect
import com.torlatro.sdk.feature.cardreader.payment.GratuityResult
import com.torlatro.sdk.feature.cardreader.payment.PaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.PaymentResult
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandResult
import com.torlatro.sdk.feature.cardreader.payment.ThankYouEffect
import apdu.FrameWriter
import apdu.encodeText
import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.TerminalConfig
import app.cardreader.session.readersCache
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.Message2
import card.reader.TlvMessage
import card.reader.TlvMessage.TlvBuilder
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import app.cardpayment.CardRecordGroups
import app.cardpayment.InstallmentOption
import app.cardpayment.Label
import app.cardpayment.PaymentContext
import app.reader.update.ReaderCommand
import gratuity.AmountTiming
import update.UpdateError

/**
 * name is the reader name kept by Connecting and put into the CardReaderInfo built from the first
 * terminal info reply. effectMapper turns an accessibility mode into the contrast options that
 * reduceAccessibilityMode chooses from. scope is the dispatcher that runs posted actions and
 * serves as the transport observer's context. store is the socket controller that every frame,
 * connect and disconnect request goes through. initialState defaults to Initial.
 */
internal class CardPaymentStateMachine(
	private val name: String,
	getModes: () -> List<AccessibilityMode>,
	private val effectMapper: (AccessibilityMode) -> List<ContrastOption>,
	private val scope: Dispatcher,
	private val store: SocketController,
	initialState: ReaderStateMachine.ReaderState = ReaderStateMachine.ReaderState.Initial,
) : ReaderStateMachine, AccessibilityProvider {

	/**
	 * Receives a line for every transport change, every reduction with its action, every new state
	 * from the holder's callback and every dropped or unknown command, so each step of a payment
	 * can be followed in the log.
	 */
	private val logger = Logger2.datecsReaderTouchV1
	/**
	 * One generator serves the whole machine. transition, sendCommand and the reducers that
	 * prebuild frames (reduceRetryAction, applyGratuityRequest, applyConfirmed,
	 * reduceResumeAction) all call next() on it, either directly or through context.
	 */
	private val sequenceGenerator = SequenceGenerator()

	/**
	 * The callback logs each new state value and runs the transition's side effects (frames sent,
	 * observers registered) through [MutateStateReference]. The initial state comes straight from
	 * the constructor.
	 */
	private val state: MutableValue<card.reader.ReaderState> = MutableValue.create(initialState) { from, it ->
		logger.log("New state: $it")
		// from is the value before the update and it is the value after. Both are passed on
		// because transition sends most frames only when from has a different type from the new
		// state.
		mutateReference.mutateState(from, it)
	}

	/**
	 * Holds this machine; the state callback above passes every old and new state to it.
	 */
	private val mutateReference = MutateStateReference(this)

	/**
	 * Keeps the supplier itself rather than a list taken from it. getModes() returns it unchanged,
	 * so the modes are read each time a caller invokes it.
	 */
	private val modes = getModes

	/**
	 * Turns socket controller changes into actions that are applied at once. transition registers
	 * this observer when AttachedToTransport is entered and removes it when a Processing or Reset
	 * reader state is entered; between those points every connection change drives the machine.
	 */
	private val transportObserver = object : Observer<ConnectionState> {
		override fun onEvent(connectionState: ConnectionState) {
			// Every connection state is logged before it is mapped, including the ones the when
			// below ignores.
			logger.log("New transport state: $connectionState")
			// Received pairs the frame that was sent with its reply; the pair becomes
			// ResponseAction's sent and received, so the batch reducers can compare their types.
			// Connection states not listed fall into the empty branch and cause no action.
			when (connectionState) {
				is ConnectionState.Ready -> applyAction(Action2.TransportReadyAction)
				is ConnectionState.Disconnected -> applyAction(Action2.TransportDisconnectedAction)
				is ConnectionState.Timeout -> applyAction(Action2.CommandTimeoutAction)
				is ConnectionState.Received -> applyAction(Action2.ResponseAction(connectionState.request, connectionState.response))
				is ConnectionState.Invalid -> applyAction(Action2.InvalidTransportAction)
				is ConnectionState.NotSent -> applyAction(Action2.CommandNotSent)
				else -> {}
			}
		}
	}

	/**
	 * Not supported action exception.
	 */
	class UnsupportedActionError(state: ReaderState, action: Action2) : AssertionError("Action2 $action is not supported in state $state")

	/**
	 * Unexpected command exception.
	 */
	class UnexpectedCommandError(state: ReaderState, packet: Packet) : AssertionError("Command $packet is not expected in state $state")

	/**
	 * A packet of the same type as the previous one adds its bytes to the applications, any other packet is queued.
	 */
	private fun reduceDiagnosticsSession(
		state: ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting,
		previous: Packet?,
		current: Packet
	) = if (previous?.type == current.type) {
		/**
		 * A reply whose type matches the frame sent ends the wait, and the batch returns to
		 * TransactionAuthBatch with the reply's bytes added to responses. Queued commands,
		 * approval and onHold are kept. Example: responses [r1] plus a matching reply with bytes
		 * r2 gives TransactionAuthBatch with responses [r1, r2].
		 */
		ReaderStateMachine.ReaderState.TransactionAuthBatch(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.descriptors,
			state.responses + current.bytes,
			state.commands,
			state.approval,
			state.onHold
		)
	} else {
		// A reply of another type is queued in commands and the state stays waiting. Because the
		// new state is again TransactionAuthBatchWaiting, transition sends no command for it.
		ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.descriptors,
			state.responses,
			state.commands + current,
			state.onHold,
			approval = state.approval
		)
	}

	/**
	 * Switches to ready from a configured or waiting-for-amount state.
	 */
	private fun withCardholderResult(state: ReaderState, action: Action2.SetReady) = when (state) {
		is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToReady(
			state.card,
			state.session,
			state.result,
			action.reason
		)

		is ReaderStateMachine.ReaderState.WaitingForAmount -> ReaderStateMachine.ReaderState.SwitchingToReady(
			state.card,
			state.session,
			state.result,
			action.reason
		)

		is ReaderStateMachine.ReaderState.SwitchingToReady,
		is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> state

		else -> failUnsupported(state, action)
	}

	/**
	 * Online PIN entry answered: the transaction now needs authorization.
	 */
	private fun onCommand0483(state: ReaderState, packet: Packet) = when (state) {
		is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.TransactionAuthRequired(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			listOf(packet.bytes)
		)

		is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader -> ReaderStateMachine.ReaderState.TransactionAuthRequired(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			listOf(packet.bytes),
			cardRemoved = true
		)

		is ReaderStateMachine.ReaderState.TransactionValidating,
		is ReaderStateMachine.ReaderState.TransactionValidated -> state

		else -> throw UnexpectedCommandError(state, packet)
	}

	/**
	 * Marks the validating transaction as validated when the transaction ids match; the batch that ran the approving
	 * backend's commands holds the approval until the reader's final answer (as V1), which validates it.
	 */
	private fun withTransactionSigned(state: ReaderState, action: Action2.SetTransactionValidated) = when (state) {
		is ReaderStateMachine.ReaderState.TransactionAuthBatch, is ReaderStateMachine.ReaderState.TransactionAuthBatchStandby ->
			if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproveOnHold(
				state.card, state.session, state.result, state.transaction, state.transactionConfig, action.request, false
			) else state
		is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.TransactionValidated(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			action.request,
			state.needsSignature
		) else state

		else -> state
	}

	/**
	 * Payment app selected, continue with the extended application selection.
	 */
	private fun onCommand0407(state: ReaderState, packet: Packet) = if (packet.isValid && packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.SelectingPaymentApp -> ReaderStateMachine.ReaderState.SelectingExtApplication(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.context
		)

		else -> throw UnexpectedCommandError(state, packet)
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * Switches a configured reader to updating.
	 */
	private fun withErrorResult(state: ReaderState, action: Action2.SetUpdating) = when (state) {
		is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToUpdating(
			state.card,
			state.session,
			state.result,
			action.message
		)

		else -> failUnsupported(state, action)
	}

	/**
	 * A single byte response is stored in the PIN entry state.
	 */
	private fun onCommand049F(state: ReaderState, packet: Packet) = if (packet.status == 0 && packet.size == 1) {
		// The size check above guarantees exactly one byte. That byte becomes the pinStatusByte of
		// the rebuilt PIN state, whose other fields are copied unchanged. A reply with a failing
		// status or any other size disconnects instead.
		val digits = packet[0]

		// Only the two PIN entry states and their two app-canceled forms take the byte. Any other
		// state throws UnexpectedCommandError out of the reducer.
		when (state) {
			is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntrance(
				state.card,
				state.session,
				state.result,
				state.transaction,
				digits,
				state.transactionConfig,
				state.context
			)

			is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
				state.card,
				state.session,
				state.result,
				state.transaction,
				digits,
				state.transactionConfig
			)

			is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.PinEntranceCanceledByApp(
				state.card,
				state.session,
				state.result,
				state.transaction,
				digits,
				state.transactionConfig,
				state.context
			)

			is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp(
				state.card,
				state.session,
				state.result,
				state.transaction,
				digits,
				state.transactionConfig
			)

			else -> throw UnexpectedCommandError(state, packet)
		}
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * Validation of the matching transaction failed.
	 */
	private fun withPinEntered(state: ReaderState, action: Action2.SetValidationFailed) = when (state) {
		is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) if (state.needsSignature) ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			action.cause
		) else ReaderStateMachine.ReaderState.TransactionDeclined(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			action.cause
		) else state

		else -> state
	}

	/**
	 * PIN entry was canceled by the reader.
	 */
	private fun onCommand049C(state: ReaderState, packet: Packet) = if (packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntranceCanceledByReader(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.pinStatusByte,
			state.transactionConfig,
			state.context
		)

		is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.pinStatusByte,
			state.transactionConfig
		)

		is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> state

		else -> state
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * Switches to waiting for amount from a configured or ready state.
	 */
	private fun withCancelRequest(state: ReaderState, action: Action2.SetWaitingForAmountAction) = when (state) {
		is ReaderStateMachine.ReaderState.Configured -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
			state.card,
			state.session,
			state.result,
			action.id
		)

		is ReaderStateMachine.ReaderState.Ready -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
			state.card,
			state.session,
			state.result,
			action.id
		)

		is ReaderStateMachine.ReaderState.SwitchingToReady,
		is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> state

		else -> failUnsupported(state, action)
	}

	/**
	 * Starts PIN entry, or handles the result of an entered PIN.
	 */
	private fun onCommand049A(state: ReaderState, packet: Packet) = if (packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.transactionConfig,
			state.context
		)

		is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.transactionConfig,
			state.context
		)

		is ReaderStateMachine.ReaderState.SelectingExtApplication -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.transactionConfig,
			state.context
		)

		is ReaderStateMachine.ReaderState.OnlinePinEntranceRequested -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.transactionConfig
		)

		is ReaderStateMachine.ReaderState.PinEntrance -> when (readRetryStatus(packet)) {
			// readRetryStatus reads the reply. Retry gives WrongPinEntered with false, and a later
			// reply routed to onCommand0484 restarts PIN entry with a status byte of 0.
			AttemptState.Retry -> ReaderStateMachine.ReaderState.WrongPinEntered(
				state.card,
				state.session,
				state.result,
				state.transaction,
				false,
				state.transactionConfig,
				state.context
			)

			// LastAttempt gives the same state with true. Any other reading restarts PinEntrance
			// at once with status byte 0, so a result that is neither kind of wrong PIN keeps the
			// cardholder in PIN entry.
			AttemptState.LastAttempt -> ReaderStateMachine.ReaderState.WrongPinEntered(
				state.card,
				state.session,
				state.result,
				state.transaction,
				true,
				state.transactionConfig,
				state.context
			)

			else -> ReaderStateMachine.ReaderState.PinEntrance(
				state.card,
				state.session,
				state.result,
				state.transaction,
				0,
				state.transactionConfig,
				state.context
			)
		}
		else -> throw UnexpectedCommandError(state, packet)
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * Moves the matching transaction to card removal with the approval message.
	 */
	private fun withCardDetected(state: ReaderState, action: Action2.ShowApprovedMessage) = when {
		// Only TransactionApproved for the same transaction id reaches RemoveCard, with no card
		// details and with the action's message. Any other state or a stale id is left unchanged
		// rather than passed to failUnsupported, so this action never throws.
		state is ReaderStateMachine.ReaderState.TransactionApproved -> if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.RemoveCard(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			null,
			action.message
		) else state
		else -> state
	}

	/**
	 * After a wrong PIN, PIN entry starts again.
	 */
	private fun onCommand0484(state: ReaderState, packet: Packet) = if (packet.status != 0) ReaderStateMachine.ReaderState.Disconnecting else when (state) {
		is ReaderStateMachine.ReaderState.WrongPinEntered -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.transactionConfig,
			state.context
		)

		else -> state
	}

	/**
	 * Shows the gratuity error for the matching transaction, any other state or transaction is not supported.
	 */
	private fun withTransactionCancelled(state: ReaderState, action: Action2.ShowGratuityErrorMessage) = when (state) {
		is ReaderStateMachine.ReaderState.GratuityTypeNotSupported -> if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.gratuity,
			action.message,
			null,
			action.error
		) else failUnsupported(state, action)

		else -> failUnsupported(state, action)
	}

	/**
	 * Applications received, switch to payment app selection.
	 */
	private fun onCommand04A6(state: ReaderState, packet: Packet) = if (packet.isValid && packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.SelectPaymentApp(
			state.card,
			state.session,
			state.result,
			state.transaction,
			readEntries(packet).map { it.name },
			state.transactionConfig,
			state.context
		)

		else -> throw UnexpectedCommandError(state, packet)
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * The matching declined transaction was canceled.
	 */
	private fun withTransactionCompleted(state: ReaderState, action: Action2.ShowPaymentCanceledMessage) = when (state) {
		is ReaderStateMachine.ReaderState.TransactionDeclined -> if (state.transaction.id == action.transactionId) if (state.detached) ReaderStateMachine.ReaderState.ShowingPaymentCanceledMessage(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			null,
			action.message
		) else ReaderStateMachine.ReaderState.TransactionCanceled(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.cause
		) else state

		else -> state
	}

	/**
	 * Command acknowledged, move on to the state that follows.
	 */
	private fun onCommand0403(state: ReaderState, packet: Packet) = when (state) {
		is ReaderStateMachine.ReaderState.ResetState -> ReaderStateMachine.ReaderState.Unknown
		is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.pinStatusByte,
			state.transactionConfig,
			state.context
		)

		is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.pinStatusByte,
			state.transactionConfig
		)

		is ReaderStateMachine.ReaderState.ShowingCardMessage -> ReaderStateMachine.ReaderState.CardMessageShown(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.options
		)

		is ReaderStateMachine.ReaderState.ShowingMessage -> ReaderStateMachine.ReaderState.MessageShown(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.message,
			state.options
		)

		is ReaderStateMachine.ReaderState.MessageShown -> state

		else -> throw UnexpectedCommandError(state, packet)
	}

	/**
	 * The card left in the reader after the approval: the matching payment shows the action's text on the reader (as V1, V2).
	 */
	private fun withPaymentStarted(state: ReaderState, action: Action2.ShowRemoveCardMessage) = if (state is ReaderStateMachine.ReaderState.RemoveCard && state.transaction.id == action.event.id) ReaderStateMachine.ReaderState.ShowingRemoveCardMessage(
		state.card,
		state.session,
		state.result,
		state.transaction,
		state.transactionConfig,
		state.cardDetails,
		action.event.status
	) else state

    // Turns a reader state and an incoming command, or a payment action, into the next reader state.

    private fun onCommand0482(state: ReaderState, command: Packet): ReaderState =
        when (state) {
            is ReaderState.ResetState -> state
            is ReaderState.TransactionInitialized ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command, CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.TransactionMessageFromReader ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command, CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.SelectPaymentApp ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command, CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.SelectingPaymentApp ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command, CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.SelectingExtApplication ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command, CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.PinEntrance ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.PinEntranceCanceledByReader ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    readPaymentMethod(command),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.OnlinePinEntrance ->
                ReaderState.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    listOf(command.bytes),
                    false
                )
            is ReaderState.OnlinePinEntranceCanceledByReader ->
                ReaderState.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.withCancelled(),
                    state.transactionConfig,
                    listOf(command.bytes),
                    false
                )
            is ReaderState.TransactionAuthBatchDone ->
                ReaderState.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    listOf(command.bytes),
                    false
                )
            is ReaderState.TransactionCanceling -> ReaderState.TransactionCanceling(
                state.card, state.session, state.result, state.transaction, state.cause,
                state.shouldRetry, command
            )
            is ReaderState.TransactionCanceled ->
                ReaderState.TransactionCompleted(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    null,
                    state.cause
                )
            is ReaderState.TransactionStoppingToSelectAccessibilityMode ->
                ReaderState.SelectingAccessibilityMode(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    state.mode,
                    state.options
                )
            is ReaderState.SelectingAccessibilityMode,
            is ReaderState.TransactionValidating,
            is ReaderState.TransactionValidated -> state
            is ReaderState.TransactionAuthFastContactlessApproveOnHold -> ReaderState.TransactionValidated(
                state.card, state.session, state.result, state.transaction, state.transactionConfig, state.approval, false
            )
            is ReaderState.TransactionAuthRequired -> {
                // A zero status is not expected while authorization is required and throws
                // UnexpectedCommandError; only a failing status goes on.
                if (command.status == 0) throw UnexpectedCommandError(state, command)
                // The failing packet is kept as the response. If an authorizer batch for the same
                // transaction arrives next, applyConfigUpdate moves to TransactionValidating with
                // this packet's bytes. If the authorizer fails instead, applyStartAction completes
                // the payment with the cause.
                ReaderState.TransactionAuthCanceled(
                    state.card, state.session, state.result, state.transaction.withCancelled(),
                    state.transactionConfig, command
                )
            }
            else -> throw UnexpectedCommandError(state, command)
        }

    /**
     * Only CardIsRemoved for the same transaction moves to ShowingThankYouMessage, with no card
     * details and with the action's message. The state's entry in transition sends that message in
     * a 0x501 frame; the reply through onCommand0501 gives ThankYouMessageShown, which
     * CompleteTransaction ends. Any other state or id is left unchanged without error.
     */
    private fun applyTransactionAction(
        state: ReaderState,
        action: Action2.ShowThankYouMessage
    ): ReaderState = when {
        state is ReaderState.CardIsRemoved &&
            state.transaction.id == action.transactionId ->
            ReaderState.ShowingThankYouMessage(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                null,
                action.message
            )
        else -> state
    }

    /**
     * A failing status is ignored here rather than disconnecting. Only TransactionInitialized gets
     * the UseAnotherCard prompt. A TransactionMessageFromReader that already shows a prompt keeps
     * it, unlike in onCommand81A2, which replaces it.
     */
    private fun onCommand81A1(
        state: ReaderState,
        command: Packet
    ): ReaderState =
        if (command.status != 0) state else when (state) {
            is ReaderState.TransactionInitialized ->
                ReaderState.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    PaymentAction.CardPrompt.UseAnotherCard,
                    state.transactionConfig,
                    state.context
                )
            else -> state
        }

    /**
     * A transaction can start from Ready, WaitingForAmount or the update states UpdateStarted,
     * UpdateFailed and UpdateBatch, keeping card, session and result. UpdateBatching instead
     * records the transaction and keeps batching; reduceUpdateSession starts the transaction once
     * the pending update reply arrives. Anything else goes to failUnsupported.
     */
    private fun applyFinishAction(
        state: ReaderState,
        action: Action2.StartTransactionAction
    ): ReaderState = when (state) {
        is ReaderState.Ready ->
            ReaderState.TransactionStarted(
                state.card, state.session, state.result, action.transaction
            )
        is ReaderState.WaitingForAmount ->
            ReaderState.TransactionStarted(
                state.card, state.session, state.result, action.transaction
            )
        is ReaderState.UpdateStarted ->
            ReaderState.TransactionStarted(
                state.card, state.session, state.result, action.transaction
            )
        is ReaderState.UpdateFailed ->
            ReaderState.TransactionStarted(
                state.card, state.session, state.result, action.transaction
            )
        is ReaderState.UpdateBatch ->
            ReaderState.TransactionStarted(
                state.card, state.session, state.result, action.transaction
            )
        is ReaderState.UpdateBatching -> ReaderState.UpdateBatching(
            state.card, state.session, state.result, state.batch, action.transaction, state.command
        )
        else -> failUnsupported(state, action)
    }

    /**
     * As in onCommand81A1, a failing status is ignored. Here, though, InsertCard is set both from
     * TransactionInitialized and over any prompt TransactionMessageFromReader already shows, so it
     * replaces UseAnotherCard or OnDeviceCVMRequired.
     */
    private fun onCommand81A2(
        state: ReaderState,
        command: Packet
    ): ReaderState =
        if (command.status != 0) state else when (state) {
            is ReaderState.TransactionInitialized ->
                ReaderState.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    PaymentAction.CardPrompt.InsertCard,
                    state.transactionConfig,
                    state.context
                )
            is ReaderState.TransactionMessageFromReader ->
                ReaderState.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    PaymentAction.CardPrompt.InsertCard,
                    state.transactionConfig,
                    state.context
                )
            else -> state
        }

    /**
     * Only TransactionCompleted goes back to FetchingBatteryStats, whose constructor takes result
     * before session. Its entry in transition sends the battery request again. onTerminalInfo then
     * moves that state to FetchingCardPresenceStats, and onCardPresence moves it on to Configured.
     */
    private fun applyEjectedAction(
        state: ReaderState,
        action: Action2.StopTransaction
    ): ReaderState = when (state) {
        is ReaderState.TransactionCompleted -> ReaderState.FetchingBatteryStats(
            state.card, state.result, state.session
        )
        else -> failUnsupported(state, action)
    }

    private fun reduceUpdateSession(
        state: ReaderState.UpdateBatching,
        previousCommand: Packet?,
        command: Packet
    ): ReaderState {
        // A reply whose type differs from the frame sent leaves the batching state unchanged, so
        // only the answer to the pending update frame is counted.
        return if (previousCommand?.type == command.type) {
            val currentState = state.session.subtype
            // The session must already be InProgress, which reduceRefreshAction sets from
            // Preparing. Any other subtype breaks that order and throws an AssertionError out of
            // the reducer.
            if (currentState !is ReaderUpdateStatus.InProgress) {
                throw AssertionError("Not expected update state [$currentState] for current state [$state]")
            }

            // The reply's bytes are appended to sentPackets, one entry per answered frame: after
            // replies b1 and b2 the list is [b1, b2]. steps and reader are copied unchanged.
            val bytes = currentState.sentPackets + command.bytes
            val updateState = ReaderUpdateStatus.InProgress(
                bytes, currentState.steps, currentState.reader
            )
            // Only the update subtype changes; the entry method and reader state of the old
            // session carry into the new one.
            val updateSession = ReaderConfigs.create(
                state.session, state.session.entryMethod, updateState, state.session.readerState
            )
            // A transaction recorded while batching (see applyFinishAction) starts now with the
            // updated session. Without one, the machine returns to UpdateBatch to wait for the
            // next UpdateRunCommand.
            if (state.transaction != null) {
                ReaderState.TransactionStarted(
                    state.card,
                    updateSession,
                    state.result,
                    state.transaction
                )
            } else {
                ReaderState.UpdateBatch(
                    state.card,
                    updateSession,
                    state.result
                )
            }
        } else {
            state
        }
    }

    /**
     * A validated payment, or one whose signature was collected, becomes TransactionApproved for
     * the same transaction id, with the action's request as approval and a null last field. A
     * stale id keeps the state. Any other state goes to failUnsupported and throws while the
     * reader is active.
     */
    private fun applyTransactionResult(
        state: ReaderState,
        action: Action2.TransactionApprovedAction
    ): ReaderState =
        when (state) {
            is ReaderState.TransactionValidated ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.TransactionApproved(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        action.request,
                        null
                    )
                } else state
            is ReaderState.SignatureCollected ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.TransactionApproved(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        action.request,
                        null
                    )
                } else state
            else ->
                failUnsupported(state, action)
        }

    /**
     * Defers the action to the dispatcher instead of applying it inside transition. The action is
     * reduced later against whatever state is current then, so it may find the state already moved
     * on and be ignored or rejected by its handler.
     */
    private fun postAction(action: Action2) {
        scope.post {
            applyAction(action)
        }
    }

    /**
     * Both cases require the same transaction id; any other state or id is left unchanged without
     * error.
     */
    private fun applyConfigUpdate(state: ReaderState, action: Action2.TransactionAuthorizerBatch): ReaderState =
        when {
            // An authorization that the reader already canceled goes to TransactionValidating. It
            // carries the action's context, the bytes of the failing reply kept by onCommand0482,
            // and false as its last flag.
            state is ReaderState.TransactionAuthCanceled &&
                state.transaction.id == action.transactionId ->
                ReaderState.TransactionValidating(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.context,
                    listOf(state.response.bytes),
                    false
                )
            // A pending authorization starts the authorizer batch. The payloads become
            // descriptors, responses and queued commands start empty, and the request and result
            // are held as approval and onHold; advanceToCompleted carries both into the waiting
            // state.
            state is ReaderState.TransactionAuthRequired &&
                state.transaction.id == action.transactionId ->
                ReaderState.TransactionAuthBatch(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.context,
                    action.payloads,
                    emptyList(),
                    emptyList(),
                    action.request,
                    action.result
                )
            else -> state
        }

    /**
     * Leaving accessibility selection without a mode restarts the same transaction from
     * TransactionStarted with its accessibility unchanged. applyTransactionUpdate, by contrast,
     * restarts it with the chosen mode. Another state or id is left unchanged.
     */
    private fun applyCancelAction(
        state: ReaderState,
        action: Action2.CancelAccessibilityModeConfiguration
    ): ReaderState = when {
        state !is ReaderState.SelectingAccessibilityMode -> state
        state.transaction.id != action.transactionId -> state
        else -> ReaderState.TransactionStarted(
            state.card, state.session, state.result, state.transaction
        )
    }

    /**
     * The action's transaction id is not compared, so any batch in progress finishes.
     * TransactionAuthBatchDone's entry then replays the replies that TransactionAuthBatch or
     * TransactionAuthBatchStandby had queued. OnlinePinEntrance and an already finished batch
     * ignore the action; other states go to failUnsupported.
     */
    private fun applyCompletion(
        state: ReaderState,
        action: Action2.TransactionAuthorizerBatchDone
    ): ReaderState =
        when (state) {
            is ReaderState.TransactionAuthBatch ->
                ReaderState.TransactionAuthBatchDone(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            is ReaderState.TransactionAuthBatchStandby ->
                ReaderState.TransactionAuthBatchDone(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            is ReaderState.OnlinePinEntrance -> state
            is ReaderState.TransactionAuthBatchDone -> state
            else -> failUnsupported(state, action)
        }

    /**
     * Only CancelingGratuity for the same transaction completes. A wrong state and a stale id both
     * go to failUnsupported, which throws while the reader is active.
     */
    private fun applyConfirmResult(
        state: ReaderState,
        action: Action2.CancelGratuity
    ): ReaderState =
        if (state !is ReaderState.CancelingGratuity) failUnsupported(
            state,
            action
        ) else if (state.transaction.id != action.transactionId) {
            failUnsupported(state, action)
        } else {
            // The gratuity is cancelled on the transaction the completed state then carries, so
            // it must run before the state is built.
            val transaction = state.transaction.withTip(null)
            // The completed state carries the transaction without its tip, no transaction config,
            // and the action's cause.
            ReaderState.TransactionCompleted(
                state.card,
                state.session,
                state.result,
                transaction,
                null,
                action.cause
            )
        }

    /**
     * States that are not PaymentState, or that belong to another transaction id, are left
     * unchanged.
     */
    private fun applyStartAction(
        state: ReaderState,
        action: Action2.TransactionAuthorizerFailed
    ): ReaderState = if (state !is PaymentStateBase) state else when {
        // A failure for another transaction is ignored.
        state.transaction.id != action.transactionId -> state
        // && binds tighter than ||, so this reads as "a required authorization whose card was
        // removed, or any TransactionAuthCanceled". Those complete at once with the cause. Every
        // other matching payment state goes to TransactionCanceling with shouldRetry true and no
        // response, and that state's entry sends 0x403.
        state is ReaderState.TransactionAuthRequired && state.cardRemoved ||
            state is ReaderState.TransactionAuthCanceled -> ReaderState.TransactionCompleted(
            state.card, state.session, state.result, state.transaction, state.transactionConfig,
            action.cause
        )
        else -> ReaderState.TransactionCanceling(
            state.card, state.session, state.result, state.transaction, action.cause,
            true, null
        )
    }

    /*
     * Reducer over ReaderState: each handler maps the current state and one Action2 to the next state.
     * An action that does not apply is either ignored, by returning the state unchanged, or passed to
     * failUnsupported. Which of the two happens differs per action.
     */

    private val context: SequenceGenerator get() = sequenceGenerator

    /**
     * Returns the same holder as state; getState() hands it out through this getter.
     */
    private val stateHolder: MutableValue<card.reader.ReaderState> get() = state

    /**
     * Always returns the one transportObserver, so the object transition removes is the object it
     * registered.
     */
    private val stateHolder2: Observer<SocketController.ConnectionState> get() = transportObserver


    // Moves a payment in progress to its failure state, but only when the failure belongs to its transaction.
    private fun onTransactionUpdated(state: ReaderState, action: Action2.CancelTransaction): ReaderState {
        // next starts as the state itself, so a payment state that none of the branches below
        // lists keeps its state without error.
        var next = state
        if (state !is PaymentState) {
            // Only payment states carry a transaction to compare; anything else ignores the
            // cancel.
            return state
        }
        if (state.transaction.id != action.transactionId) {
            // A cancel for another transaction is ignored.
            return state
        }
        // Before the reader runs the transaction (TransactionStarted, HasFinalAmount, HasDescriptors)
        // the payment is declined at once, detached from the reader.
        if (state is State.TransactionStarted) {
            // detached is true, so a later ShowPaymentCanceledMessage for this id goes through
            // withTransactionCompleted to ShowingPaymentCanceledMessage, which shows the message
            // on the reader, instead of to TransactionCanceled.
            next = State.TransactionDeclined(state.card, state.session, state.result, state.transaction, null, action.cause, true)
        } else if (state is State.TransactionInitialized) {
            // Once the reader runs the transaction, it is asked to cancel it (0x403): the state
            // becomes TransactionCanceling with the reason, without a retry.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.HasFinalAmount) {
            // Same detached decline as for TransactionStarted, with no transaction config.
            next = State.TransactionDeclined(state.card, state.session, state.result, state.transaction, null, action.cause, true)
        } else if (state is State.TransactionMessageFromReader) {
            // The canceling state keeps the transaction config this state held, with shouldRetry
            // false and no reply recorded yet. A reply routed to onCommand0482 later records
            // itself as the response.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.SelectingPaymentApp) {
            // Same as for TransactionMessageFromReader: the reader is asked to stop with 0x403,
            // with no retry.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.HasDescriptors) {
            // Declined detached with no config, as for TransactionStarted and HasFinalAmount.
            next = State.TransactionDeclined(state.card, state.session, state.result, state.transaction, null, action.cause, true)
        } else if (state is State.WaitingForGratuity) {
            // A cancel during tipping first cancels the gratuity prompt.
            next = State.CancelingGratuity(state.card, state.session, state.result, state.transaction, state.gratuity, action.cause)
        } else if (state is State.TransactionInitializing) {
            // Unlike the three other detached declines, this one keeps the transaction config that
            // the initializing state holds.
            next = State.TransactionDeclined(state.card, state.session, state.result, state.transaction, state.transactionConfig, action.cause, true)
        } else if (state is State.SelectPaymentApp) {
            // With the payment app list offered, the reader is asked to stop without retry.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.SelectingExtApplication) {
            // Extended application selection stops the same way.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.TransactionAuthBatch) {
            // Only TransactionAuthBatch is listed. The standby and waiting batch states fall
            // through and keep their state.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.PinEntrance) {
            // PIN entry is canceled on the reader first; the PIN states keep their data.
            next = State.PinEntranceCanceledByApp(state.card, state.session, state.result, state.transaction, state.pinStatusByte, state.transactionConfig, state.context)
        } else if (state is State.OnlinePinEntrance) {
            // The online PIN state is canceled the same way but without a context. Neither PIN
            // cancel state keeps the action's cause. The 0x403 sent on entry is answered through
            // onCommand0403, which restores the PIN entry state with the same status byte.
            next = State.OnlinePinEntranceCanceledByApp(state.card, state.session, state.result, state.transaction, state.pinStatusByte, state.transactionConfig)
        } else if (state is State.TransactionAuthRequired) {
            // From authorization onward, the reader is asked to stop with the cause and no retry.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.TransactionValidating) {
            // Validation in progress stops the same way.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.TransactionValidated) {
            // Even a validated payment is stopped on the reader when the cancel matches its
            // transaction.
            next = State.TransactionCanceling(
                state.card, state.session, state.result, state.transaction,
                action.cause, false, null, state.transactionConfig
            )
        } else if (state is State.SignatureCollecting) {
            // A cancel while the signature is collected declines the payment.
            next = State.TransactionDeclined(state.card, state.session, state.result, state.transaction, state.transactionConfig, action.cause)
        }
        // A state that the chain does not list, for example SignatureCollected or
        // TransactionApproved, leaves here unchanged.
        return next
    }

    private fun advanceAuthorization(state: ReaderState, action: Action2.ConfigurationBatchResultAction): ReaderState {
        // The reader answered the configuration batch: the results wait for the registry, stamped
        // with the time they arrived. Any other state goes to failUnsupported.
        return if (state is State.ConfigurationBatch) {
            // ConfigurationResult keeps the card, the configuration, the arrival time from
            // System.currentTimeMillis() and the action's id. From there, startAuthorization can
            // start another batch, reduceFinishAction can finish, or applyDecision can move to the
            // update check.
            State.ConfigurationResult(state.card, state.configuration, System.currentTimeMillis(), action.id)
        } else {
            failUnsupported(state, action)
        }
    }

    /**
     * Unlike ignoreUnlessActive, this also sends inactive states such as Connecting or
     * AttachedToTransport to Disconnecting, and Disconnecting itself stays Disconnecting.
     */
    private fun applyCommandNotSent(state: ReaderState, action: Action2.CommandNotSent): ReaderState {
        // Disconnected and the approved message stay as they are. Every other state, including
        // finished or failed ones, disconnects.
        return if (state !is State.Disconnected && state !is State.DisplayApprovedMessage) State.Disconnecting else state
    }

    /**
     * The transaction id is not compared; only TransactionValidating qualifies.
     * SignatureCollecting holds the request as approval along with the action's signature. Its
     * entry sends a 0x501 frame with the state's message, or with empty text when that message is
     * null.
     */
    private fun applyPaymentDetails(state: ReaderState, action: Action2.TransactionRequireSignature): ReaderState {
        return if (state is State.TransactionValidating) {
            State.SignatureCollecting(
                state.card, state.session, state.result, state.transaction, state.transactionConfig,
                action.request, action.signature
            )
        } else {
            failUnsupported(state, action)
        }
    }

    /**
     * Inactive states ignore the timeout, so a link still being set up or already going down is
     * not pushed to Disconnecting again. DisplayApprovedMessage is kept, as in
     * applyCommandNotSent.
     */
    private fun ignoreUnlessActive(state: ReaderState, action: Action2.CommandTimeoutAction): ReaderState {
        // Same rule as a command not sent, but only while the reader is active.
        return if (isActive(state) && state !is State.DisplayApprovedMessage) State.Disconnecting else state
    }

    private fun applySignatureStep(state: ReaderState, action: Action2.TransactionSignatureCollected): ReaderState {
        var next = state
        if (state is State.SignatureCollecting) {
            // A signature for another transaction is ignored. The last argument is false here,
            // while a transport drop rebuilds SignatureCollected with true.
            if (state.transaction.id == action.transactionId) {
                // The collected state keeps the approval and options of SignatureCollecting and
                // adds the card records from the action.
                next = State.SignatureCollected(
                    state.card, state.session, state.result, state.transaction, state.transactionConfig,
                    state.approval, state.options, action.records, false
                )
            }
        }
        return next
    }

    private fun applyCardConfirmation(state: ReaderState, action: Action2.TransactionValidationRestart): ReaderState {
        var next = state
        // A restart for any other state or transaction is ignored without error.
        if (state is State.TransactionAuthDeclined) {
            if (state.transaction.id == action.transaction.id) {
                // An approval already held goes on as approved with the reason; without one the
                // payment starts again from the final amount with the restarted transaction.
                next = if (state.approval != null) {
                    // TransactionAuthFastContactlessApproved keeps the config and approval and
                    // records the action's cause.
                    State.TransactionAuthFastContactlessApproved(
                        state.card, state.session, state.result, state.transaction, state.transactionConfig,
                        state.approval, action.cause
                    )
                } else {
                    // HasFinalAmount takes the restarted transaction from the action and drops
                    // config and approval. From there, applyPinResult or applyAbort fetch
                    // descriptors again.
                    State.HasFinalAmount(state.card, state.session, state.result, action.transaction)
                }
            }
        }
        return next
    }

    private fun applySignatureFailure(state: ReaderState, action: Action2.TransactionSignatureFailed): ReaderState {
        var next = state
        // Matches the signature step, so a decline fails the payment while the signature of the
        // same transaction is collected.
        if (state is State.SignatureCollecting) {
            if (state.transaction.id == action.transactionId) {
                // TransactionDeclined keeps the transaction config here and leaves detached at its
                // default.
                next = State.TransactionDeclined(
                    state.card, state.session, state.result, state.transaction, state.transactionConfig,
                    action.cause
                )
            }
        }
        return next
    }

    private fun applyTransactionMetadata(state: ReaderState, action: Action2.ConfigurationStartAction): ReaderState {
        var next = state
        // Any other state ignores the start, so a second ConfigurationStartAction during
        // configuration changes nothing.
        if (state is State.NotConfigured) {
            // Each configuration starts from the reader as read, with the name and terminal
            // configuration the registry chose.
            next = State.ConfigurationStarting(state.card, action.id, action.config)
        }
        return next
    }

    /**
     * Only TransactionConfirmedByReader for the same transaction moves on. Unlike most id checks
     * in this class, a stale id is passed to failUnsupported and throws while the reader is
     * active.
     */
    private fun handleTransactionRequest(state: ReaderState, action: Action2.RequestAuth): ReaderState {
        var next = state
        if (state is State.TransactionConfirmedByReader) {
            if (state.transaction.id == action.transactionId) {
                // The card data goes to authorization with the context and payloads of the request.
                return State.TransactionAuthRequired(
                    state.card, state.session, state.result, state.transaction, action.config,
                    action.payloads
                )
            }
            next = failUnsupported(state, action)
        } else {
            next = failUnsupported(state, action)
        }
        return next
    }

    private fun applyDecision(state: ReaderState, action: Action2.ConfigurationDoneAction): ReaderState {
        // A finished configuration checks for a software update next (the update registry's
        // SoftwareUpdateEvent), with a fresh session. Outside the configuration states the action is ignored.
        val session = ReaderConfigs.createFromDefaults(card.reader.ReaderSession.HOLDER, null, null, null, 7, null)
        return if (state is State.ConfigurationStarted) {
            // FetchUpdateDescriptors keeps the card, the new session and the action's entry as its
            // result. An UpdateDescriptorsBatchAction or UpdateDescriptorsDoneAction moves it on.
            State.FetchUpdateDescriptors(state.card, session, action.entry)
        } else if (state is State.ConfigurationBatch) {
            State.FetchUpdateDescriptors(state.card, session, action.entry)
        } else if (state is State.ConfigurationResult) {
            State.FetchUpdateDescriptors(state.card, session, action.entry)
        } else if (state is State.ConfigurationCommunicationFinished) {
            State.FetchUpdateDescriptors(state.card, session, action.entry)
        } else {
            state
        }
    }

    /**
     * The accessibility mode chosen during the payment goes onto the transaction, which starts
     * again with it. A mode for another transaction leaves the state unchanged.
     */
    private fun applyTransactionUpdate(state: ReaderState, action: Action2.ConfigureAccessibilityMode): ReaderState {
        // The contrast option comes with the action here, so effectMapper is not consulted, unlike
        // in reduceAccessibilityMode.
        if (state is State.SelectingAccessibilityMode && state.transaction.id == action.transactionId) {
            return State.TransactionStarted(
                state.card, state.session, state.result,
                state.transaction.withAccessibility(action.mode, action.configuration)
            )
        }
        return state
    }

    /**
     * A freshly attached machine learns the link is down and connects it. A rebooting reader
     * applies its update while the link is down. A validated or approved payment completes
     * detached from the reader, and a collected signature is rebuilt with true. Every remaining
     * state, payment or not, collapses to Disconnected and loses its data.
     */
    private fun resumeTransaction(state: ReaderState, action: Action2.TransportDisconnectedAction): ReaderState {
        return if (state is State.AttachedToTransport) {
            // Only the reader's name is carried. Connecting's entry dispatches Connect, and
            // transition throws unless the previous state is AttachedToTransport or
            // UpdateApplying.
            State.Connecting(name)
        } else if (state is State.Ready) {
            State.Disconnected
        } else if (state is State.UpdateRebooting) {
            // UpdateApplying keeps card, session and result. UpdateReconnect then moves it to
            // UpdateReconnecting, whose entry connects again.
            State.UpdateApplying(state.card, state.session, state.result)
        } else if (state is State.TransactionValidated) {
            // Its entry posts TransportDisconnectedAction once; that action then reaches the final
            // branch here and gives Disconnected.
            State.TransactionCompletedDetachedFromReader(
                state.card, state.session, state.result, state.transaction, state.transactionConfig,
                state.approval
            )
        } else if (state is State.SignatureCollected) {
            // transition has no branch for SignatureCollected, so the rebuild sends nothing; a
            // further disconnect rebuilds it again with true.
            State.SignatureCollected(
                state.card, state.session, state.result, state.transaction, state.transactionConfig,
                state.approval, state.label, state.signature, true
            )
        } else if (state is State.TransactionApproved) {
            State.TransactionCompletedDetachedFromReader(
                state.card, state.session, state.result, state.transaction, state.transactionConfig,
                state.approval
            )
        } else {
            // Every other state, Ready included, becomes Disconnected and loses card, session and
            // transaction.
            State.Disconnected
        }
    }

    private fun startAuthorization(state: ReaderState, action: Action2.ConfigurationBatchAction): ReaderState {
        var next = state
        if (state is State.ConfigurationStarted) {
            // Each batch starts with no replies collected.
            next = State.ConfigurationBatch(state.card, state.configuration, action.messages, emptyList(), action.id)
        } else if (state is State.ConfigurationResult) {
            // From ConfigurationResult the next batch starts the same way, with an empty reply
            // list.
            next = State.ConfigurationBatch(state.card, state.configuration, action.messages, emptyList(), action.id)
        }
        return next
    }

    private fun resetState(state: ReaderState, action: Action2.TransportReadyAction): ReaderState {
        var next = state
        // Only the two connecting states react: the reader is reset (0x403) once the link is up.
        // A transport coming up in any other state changes nothing.
        if (state is State.Connecting) {
            // ResetState's entry sends 0x403 unless the state is re-entered. The reply through
            // onCommand0403 gives Unknown, where a SessionCommand may be sent and the terminal
            // info reply builds NotConfigured.
            next = State.ResetState
        } else if (state is State.UpdateReconnecting) {
            // After an update, the reconnect goes through the same reset.
            next = State.ResetState
        }
        return next
    }

    private fun startProcessing(state: ReaderState, action: Action2.ConfigurationFailed): ReaderState {
        var next = state
        // Any of the four configuration states fails into ConfigurationFailing. A failure in other
        // states is ignored, not rejected.
        if (state is State.ConfigurationStarting) {
            // ConfigurationFailing takes the action's error and message, and its entry sends the
            // message in a 0x501 frame. The reply through onCommand0501 gives ConfigurationFailed,
            // and SetNotConfiguredStateAction then returns to NotConfigured.
            next = State.ConfigurationFailing(state.card, action.configuration, action.message)
        } else if (state is State.ConfigurationBatch) {
            next = State.ConfigurationFailing(state.card, action.configuration, action.message)
        } else if (state is State.ConfigurationStarted) {
            next = State.ConfigurationFailing(state.card, action.configuration, action.message)
        } else if (state is State.ConfigurationResult) {
            next = State.ConfigurationFailing(state.card, action.configuration, action.message)
        }
        return next
    }

    private fun beginVerification(state: ReaderState, action: Action2.UpdateDescriptorsBatchAction): ReaderState {
        return if (state is State.FetchUpdateDescriptors) {
            // The update check starts a batch with the descriptor messages and no payloads.
            // Replies of the matching type are appended in reduceCommand, and sendIfConditionMet
            // lets UpdateCommand requests out in this state.
            State.FetchUpdateDescriptorsBatch(state.card, state.session, state.result, action.messages, emptyList(), action.id)
        } else if (state is State.ConfigurationFailing) {
            // A failing configuration still runs the update batch, keeping its error and taking
            // the messages as descriptors; reduceDataTransfer appends the replies.
            State.ConfigurationRetryScheduled(state.card, state.error, action.messages, emptyList(), action.id)
        } else {
            failUnsupported(state, action)
        }
    }

    private fun applyCardDetails(state: ReaderState, action: Action2.UpdateDescriptorsDoneAction): ReaderState {
        // The update descriptors arrived: the reader fetches them; after the update check, its result
        // (Skipped, or the update to prepare) goes on to the battery read as the session's subtype.
        // Elsewhere the action is rejected.
        val checked = ReaderConfigs.createFromDefaults(card.reader.ReaderSession.HOLDER, null, null, action.result, 3, null)
        return if (state is State.FetchUpdateDescriptors) {
            // Both fetch states give up their session for the checked one. FetchingBatteryStats
            // takes result before session, and its entry requests the battery status.
            State.FetchingBatteryStats(state.card, state.result, checked)
        } else if (state is State.FetchUpdateDescriptorsBatch) {
            State.FetchingBatteryStats(state.card, state.result, checked)
        } else if (state is State.ConfigurationFailing) {
            // The failing paths keep only the card and the update result.
            State.FetchingUpdateDescriptors(state.card, action.result)
        } else if (state is State.ConfigurationRetryScheduled) {
            State.FetchingUpdateDescriptors(state.card, action.result)
        } else {
            failUnsupported(state, action)
        }
    }

    private fun reprocessTransaction(state: ReaderState, action: Action2.UpdateDescriptorsFailedAction): ReaderState {
        // A failed update check fails the configuration (as V2); the action's id is the message shown.
        return if (state is State.FetchUpdateDescriptors) {
            // The descriptor error becomes the configuration error and the action's id becomes the
            // message, so ConfigurationFailing's entry shows the id text on the reader.
            State.ConfigurationFailing(state.card, action.error, action.id)
        } else if (state is State.FetchUpdateDescriptorsBatch) {
            State.ConfigurationFailing(state.card, action.error, action.id)
        } else if (state is State.ConfigurationFailing) {
            // The failure keeps the configuration error; the descriptor error gives the reason.
            State.ConfigurationAborted(state.card, state.error, action.error.toString())
        } else if (state is State.ConfigurationRetryScheduled) {
            State.ConfigurationAborted(state.card, state.error, action.error.toString())
        } else {
            failUnsupported(state, action)
        }
    }

    private fun applyPinResult(state: ReaderState, action: Action2.DescriptorFetcherBatchAction): ReaderState {
        // Descriptors for another state are rejected.
        if (state !is State.HasFinalAmount) {
            return failUnsupported(state, action)
        }
        // The transaction config starts null and the messages are held. sendIfConditionMet lets
        // ReaderUpdate.Single requests out only in this state, and SetHasDescriptorsAction then
        // gives HasDescriptors.
        return State.FetchDescriptorsBatchResult(
            state.card, state.session, state.result, state.transaction, null, action.messages
        )
    }

    private fun applyAbort(state: ReaderState, action: Action2.SetHasDescriptorsAction): ReaderState {
        // HasFinalAmount may skip the batch and reach HasDescriptors at once with no config; from
        // FetchDescriptorsBatchResult the config is kept.
        return if (state is State.HasFinalAmount) {
            State.HasDescriptors(state.card, state.session, state.result, state.transaction, null)
        } else if (state is State.FetchDescriptorsBatchResult) {
            State.HasDescriptors(state.card, state.session, state.result, state.transaction, state.transactionConfig)
        } else {
            failUnsupported(state, action)
        }
    }

    private fun abortOnError(state: ReaderState, action: Action2.UpdateRebootTimeout): ReaderState {
        // A reader that does not come back from its reboot is disconnected. Anywhere else the
        // timeout is ignored.
        return if (state is State.UpdateRebooting) State.Disconnecting else state
    }

    /**
     * AttachedToTransport's entry registers the transport observer and throws if entered from
     * itself. Attaching only from Initial or Disconnected keeps that from happening.
     */
    private fun ignoreAfterCompletion(state: ReaderState, action: Action2.ConnectAction): ReaderState {
        // Connecting attaches only a new or disconnected reader. In every other state it has no
        // effect.
        return if (state is State.Initial || state is State.Disconnected) State.AttachedToTransport else state
    }

    private fun advanceToCompleted(state: ReaderState, action: Action2.TransactionAuthorizerRunCommand): ReaderState {
        // TransactionAuthBatchWaiting's entry turns the stored pendingCommand into a frame with
        // the next sequence number. The matching reply, in reduceDiagnosticsSession, returns to
        // TransactionAuthBatch.
        return if (state is State.TransactionAuthBatch) {
            // The authorizer's command is sent while the batch waits for its reply.
            State.TransactionAuthBatchWaiting(
                state.card, state.session, state.result, state.transaction, state.transactionConfig,
                state.descriptors, state.responses, state.commands, state.onHold, action.command, state.approval
            )
        } else if (state is State.TransactionAuthBatchStandby) {
            // From Standby, onHold becomes null and approval is left at its default.
            State.TransactionAuthBatchWaiting(
                state.card, state.session, state.result, state.transaction, state.transactionConfig,
                state.descriptors, state.responses, state.commands, null, action.command
            )
        } else {
            failUnsupported(state, action)
        }
    }


    // Actions that arrive while the reader is active but in an unexpected state are a programming error.
    private fun failUnsupported(state: ReaderState, action: Action2): ReaderState {
        // Inactive states swallow the action, so events that arrive after the link went down do
        // not throw.
        if (isActive(state)) {
            throw UnsupportedActionError(state, action)
        }
        return state
    }

    private fun isActive(state: ReaderState): Boolean {
        // Only these four link states count as inactive. Initial and Invalid count as active, so
        // an unsupported action in either of them throws.
        return !(state is State.Disconnecting ||
                state is State.Disconnected ||
                state is State.AttachedToTransport ||
                state is State.Connecting)
    }

    /**
     * The action's transaction id is not compared. Both gratuity states decline with no
     * transaction config and the action's cause.
     */
    private fun reduceAckAction(state: ReaderState, action: Action2.FailGratuity): ReaderState {
        if (state is State.HasGratuityValue) {
            return State.TransactionDeclined(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.cause
            )
        }
        if (state is State.GratuityProvided) {
            return State.TransactionDeclined(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.cause
            )
        }
        return failUnsupported(state, action)
    }

    /**
     * The action carries no transaction id, so whichever transaction HasFinalAmount holds is
     * declined, with no config.
     */
    private fun reduceCommitAction(state: ReaderState, action: Action2.DescriptorFetcherFailedAction): ReaderState {
        if (state is State.HasFinalAmount) {
            return State.TransactionDeclined(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.cause
            )
        }
        return failUnsupported(state, action)
    }

    private fun reduceFinishAction(state: ReaderState, action: Action2.FinishConfigurationAction): ReaderState {
        // ConfigurationCommunicationFinished keeps the card plus the finish's messages, software
        // update state and PIN bypass support; the configuration and arrival time are not carried.
        // Outside ConfigurationResult the action is ignored, not rejected.
        if (state is State.ConfigurationResult) {
            return State.ConfigurationCommunicationFinished(
                state.card,
                action.messages,
                action.softwareUpdate,
                action.pinBypass
            )
        }
        return state
    }

    /**
     * Card status is asked for only once the approved message was shown; a request for a
     * different transaction leaves the state unchanged.
     */
    private fun reduceCompleteAction(state: ReaderState, action: Action2.GetCardStatus): ReaderState {
        if (state is State.ApprovedMessageShown) {
            if (state.transaction.id == action.transactionId) {
                // WaitingCardStatus's entry sends a 0x102 frame. Its one-byte reply, in
                // onCardPresence, gives CardPresentStatus with the presence recorded in the
                // session.
                return State.WaitingCardStatus(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
        }
        return state
    }

    /**
     * The failure carries no transaction id, so it declines whichever transaction the started or
     * failed state holds. Any other state falls through to failUnsupported, which throws in any
     * active state.
     */
    private fun reduceConfirmAction(state: ReaderState, action: Action2.InitTransactionFailed): ReaderState {
        if (state is State.TransactionStarted) {
            return State.TransactionDeclined(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.cause
            )
        }
        if (state is State.TransactionInitializationFailed) {
            return State.TransactionDeclined(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.cause
            )
        }
        return failUnsupported(state, action)
    }

    /**
     * Only a matching cardId moves these three card states to CardIsRemoved. A
     * stale id, or any other state, leaves the state unchanged without error.
     */
    private fun reduceCancelAction(state: ReaderState, action: Action2.RemoveCard): ReaderState {
        if (state is State.RemoveCard) {
            // The action's cardId is compared with the transaction id. The three branches differ
            // only in the source state; CardIsRemoved keeps transaction and config but drops card
            // details and message.
            if (state.transaction.id == action.cardId) {
                return State.CardIsRemoved(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
        } else if (state is State.RemoveCardMessageShown) {
            if (state.transaction.id == action.cardId) {
                return State.CardIsRemoved(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
        } else if (state is State.WaitingCardStatus) {
            if (state.transaction.id == action.cardId) {
                return State.CardIsRemoved(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig
                )
            }
        }
        return state
    }

    /**
     * Unconditional, so any state, including an inactive one, becomes Invalid.
     */
    private fun reduceIdleAction(state: ReaderState, action: Action2.InvalidTransportAction): ReaderState {
        // Invalid is absent from isActive's inactive list, so an unsupported action arriving
        // afterward throws.
        return State.Invalid
    }

    private fun reduceUpdateAction(state: ReaderState, action: Action2.UpdateTransaction): ReaderState {
        // Only a reader message state returns to TransactionInitialized, with the action's
        // transaction replacing the held one and the prompt dropped; other states ignore the
        // update.
        if (state is State.TransactionMessageFromReader) {
            return State.TransactionInitialized(
                state.card,
                state.session,
                state.result,
                action.transaction,
                state.transactionConfig,
                state.context
            )
        }

        return state
    }

    private fun reduceRetryAction(state: ReaderState, action: Action2.InitTransaction): ReaderState {
        if (state is State.HasDescriptors) {
            // The init frame is built here from the parameters and the next sequence number, and
            // stored with them. TransactionInitializing's entry first sends a 0x102 frame.
            // onCardPresence then moves to TransactionInitializingAlt, whose entry sends this
            // stored frame, and the reply through onCommand0401 gives TransactionInitialized.
            // Because the stored frame took its number first, it carries a lower number than the
            // 0x102 frame sent before it.
            return State.TransactionInitializing(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.parameters,
                buildPacket(action.parameters, sequenceGenerator.next())
            )
        }
        return failUnsupported(state, action)
    }

    private fun reduceStartAction(state: ReaderState, action: Action2.UpdateRunCommand): ReaderState {
        // Update actions are checked only while the reader is active (connected). Outside that,
        // they leave the state unchanged.
        if (isActive(state)) {
            if (state is State.UpdateBatch) {
                // UpdateBatching stores the command, and its entry builds and sends it with a
                // timeout argument of 10. The matching reply in reduceUpdateSession returns to
                // UpdateBatch or starts a recorded transaction.
                return State.UpdateBatching(state.card, state.session, state.result, command = action.command)
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    private fun reduceSuspendAction(state: ReaderState, action: Action2.UpdateSetBatch): ReaderState {
        if (isActive(state)) {
            if (state is State.UpdateStarted) {
                // The session is kept as it is; reduceResumeAction or reduceStartAction move on
                // from UpdateBatch.
                return State.UpdateBatch(state.card, state.session, state.result)
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    private fun reduceRefreshAction(state: ReaderState, action: Action2.UpdateSetInProgress): ReaderState {
        if (isActive(state)) {
            if (state is State.UpdateStarted) {
                if (state.session.subtype is ReaderUpdateStatus.Preparing) {
                    // Example: a Preparing session becomes InProgress with no packets, the
                    // action's batch as steps and its command as reader, so reduceUpdateSession
                    // can append replies to it.
                    return State.UpdateStarted(
                        state.card,
                        ReaderConfigs.create(
                            state.session, state.session.entryMethod, ReaderUpdateStatus.InProgress(
                                emptyList(),
                                action.batch,
                                action.command
                            ), state.session.readerState
                        ), state.result
                    )
                }

                // An UpdateStarted already past Preparing keeps its state, so a repeated
                // UpdateSetInProgress does not reset the recorded packets.
                return state
            } else {
                return failUnsupported(state, action)
            }
        }

        return state
    }

    private fun reduceSettleAction(state: ReaderState, action: Action2.UpdateRestart): ReaderState {
        if (state is State.UpdateStarted) {
            if (state.session.subtype is ReaderUpdateStatus.Preparing) {
                // Only a Preparing session is rebuilt, with the same fields; an UpdateStarted
                // already in progress is left as it is.
                return State.UpdateStarted(state.card, state.session, state.result)
            }
        } else if (state is State.UpdateFailed) {
            // UpdateFailed returns to UpdateStarted with its session and drops the error. There is
            // no isActive check, so every other state ignores the restart.
            return State.UpdateStarted(state.card, state.session, state.result)
        }

        return state
    }

    private fun reduceResetAction(state: ReaderState, action: Action2.Disconnect): ReaderState {
        // Processing and Waiting reader states stay as they are; every other state, inactive or
        // not, goes to Disconnecting.
        if (state is card.reader.ReaderState.Processing || state is card.reader.ReaderState.Waiting)
            return state
        return State.Disconnecting
    }

    private fun applyAction(action: Action2): Boolean {
        // The handler's result becomes the new value. The Boolean is whatever update returns, and
        // onEvent passes it to its caller. The cast throws ClassCastException if the holder ever
        // holds a card.reader.ReaderState that is not this machine's ReaderState.
        return getState().update { state ->
            val newState = reduce(state as ReaderState, action)
            // Logs old state, new state and action after each reduction, whether or not the state
            // changed.
            logger.log("State: $state -> $newState. Action2: $action")
            newState
        }
    }

    private fun reduceHoldAction(state: ReaderState, action: Action2.UpdateSetFailed): ReaderState {
        if (isActive(state)) {
            // UpdateFailed keeps the error until UpdateRestart moves it back to UpdateStarted.
            if (state is State.UpdateStarted) {
                return State.UpdateFailed(state.card, state.session, state.result, action.error)
            } else if (state !is DescriptorUpdateResult) {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    /**
     * Both matching cases decline with no config. A stale id falls through to failUnsupported, so
     * it throws while the reader is active.
     */
    private fun reduceRollbackAction(state: ReaderState, action: Action2.FailInstallment): ReaderState {
        if (state is State.HasDescriptors) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionDeclined(
                    state.card, state.session, state.result, state.transaction, null,
                    action.cause
                )
            }
        }

        if (state is State.ShowingWaitingForInstallmentMessage) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionDeclined(
                    state.card, state.session, state.result, state.transaction, null,
                    action.cause
                )
            }
        }

        return failUnsupported(state, action)
    }

    /**
     * ShowingWaitingForInstallmentMessage holds the options and the message, with two null slots.
     * Its entry sends the message in a 0x501 frame, and the reply through onCommand0501 gives
     * WaitingForInstallment while no reason is set. A stale id or another state goes to
     * failUnsupported.
     */
    private fun reduceTimeoutAction(state: ReaderState, action: Action2.WaitForInstallment): ReaderState {
        if (state is State.HasDescriptors) {
            if (state.transaction.id == action.transactionId) {
                return State.ShowingWaitingForInstallmentMessage(
                    state.card, state.session, state.result, state.transaction,
                    action.installments, null, null, action.message
                )
            }
        }
        return failUnsupported(state, action)
    }

    /**
     * Only the session's entry method changes, through ReaderConfigs.create with the same subtype
     * and reader state. Five states record it, and every other state ignores the event. In
     * reduceCommand, the insert, swipe and contactless tags each pass their own method here.
     */
    private fun onCardPresented(state: ReaderState, event: CardEntryMethod): ReaderState {
        if (state is State.Ready) {
            return State.Ready(
                state.card,
                ReaderConfigs.create(state.session, event, state.session.subtype, state.session.readerState),
                state.result
            )
        }
        if (state is State.Configured) {
            return State.Configured(
                state.card,
                ReaderConfigs.create(state.session, event, state.session.subtype, state.session.readerState),
                state.result
            )
        }
        if (state is State.WaitingForGratuity) {
            return State.WaitingForGratuity(
                state.card,
                ReaderConfigs.create(state.session, event, state.session.subtype, state.session.readerState),
                state.result,
                state.transaction,
                state.gratuity,
                state.percent,
                state.allowCustom,
                state.command
            )
        }
        if (state is State.TransactionInitialized) {
            return State.TransactionInitialized(
                state.card,
                ReaderConfigs.create(state.session, event, state.session.subtype, state.session.readerState),
                state.result,
                state.transaction,
                state.transactionConfig,
                state.context
            )
        }
        if (state is State.TransactionMessageFromReader) {
            return State.TransactionMessageFromReader(
                state.card,
                ReaderConfigs.create(state.session, event, state.session.subtype, state.session.readerState),
                state.result,
                state.transaction,
                state.cardPrompt,
                state.transactionConfig,
                state.context
            )
        }
        return state
    }

    private fun sendIfConditionMet(
        state: ReaderState, event: Action2.RequestAction
    ): ReaderState {
        // The request is sent from inside the reducer, and the state is always returned unchanged;
        // onEvent negates applyAction's result for these requests.
        val command = event.request
        // Each request kind may go out only in its own states, and a dropped one is logged. A
        // request of any other kind is neither sent nor logged.
        if (command is SessionCommand) {
            if (state is State.Unknown) {
                sendCommand(command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        } else if (command is ConfigurationEvent.BatchCommand) {
            if (state is State.ConfigurationBatch) {
                sendCommand(command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        } else if (command is app.reader.update.UpdateEvent.UpdateCommand) {
            if (state is State.ConfigurationRetryScheduled || state is State.FetchUpdateDescriptorsBatch) {
                sendCommand(command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        } else if (command is ReaderUpdate.Single) {
            if (state is State.FetchDescriptorsBatchResult) {
                sendCommand(command)
            } else {
                logger.log("Command: $command was dropped. Condition is not met.")
            }
        }
        return state
    }

    /**
     * Any state other than WaitingForGratuity or CancelingGratuity ignores the packet.
     */
    private fun onCommand0405(state: ReaderState, command: Packet): ReaderState {
        // The reply is read only in WaitingForGratuity. GratuityProvided takes the value read on
        // success, or 0 otherwise, plus an outcome mapped from the status.
        if (state is State.WaitingForGratuity) {
            // Status codes: 0 = success, 9 = timeout, 18 = canceled; anything else is a general error.
            return State.GratuityProvided(
                state.card, state.session, state.result, state.transaction,
                null, if (command.status == 0) {
                    readExpiryDate(command)
                } else {
                    0L
                }, when (command.status) {
                    0 -> PaymentOutcome.Ok
                    18 -> PaymentOutcome.Canceled
                    9 -> PaymentOutcome.Timeout
                    else -> PaymentOutcome.GeneralError
                }
            )
        }

        // The decline carries the cause stored in the state, not the incoming packet.
        if (state is State.CancelingGratuity) {
            // A reply while canceling the gratuity declines the payment with no config.
            return State.TransactionDeclined(
                state.card, state.session, state.result, state.transaction,
                null,
                state.cause
            )
        }

        return state
    }

    /**
     * Converts the request with the next sequence number and sends it through the socket
     * controller, leaving Send's other options at their defaults.
     */
    private fun sendCommand(command: ReaderEvent) {
        store.dispatch(
            SocketController.SocketAction.Send(
                toCommand(
                    command,
                    sequenceGenerator.next()
                )
            )
        )
    }

    private fun reduceResumeAction(state: ReaderState, action: Action2.UpdateSetRebooting): ReaderState {
        if (isActive(state)) {
            if (state is State.UpdateBatch) {
                // The reboot frame takes its sequence number here, and UpdateRebooting's entry
                // sends it once. From there, UpdateRebootTimeout disconnects and a transport drop
                // moves on to UpdateApplying.
                return State.UpdateRebooting(state.card, state.session, state.result, apdu.buildPacket(action.command, context.next()))
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }

    /**
     * Only UpdateApplying can move to UpdateReconnecting. Any other state throws while active.
     */
    private fun reduceDisconnectAction(state: ReaderState, action: Action2.UpdateReconnect): ReaderState {
        if (isActive(state)) {
            if (state is State.UpdateApplying) {
                // UpdateReconnecting's entry connects again, and transition accepts UpdateApplying
                // as the state it comes from.
                return State.UpdateReconnecting(state.card, state.session, state.result)
            } else {
                return failUnsupported(state, action)
            }
        }
        return state
    }



    /**
     * Eight states record NotPresented through session.update and keep everything else; other
     * states ignore the removal. The packet is not read, so its status does not matter.
     */
    private fun onCardRemoved(state: ReaderState, command: Packet): ReaderState = when (state) {
        is State.CardPresentStatus -> State.CardPresentStatus(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.transactionConfig
        )
        is State.Ready -> State.Ready(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result
        )
        is State.TransactionInitializingAlt -> State.TransactionInitializingAlt(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.descriptors, state.context, state.options, state.reason, state.transactionConfig, state.command
        )
        is State.ShowingRemoveCardMessage -> State.ShowingRemoveCardMessage(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.transactionConfig, state.cardDetails, state.message
        )
        is State.RemoveCardMessageShown -> State.RemoveCardMessageShown(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.transactionConfig, state.cardDetails
        )
        is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.cardPrompt, state.transactionConfig, state.context
        )
        is State.PinEntrance -> State.PinEntrance(
            state.card, state.session.update(CardEntryMethod.NotPresented), state.result, state.transaction,
            state.pinStatusByte, state.transactionConfig, state.context
        )
        else -> state
    }

    private fun reduceAccessibilityMode(state: ReaderState, action: Action2.StartSelectingAccessibilityMode): ReaderState {
        if (state !is PaymentState) {
            return state
        }
        val payment: PaymentState = state
        if (payment.transaction.id != action.transactionId) {
            return state
        }
        // Example: a single option [x] applies x at once, and an empty list applies EmptyDisplay.
        // Two options [a, b] leave option null and send the payment to a selection state holding
        // both.
        val options = effectMapper(action.mode)
        // More than one contrast option means the user has to pick one first
        val option: ContrastOption? = if (options.size <= 1) {
            // An empty list falls back to no contrast option (EmptyDisplay), so option is null only
            // when there are two or more choices.
            options.firstOrNull() ?: card.reader.EmptyDisplay.INSTANCE
        } else {
            null
        }
        // Before a card is being read this goes to SelectingAccessibilityMode; while reading,
        // verifying the cardholder or selecting an application the transaction is stopped first
        // (TransactionStoppingToSelectAccessibilityMode). Other states ignore the mode.
        if (option == null) {
            return when (state) {
                is State.TransactionStarted -> State.SelectingAccessibilityMode(
                    payment.card, payment.session, payment.result, payment.transaction, payment.transactionConfig, action.mode, options
                )
                is State.WaitingForGratuity -> State.SelectingAccessibilityMode(
                    payment.card, payment.session, payment.result, payment.transaction, payment.transactionConfig, action.mode, options
                )
                is State.TransactionInitialized -> State.TransactionStoppingToSelectAccessibilityMode(
                    payment.card, payment.session, payment.result, payment.transaction, payment.transactionConfig, action.mode, options
                )
                is State.TransactionMessageFromReader -> State.TransactionStoppingToSelectAccessibilityMode(
                    payment.card, payment.session, payment.result, payment.transaction, payment.transactionConfig, action.mode, options
                )
                is State.SelectPaymentApp -> State.TransactionStoppingToSelectAccessibilityMode(
                    payment.card, payment.session, payment.result, payment.transaction, payment.transactionConfig, action.mode, options
                )
                else -> state
            }
        }
        // With one option, the same state type is rebuilt with the mode on the transaction.
        // transition has no frame for these states, and a WaitingForGratuity re-entered from
        // itself sends nothing.
        return when (state) {
            is State.TransactionStarted -> State.TransactionStarted(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option)
            )
            is State.WaitingForGratuity -> State.WaitingForGratuity(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.gratuity, state.percent, state.allowCustom, state.command
            )
            is State.TransactionInitialized -> State.TransactionInitialized(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.transactionConfig, state.context
            )
            is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.cardPrompt, state.transactionConfig, state.context
            )
            is State.SelectPaymentApp -> State.SelectPaymentApp(
                payment.card, payment.session, payment.result,
                payment.transaction.withAccessibility(action.mode, option),
                state.applications, state.transactionConfig, state.context
            )
            else -> state
        }
    }

    private fun onCardPresence(state: ReaderState, command: Packet): ReaderState {
        // A failing status or any size other than one byte skips the switch and disconnects.
        if (command.status == 0 && command.size == 1) {
            // Byte 1 means inserted; every other value, 0 included, is read as not presented.
            val presence = if (command.get(0) == 1.toByte()) CardEntryMethod.CardInserted else CardEntryMethod.NotPresented
            // A 0x102 frame is sent from three states: WaitingCardStatus,
            // FetchingCardPresenceStats and TransactionInitializing. The current state tells which
            // request this reply answers.
            return when (state) {
                is State.WaitingCardStatus -> State.CardPresentStatus(
                    state.card, state.session.update(presence), state.result, state.transaction,
                    state.transactionConfig
                )
                is State.FetchingCardPresenceStats -> {
                    // Reaching Configured ends the reads after connecting, with the presence
                    // recorded in the session.
                    val session = state.session.update(presence)
                    State.Configured(state.card, session, state.result)
                }
                is State.TransactionInitializing -> State.TransactionInitializingAlt(
                    state.card, state.session.update(presence), state.result, state.transaction,
                    emptyList(), state.builder, null, state.cancellation, state.transactionConfig, state.command
                )
                is State.Disconnecting -> state
                else -> throw UnexpectedCommandError(state, command)
            }
        }
        // A bad status or payload size fails the reader even if it was already disconnecting.
        return State.Disconnecting
    }

    /**
     * Only a waiting confirmation for the same transaction is confirmed; everything else goes to
     * failUnsupported.
     */
    private fun applyTransactionCompleted(state: ReaderState, action: Action2.RequestValidation): ReaderState {
        if (state is State.TransactionCanceledByReader) {
            if (state.transaction.id == action.transactionId) {
                // The validating state takes the action's context and payloads and leaves its last
                // flag at its default.
                return State.TransactionValidating(
                    state.card, state.session, state.result, state.transaction, action.config, action.payloads
                )
            }
        }
        return failUnsupported(state, action)
    }

    /**
     * The flag changes only while Ready or WaitingForAmount and is dropped in every other state.
     */
    private fun setSessionFlag(state: ReaderState, enabled: Boolean): ReaderState = when (state) {
        is State.Ready -> State.Ready(state.card, state.session.withFlag(enabled), state.result)
        is State.WaitingForAmount -> State.WaitingForAmount(state.card, state.session.withFlag(enabled), state.result)
        else -> state
    }

    /**
     * The tip prompt frame is built here with the next sequence number and stored in
     * WaitingForGratuity, whose entry sends it without acknowledgement. Payments already
     * canceling, completed or canceled ignore a late request. Other payment states go to
     * failUnsupported. Non-payment states and other transactions are left unchanged.
     */
    private fun applyGratuityRequest(state: ReaderState, action: Action2.RequestGratuityAction): ReaderState {
        if (state is PaymentState) {
            val payment: PaymentState = state
            // The state takes the action's transaction, so any change it carries replaces the held
            // one.
            if (payment.transaction.id == action.transaction.id) {
                return when (state) {
                    is State.TransactionStarted -> State.WaitingForGratuity(
                        payment.card, payment.session, payment.result, action.transaction, action.timing,
                        action.index, action.enabled, apdu.buildPacket(action.options, context.next())
                    )
                    is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                        payment.card, payment.session, payment.result, action.transaction, action.timing,
                        action.index, action.enabled, apdu.buildPacket(action.options, context.next())
                    )
                    is State.TransactionCanceling, is State.TransactionCompleted, is State.TransactionCanceled -> state
                    else -> failUnsupported(state, action)
                }
            }
        }
        // A non-payment state or another transaction reaches here unchanged, without error.
        return state
    }

    /**
     * A packet is appended only if it has the same tag as the previous packet. With no previous
     * packet or a different id, its data is dropped and the state is kept.
     */
    private fun reduceChunkedResponse(state: State.ConfigurationBatch, previous: Packet?, command: Packet): ReaderState =
        if (previous != null && previous.tag == command.tag) {
            // Replies accumulate in commands; configuration, expected messages and context are
            // copied unchanged.
            State.ConfigurationBatch(state.card, state.configuration, state.expected, state.commands + command.bytes, state.context)
        } else {
            state
        }

    /**
     * Same rules as applyGratuityRequest, but no command is built, so no sequence number is used.
     */
    private fun applyTransactionAccepted(state: ReaderState, action: Action2.RequestInAppGratuity): ReaderState {
        // With a null command, WaitingForGratuity's entry sends nothing to the reader;
        // SetGratuityValue then moves on from WaitingForGratuity.
        if (state is PaymentState) {
            val payment: PaymentState = state
            if (payment.transaction.id == action.transaction.id) {
                return when (state) {
                    is State.TransactionStarted -> State.WaitingForGratuity(
                        payment.card, payment.session, payment.result, action.transaction, action.timing,
                        action.index, action.enabled, null
                    )
                    is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                        payment.card, payment.session, payment.result, action.transaction, action.timing,
                        action.index, action.enabled, null
                    )
                    is State.TransactionCanceling, is State.TransactionCompleted, is State.TransactionCanceled -> state
                    else -> failUnsupported(state, action)
                }
            }
        }
        return state
    }

    private fun onCvmRequired(state: ReaderState, command: Packet): ReaderState {
        // A failing status is ignored, as in the other prompt handlers.
        if (command.status != 0) {
            return state
        }
        return when (state) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                state.card, state.session, state.result, state.transaction,
                PaymentAction.CardPrompt.OnDeviceCVMRequired, state.transactionConfig, state.context
            )
            is State.TransactionMessageFromReader -> {
                val required = PaymentAction.CardPrompt.OnDeviceCVMRequired
                // Comparing first keeps the same object when the prompt is already
                // OnDeviceCVMRequired.
                if (state.cardPrompt != required) {
                    State.TransactionMessageFromReader(
                        state.card, state.session, state.result, state.transaction, required,
                        state.transactionConfig, state.context
                    )
                } else {
                    state
                }
            }
            else -> state
        }
    }

    /**
     * Completes from TransactionValidating of the same transaction or after the thank-you message,
     * with the config kept and no cause. Any other state or id goes to failUnsupported.
     */
    private fun reduceCompletion(state: ReaderState, action: Action2.CompleteTransaction): ReaderState {
        if (state is State.TransactionValidating) {
            if (state.transaction.id == action.transactionId) {
                return State.TransactionCompleted(
                    state.card, state.session, state.result, state.transaction, state.transactionConfig, null
                )
            }
        }
        // the thank-you shown on the reader ends the payment, as on V2
        if (state is State.ThankYouMessageShown && state.transaction.id == action.transactionId) {
            return State.TransactionCompleted(state.card, state.session, state.result, state.transaction, state.transactionConfig, null)
        }
        return failUnsupported(state, action)
    }

    /**
     * A bad status, or a reply missing the serial number or software version, always ends in
     * Invalid, whatever the state.
     */
    private fun onTerminalInfo(state: ReaderState, command: Packet): ReaderState {
        if (command.status != 0) {
            return State.Invalid
        }
        // The code takes the serial number from host and the software version from store. port
        // goes into the reader info, and key goes into the session as terminal data.
        val info = readTerminalInfo(command)
        val serialNumber = info.host
        val softwareVersion = info.store
        if (serialNumber != null && softwareVersion != null) {
            // Only Unknown and FetchingBatteryStats use a complete reply; other states keep
            // theirs.
            return when (state) {
                is State.Unknown -> {
                    // A fixed Flags value is passed as the features, with a fixed model and an
                    // unknown color.
                    val features = card.reader.Flags(false, true, false, true, false)
                    val readerInfo = CardReaderInfo(
                        ReaderModel.DatecsTouchV1, name, ReaderColor.Unknown, serialNumber, features,
                        softwareVersion, info.port
                    )
                    // NotConfigured waits for ConfigurationStartAction.
                    State.NotConfigured(readerInfo)
                }
                is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                    state.card, state.result, state.session.update(terminalData = info.key)
                )
                else -> state
            }
        }
        return State.Invalid
    }

    private fun reduceCommand(state: ReaderState, action: Action2.ResponseAction): ReaderState {
        // States that consume every command themselves
        if (state is State.ConfigurationBatch) {
            // These checks come before the validity test below, so in a batch state an invalid
            // reply is handled by the batch reducer and never disconnects.
            return reduceChunkedResponse(state, action.sent, action.received)
        }
        if (state is State.ConfigurationRetryScheduled) {
            return reduceDataTransfer(state, action.sent, action.received)
        }
        if (state is State.FetchUpdateDescriptorsBatch) {
            // Follows the same type rule as the other batch reducers. A reply whose type differs
            // from the sent frame's leaves the state unchanged; otherwise its bytes join the
            // payloads.
            return if (action.sent?.type != action.received.type) state else State.FetchUpdateDescriptorsBatch(
                state.card, state.session, state.result, state.descriptors, state.payloads + action.received.bytes, state.context)
        }
        // reduceCardReaderState acts only on TransactionReading and TransactionAborting and leaves
        // any other state unchanged.
        if (state is app.cardreader.state.AmountState) {
            return reduceCardReaderState(state, action.sent, action.received)
        }
        if (state is State.TransactionAuthBatch) {
            // Any reply moves the batch to Standby with the packet queued; its type is not
            // compared.
            return reduceConfigurationTransfer(state, action.sent, action.received)
        }
        if (state is State.TransactionAuthBatchStandby) {
            // Standby keeps queueing every reply.
            return reduceKeyTransfer(state, action.sent, action.received)
        }
        if (state is State.TransactionAuthBatchWaiting) {
            return reduceDiagnosticsSession(state, action.sent, action.received)
        }
        if (state is State.UpdateBatching) {
            return reduceUpdateSession(state, action.sent, action.received)
        }
        // Outside those states, an invalid packet is logged and always ends in Disconnecting.
        if (!action.received.isValid) {
            logger.log("Not valid command received: ${action.received}")
            return State.Disconnecting
        }
        // Each tag is the decimal form of the hexadecimal number in its handler's name; for
        // example, 1154 is 0x482.
        return when (action.received.tag) {
            257 -> onTerminalInfo(state, action.received)
            258 -> onCardPresence(state, action.received)
            1025 -> onCommand0401(state, action.received)
            1027 -> onCommand0403(state, action.received)
            1029 -> onCommand0405(state, action.received)
            1031 -> onCommand0407(state, action.received)
            1153 -> onCommand0481(state, action.received)
            1154 -> onCommand0482(state, action.received)
            1155 -> onCommand0483(state, action.received)
            1156 -> onCommand0484(state, action.received)
            1178 -> onCommand049A(state, action.received)
            1180 -> onCommand049C(state, action.received)
            1183 -> onCommand049F(state, action.received)
            1190 -> onCommand04A6(state, action.received)
            1281 -> onCommand0501(state, action.received)
            // The insert, swipe and contactless tags only change the session's entry method, and
            // removal reads nothing from its packet.
            33171 -> onCardPresented(state, CardEntryMethod.CardInserted)
            33172 -> onCardRemoved(state, action.received)
            33173 -> onCardPresented(state, CardEntryMethod.CardSwiped)
            33174 -> onCardPresented(state, CardEntryMethod.CtlsCardRead)
            33182 -> onCvmRequired(state, action.received)
            33185 -> onCommand81A1(state, action.received)
            33186 -> onCommand81A2(state, action.received)
            // These two tags turn the session flag on and off, in Ready and WaitingForAmount only.
            33431 -> setSessionFlag(state, true)
            33432 -> setSessionFlag(state, false)
            else -> {
                // An unknown tag is logged and ignored; it never disconnects.
                logger.log("Unknown command: ${action.received}")
                state
            }
        }
    }

    // Transition functions of the card payment state machine: each turns a reader state and an
    // incoming packet or action into the next reader state.

    // A packet with a non-zero status sends the reader back to ready; states without a follow-up stay as they are.
    private fun onCommand0501(state: ReaderState, command: Packet): ReaderState = if (command.status != 0) Disconnecting else when (state) {
        is ConfigurationStarting -> ConfigurationStarted(state.card, state.request)
        is ConfigurationFailing -> ConfigurationFailed(state.card, state.error)
        is SwitchingToReady -> Ready(state.card, state.session, state.result)
        is SwitchingToWaitingForAmount -> WaitingForAmount(state.card, state.session, state.result)
        is ShowingRemoveCardMessage -> RemoveCardMessageShown(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cardDetails)
        is ShowingApprovedMessage -> {
            // Every branch here is reached only with a zero status, because a failing reply goes
            // to Disconnecting first. The message already on screen stores 0L, whereas
            // DisplayApprovedMessage's path keeps its dismiss time.
            ApprovedMessageShown(state.card, state.session, state.result, state.transaction, state.transactionConfig, 0L)
        }
        is ShowingThankYouMessage -> {
            // ThankYouMessageShown keeps the card details; CompleteTransaction ends the payment
            // from there.
            ThankYouMessageShown(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cardDetails)
        }
        is SwitchingToUpdating -> UpdateStarted(state.card, state.session, state.result)
        is ShowingGratuityErrorMessage -> if (state.cause != null) {
            // A cause in the state wins over the tip error, and the transaction config starts as null.
            TransactionDeclined(state.card, state.session, state.result, state.transaction, null, state.cause)
        } else {
            // Without a cause, the error was only shown, and RequestGratuityAction or
            // RequestInAppGratuity can start tipping again from GratuityErrorMessageShown.
            GratuityErrorMessageShown(state.card, state.session, state.result, state.transaction, state.gratuity)
        }
        is ShowingWaitingForInstallmentMessage -> if (state.reason == null) {
            // The test is the reverse of the one above, but the outcome matches: a present
            // reason always declines the transaction.
            WaitingForInstallment(state.card, state.session, state.result, state.transaction, state.installments)
        } else {
            TransactionDeclined(state.card, state.session, state.result, state.transaction, null, state.reason)
        }
        is ShowingPaymentCanceledMessage -> {
            // PaymentCanceledMessageShown keeps card details and config.
            PaymentCanceledMessageShown(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.cardDetails)
        }
        else -> state
    }

    /**
     * The outcome becomes a frame with the next sequence number here, and SelectingPaymentApp's
     * entry sends it as is. The reply through onCommand0407 moves on to SelectingExtApplication. A
     * stale id or another state goes to failUnsupported.
     */
    private fun applyConfirmed(state: ReaderState, action: Action2.SelectExtApp): ReaderState = if (state is SelectingExtApplication && state.transaction.id == action.transactionId) {
        SelectingPaymentApp(state.card, state.session, state.result, state.transaction, toCommand(action.value, context.next()), state.transactionConfig, state.context)
    } else failUnsupported(state, action)

    // Only a packet of the same type as the previous one is appended.
    private fun reduceCardReaderState(state: ReaderState, oldAmount: Packet?, newAmount: Packet): ReaderState = if (oldAmount == null || oldAmount.type != newAmount.type) {
        // No sent frame, or a type mismatch, keeps the state, TransactionAborting included; only a
        // reply to the frame sent moves either state.
        state
    } else {
        // TransactionReading appends the new bytes to the replies gathered so far. TransactionAborting
        // ignores the new bytes and moves on with its stored cause.
        when (state) {
            is TransactionReading -> TransactionReading(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.responses + newAmount.bytes)
            is TransactionAborting -> TransactionDeclined(state.card, state.session, state.result, state.transaction, null, state.cause)
            else -> state
        }
    }

    /**
     * InstallmentSelected keeps the chosen option, and SetFinalAmount then moves it to
     * HasFinalAmount. A stale id or another state goes to failUnsupported.
     */
    private fun applyRefundResult(state: ReaderState, action: Action2.SelectInstallment): ReaderState = if (state is WaitingForInstallment && state.transaction.id == action.transactionId) {
        InstallmentSelected(state.card, state.session, state.result, state.transaction, action.installment)
    } else failUnsupported(state, action)

    private fun reduceDataTransfer(state: ConfigurationRetryScheduled, oldTip: Packet?, newTip: Packet): ReaderState = if (oldTip == null || oldTip.type != newTip.type) {
        // Follows the same type rule: matching replies join commands, and the error, descriptors
        // and batch id are copied.
        state
    } else {
        ConfigurationRetryScheduled(state.card, state.error, state.descriptors, state.commands + newTip.bytes, state.batchId)
    }

    private fun applyApprovedMessageDisplayed(state: ReaderState, action: Action2.SetApprovedMessageShown): ReaderState = when {
        state is DisplayApprovedMessage && state.transaction.id == action.transactionId -> {
            // The dismiss time of DisplayApprovedMessage is carried over. From
            // ApprovedMessageShown, GetCardStatus may start the card check.
            ApprovedMessageShown(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.dismissAt)
        }

        // A message already on the reader's screen also moves to ApprovedMessageShown, with no
        // dismiss time.
        state is ShowingApprovedMessage && state.transaction.id == action.transactionId -> {
            ApprovedMessageShown(state.card, state.session, state.result, state.transaction, state.transactionConfig, 0L)
        }

        else -> state
    }

    private fun onCommand0401(state: ReaderState, command: Packet): ReaderState = when (state) {
        is TransactionInitializingAlt -> {
            when {
                // The status check comes first, so a failed packet gives
                // TransactionInitializationFailed even when a cancellation is pending. A failed
                // packet here does not disconnect, unlike in onCommand0501 and onCommand0481.
                command.status != 0 -> TransactionInitializationFailed(state.card, state.session, state.result, state.transaction)
                // A cancellation recorded during initialization becomes TransactionCanceling
                // without retry, and that state's entry sends 0x403. The config is left at its
                // default.
                state.reason != null -> TransactionCanceling(state.card, state.session, state.result, state.transaction, state.reason, false)
                else -> TransactionInitialized(state.card, state.session, state.result, state.transaction, state.transactionConfig, state.context)
            }
        }
        else -> throw UnexpectedCommandError(state, command)
    }

    /**
     * The action's transaction replaces the held one, so any change it carries goes on with the
     * final amount. Stale ids and other states go to failUnsupported.
     */
    private fun applyDeclined(state: ReaderState, action: Action2.SetFinalAmount): ReaderState = when {
        state is HasGratuityValue && state.transaction.id == action.transaction.id -> HasFinalAmount(state.card, state.session, state.result, action.transaction)
        state is InstallmentSelected && state.transaction.id == action.transaction.id -> HasFinalAmount(state.card, state.session, state.result, action.transaction)
        else -> failUnsupported(state, action)
    }

    private fun onCommand0481(state: ReaderState, command: Packet): ReaderState {
        // A failing status disconnects before the state is looked at.
        if (command.status != 0) return Disconnecting
        // Each branch tags the transaction with the kind read from the reply.
        // TransactionConfirmedByReader also keeps the expiry date and the reply bytes as its first
        // response, and RequestAuth then moves it to authorization.
        return when (state) {
            is TransactionInitialized -> TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(command)),
                state.transactionConfig,
                readExpiryDate(command),
                listOf(command.bytes),
                state.context
            )
            is TransactionMessageFromReader -> TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(command)),
                state.transactionConfig,
                readExpiryDate(command),
                listOf(command.bytes),
                state.context
            )
            is PinEntrance -> TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(command)),
                state.transactionConfig,
                readExpiryDate(command),
                listOf(command.bytes),
                state.context
            )
            is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(command)),
                state.transactionConfig,
                readExpiryDate(command),
                listOf(command.bytes),
                state.context
            )
            is SelectingPaymentApp -> TransactionConfirmedByReader(
                state.card,
                state.session,
                state.result,
                state.transaction.withCardKind(readCvmResult(command)),
                state.transactionConfig,
                readExpiryDate(command),
                listOf(command.bytes),
                state.context
            )
            // A cancelling transaction only records the result and keeps its state.
            is TransactionCanceling -> TransactionCanceling(
                state.card, state.session, state.result,
                state.transaction.withCardKind(readCvmResult(command)),
                state.cause, state.shouldRetry, state.response, state.transactionConfig
            )
            else -> throw UnexpectedCommandError(state, command)
        }
    }

    private fun applyReversal(state: ReaderState, action: Action2.SetGratuityValue): ReaderState = when {
        // The transaction carrying the gratuity value replaces the held one, from
        // TransactionStarted, GratuityProvided or WaitingForGratuity. Other states or ids go to
        // failUnsupported.
        state is TransactionStarted && state.transaction.id == action.transaction.id -> HasGratuityValue(state.card, state.session, state.result, action.transaction)

        state is GratuityProvided && state.transaction.id == action.transaction.id -> HasGratuityValue(state.card, state.session, state.result, action.transaction)

        state is WaitingForGratuity && state.transaction.id == action.transaction.id -> HasGratuityValue(state.card, state.session, state.result, action.transaction)

        else -> failUnsupported(state, action)
    }

    /**
     * Every reply is queued in commands and the batch goes to Standby; the reply's type is not
     * compared. TransactionAuthBatchDone's entry later replays these queued packets.
     */
    private fun reduceConfigurationTransfer(state: TransactionAuthBatch, restart: Packet?, standby: Packet): ReaderState = TransactionAuthBatchStandby(
        state.card,
        state.session,
        state.result,
        state.transaction,
        state.transactionConfig,
        state.descriptors,
        state.responses,
        state.commands + standby
    )

    /**
     * Standby keeps the same fields and queues each reply, so only commands grows.
     */
    private fun reduceKeyTransfer(state: TransactionAuthBatchStandby, restartCompleted: Packet?, standby: Packet): ReaderState = TransactionAuthBatchStandby(
        state.card,
        state.session,
        state.result,
        state.transaction,
        state.transactionConfig,
        state.descriptors,
        state.responses,
        state.commands + standby
    )

    /**
     * Only a failed configuration can be finalized. The result keeps nothing but the reader, so
     * the error is dropped.
     */
    private fun finalizeState(state: ReaderState, action: Action2.SetNotConfiguredStateAction): ReaderState = when {
        // Any other state goes to failUnsupported.
        state is ConfigurationFailed -> NotConfigured(state.card)

        else -> failUnsupported(state, action)
    }

    /**
     * Returns the stored supplier itself; each call to that supplier produces the current list.
     */
    override fun getModes(): () -> List<AccessibilityMode> = modes

    // Maps each incoming reader event to an action and applies that action; also declares the two
    // error types used for unexpected input.

    override fun onEvent(event: ReaderEvent): Boolean {
        // Every reader event is logged before it is mapped.
        logger.log("Command: $event")

        // The first matching branch wins, so a type matched by an earlier branch never reaches a
        // later one. Each branch applies one action and returns applyAction's result, with two
        // exceptions. The two accessibility events return false without any action when the SDK
        // mode maps to null. The final branch negates the result of the generic request.
        return when (event) {
            is app.cardreader.session.ActiveState ->
                applyAction(Action2.ConnectAction)

            is app.cardreader.session.ClosedState ->
                applyAction(Action2.Disconnect)

            is ConfigurationEvent.NotConfigured ->
                applyAction(Action2.SetNotConfiguredStateAction)

            is ConfigurationEvent.Start ->
                applyAction(
                    Action2.ConfigurationStartAction(
                        event.tag,
                        event.config,
                    )
                )

            is ConfigurationEvent.Batch ->
                applyAction(
                    Action2.ConfigurationBatchAction(
                        event.commands,
                        event.conversationContext,
                    )
                )

            is ConfigurationEvent.BatchResult ->
                applyAction(
                    Action2.ConfigurationBatchResultAction(
                        event.results,
                        event.conversationContext,
                    )
                )

            is ConfigurationEvent.Finish ->
                applyAction(
                    Action2.FinishConfigurationAction(
                        event.namedCommands,
                        event.updateStatus,
                        event.pinBypassStatus,
                    )
                )

            is ConfigurationEvent.Done ->
                applyAction(
                    Action2.ConfigurationDoneAction(
                        event.result,
                    )
                )

            is ConfigurationEvent.Failed ->
                applyAction(
                    Action2.ConfigurationFailed(
                        event.error,
                        event.tag,
                    )
                )

            is ReaderUpdateEvent.StartSoftwareUpdate ->
                applyAction(
                    Action2.UpdateDescriptorsBatchAction(
                        event.context,
                        event.parts,
                    )
                )

            is ReaderUpdateEvent.StatusChanged ->
                applyAction(
                    Action2.UpdateDescriptorsDoneAction(
                        event.status,
                    )
                )

            is ReaderUpdateEvent.ConfigFailure ->
                applyAction(
                    Action2.UpdateDescriptorsFailedAction(
                        event.error,
                        event.message,
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCreated ->
                applyAction(
                    Action2.StartTransactionAction(
                        event.transaction
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.ReaderUpdated ->
                applyAction(
                    Action2.TransactionApprovedAction(
                        event.id,
                        event.status,
                    )
                )

            is ReaderUpdate.Items ->
                applyAction(
                    Action2.DescriptorFetcherBatchAction(
                        event.items,
                    )
                )

            is ReaderUpdate.Chunks ->
                applyAction(
                    Action2.SetHasDescriptorsAction(
                        event.byteChunks,
                    )
                )

            is ReaderUpdate.Result2 ->
                applyAction(
                    Action2.DescriptorFetcherFailedAction(
                        event.result,
                    )
                )

            is GratuityEffect.RequestGratuity ->
                applyAction(
                    Action2.RequestGratuityAction(
                        event.transaction,
                        event.request,
                        event.amount,
                        event.customAmountAllowed,
                        event.requestBuilder,
                    )
                )

            is GratuityEffect.RequestInAppGratuity ->
                applyAction(
                    Action2.RequestInAppGratuity(
                        event.transaction,
                        event.request,
                        event.amount,
                        event.customAmountAllowed,
                    )
                )

            is GratuityEffect.SetGratuityValue ->
                applyAction(
                    Action2.SetGratuityValue(
                        event.transaction,
                    )
                )

            is GratuityEffect.ShowErrorMessage ->
                applyAction(
                    Action2.ShowGratuityErrorMessage(
                        event.transactionId,
                        event.message,
                        event.error,
                    )
                )

            is GratuityEffect.CancelGratuity ->
                applyAction(
                    Action2.CancelGratuity(
                        event.transactionId,
                        event.reason,
                    )
                )

            is GratuityEffect.GratuityFailed ->
                applyAction(
                    Action2.FailGratuity(
                        event.transactionId,
                        event.reason,
                    )
                )

            is PaymentEvent.PromptRequest ->
                applyAction(
                    Action2.WaitForInstallment(
                        event.id,
                        event.transactions,
                        event.message,
                    )
                )

            is PaymentEvent.TransactionReady ->
                applyAction(
                    Action2.SelectInstallment(
                        event.id,
                        event.transaction,
                    )
                )

            is PaymentEvent.TransactionCreated ->
                applyAction(
                    Action2.SetFinalAmount(
                        event.transaction,
                    )
                )

            is PaymentEvent.PaymentFailure ->
                applyAction(
                    Action2.FailInstallment(
                        event.id,
                        event.error,
                    )
                )

            is PaymentFlow.PaymentFlowEvent.ReaderResultEvent ->
                applyAction(
                    Action2.InitTransaction(
                        event.result,
                        event.tag,
                    )
                )

            is PaymentFlow.PaymentFlowEvent.TransactionPrepared ->
                applyAction(
                    Action2.RequestAuth(
                        event.transactionId,
                        event.config,
                        event.payloads,
                    )
                )

            is PaymentFlow.PaymentFlowEvent.TransactionCompleted ->
                applyAction(
                    Action2.RequestValidation(
                        event.transactionId,
                        event.config,
                        event.payloads,
                    )
                )

            is ReaderCommandResult.ReaderCommandOutcome ->
                applyAction(
                    Action2.SelectExtApp(
                        event.transactionId,
                        value = event,
                    )
                )

            is PaymentFlow.PaymentFlowEvent.TransactionCancelled ->
                applyAction(
                    Action2.InitTransactionFailed(
                        event.transaction,
                    )
                )

            is TransactionResult ->
                applyAction(
                    Action2.TransactionAuthorizerFailed(
                        event.id,
                        event.status,
                    )
                )

            is TransactionSnapshot ->
                applyAction(
                    Action2.TransactionAuthorizerBatch(
                        event.id,
                        event.payloads,
                        event.context,
                        event.request,
                        event.result,
                    )
                )

            is PaymentIdHolder ->
                applyAction(
                    Action2.TransactionAuthorizerBatchDone(
                        event.paymentId,
                    )
                )

            is AuthorizationRef ->
                applyAction(
                    Action2.TransactionAuthorizerRunCommand(
                        event.authId,
                        event.authorization,
                    )
                )

            is GratuityRequest ->
                applyAction(
                    Action2.SetTransactionValidated(
                        event.requestId,
                        event.gratuity,
                    )
                )

            // The backend's approval, once its commands ran on the card, validates the payment.
            is app.cardpayment.ReceiptRef ->
                applyAction(
                    Action2.SetTransactionValidated(
                        event.transactionId,
                        event.receipt,
                    )
                )

            is app.cardpayment.TransactionFailed ->
                applyAction(
                    Action2.SetValidationFailed(
                        event.transactionId,
                        event.result,
                    )
                )

            is TransactionErrorResult ->
                applyAction(
                    Action2.TransactionValidationRestart(
                        event.source,
                        event.result,
                    )
                )

            is TransactionEvent.TransactionCancelled ->
                applyAction(
                    Action2.GetCardStatus(
                        event.id,
                    )
                )

            is TransactionEvent.TransactionStatusChanged ->
                applyAction(
                    Action2.ShowRemoveCardMessage(
                        event = event,
                    )
                )

            is TransactionEvent.TransactionCompleted ->
                applyAction(
                    Action2.RemoveCard(
                        event.id,
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.PaymentUpdated ->
                applyAction(
                    Action2.TransactionRequireSignature(
                        event.id,
                        event.tag,
                        event.reader,
                        event.status,
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.ReaderFailed ->
                applyAction(
                    Action2.TransactionSignatureCollected(
                        event.id,
                        event.config,
                    )
                )

            is TransactionOutcome ->
                applyAction(
                    Action2.TransactionSignatureFailed(
                        event.transactionId,
                        event.result,
                    )
                )

            is GratuityResult.GratuityError ->
                applyAction(
                    Action2.ShowApprovedMessage(
                        event.transactionId,
                        event.message,
                    )
                )

            is GratuityResult.GratuityCancelled ->
                applyAction(
                    Action2.SetApprovedMessageShown(
                        event.transactionId,
                    )
                )

            is PaymentResult.PaymentResultMessage ->
                applyAction(
                    Action2.ShowPaymentCanceledMessage(
                        event.id,
                        event.message,
                    )
                )

            is ThankYouEffect.ShowThankYou ->
                applyAction(
                    Action2.ShowThankYouMessage(
                        event.transactionId,
                        event.message,
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCompleted ->
                applyAction(
                    Action2.CompleteTransaction(
                        event.id,
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.ErrorOccurred ->
                applyAction(
                    Action2.CancelTransaction(
                        event.id,
                        event.error,
                    )
                )

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.ReaderConnected ->
                readerMode(event.event)?.let { applyAction(Action2.StartSelectingAccessibilityMode(event.id, it)) } ?: false

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.AccessibilityConfigured ->
                readerMode(event.event)?.let { applyAction(Action2.ConfigureAccessibilityMode(event.id, it, event.result)) } ?: false

            is com.torlatro.sdk.feature.cardreader.payment.PaymentAction.TransactionCancelled ->
                applyAction(
                    Action2.CancelAccessibilityModeConfiguration(
                        event.id,
                    )
                )

            is app.cardreader.session.FinishedAction ->
                applyAction(
                    Action2.SetReady(
                        event.value,
                    )
                )

            is app.cardreader.session.PendingAction ->
                applyAction(
                    Action2.SetWaitingForAmountAction(
                        event.value,
                    )
                )

            is app.cardreader.session.CompleteState ->
                applyAction(
                    Action2.StopTransaction,
                )

            is app.cardreader.session.ProcessingAction ->
                applyAction(
                    Action2.SetUpdating(
                        event.value,
                    )
                )

            is ReaderUpdateAction.Fail ->
                applyAction(
                    Action2.UpdateSetFailed(
                        event.error,
                    )
                )

            is ReaderUpdateAction.Restart ->
                applyAction(
                    Action2.UpdateSetBatch
                )

            is ReaderUpdateAction.Verify ->
                applyAction(
                    Action2.UpdateSetInProgress(
                        event.steps,
                        event.reader,
                    )
                )

            is ReaderUpdateAction.SendPacket ->
                applyAction(
                    Action2.UpdateRunCommand(
                        event.packetBuilder,
                    )
                )

            is ReaderUpdateAction.Complete ->
                applyAction(
                    Action2.UpdateSetRebooting(
                        event.packetBuilder,
                    )
                )

            is ReaderUpdateAction.Cancel ->
                applyAction(
                    Action2.UpdateRestart
                )

            is ReaderUpdateAction.Retry ->
                applyAction(
                    Action2.UpdateReconnect
                )

            is ReaderUpdateAction.Finish ->
                applyAction(
                    Action2.UpdateRebootTimeout
                )

            is PaymentAction.PaymentActionBase.ContinueTransaction ->
                applyAction(
                    Action2.UpdateTransaction(
                        event.transaction,
                    )
                )

            // Any other event is wrapped in a generic request action and the result is inverted.
            else ->
                !applyAction(Action2.RequestAction(event))
        }
    }

    // The SDK's accessibility mode as the reader's; a disabled mode has none.
    private fun readerMode(mode: app.cardpayment.AccessibilityMode): AccessibilityMode? = when (mode) {
        is app.cardpayment.AccessibilityMode.HighContrast -> AccessibilityMode.HighContrast
        is app.cardpayment.AccessibilityMode.Speech -> AccessibilityMode.Speech
        else -> null
    }

    /**
     * Hands out the same holder that state was created with.
     */
    override fun getState(): MutableValue<card.reader.ReaderState> = stateHolder


    /**
     * Sends the reader command or dispatches the follow-up action that belongs to the
     * state [to], entered from [from].
     */
    fun transition(from: card.reader.ReaderState, to: card.reader.ReaderState) {
        // Keyed on the new state; a state without a branch sends nothing. Most branches act only
        // when from has another type, because reducers often rebuild the same state type. The
        // branches for FetchingBatteryStats, FetchingCardPresenceStats, ConfigurationStarting,
        // ConfigurationFailing, SignatureCollecting, DisplayApprovedMessage,
        // ShowingPaymentCanceledMessage, ShowingThankYouMessage, Waiting, and the Processing and
        // Reset states act on every entry.
        when (to) {
            ReaderStateMachine.ReaderState.AttachedToTransport -> {
                // Re-entering AttachedToTransport from itself is rejected, so the observer is
                // registered once per attach.
                if (from is ReaderStateMachine.ReaderState.AttachedToTransport)
                    throw AssertionError("The state transition is not allowed")
                // The transport observer runs with the dispatcher as its context.
                store.state.addObserverWithContext(stateHolder2, scope)
            }

            is ReaderStateMachine.ReaderState.UpdateReconnecting,
            is ReaderStateMachine.ReaderState.Connecting,
                -> {
                // Connecting follows AttachedToTransport and UpdateReconnecting follows
                // UpdateApplying; any other source throws.
                if (from !is ReaderStateMachine.ReaderState.AttachedToTransport &&
                    from !is ReaderStateMachine.ReaderState.UpdateApplying
                )
                    throw AssertionError("The state transition is not allowed")
                store.dispatch(
                    SocketController.SocketAction.Connect
                )
            }

            is ReaderStateMachine.ReaderState.ResetState -> {
                // Only a first entry builds the reset frame; re-entering ResetState sends nothing.
                val actionCancel = if (from !is ReaderStateMachine.ReaderState.ResetState) {
                    FrameWriter(
                        context.next(),
                        0x403
                    ).build()
                } else null
                if (actionCancel != null)
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            actionCancel
                        )
                    )
            }

            ///////////////////////////// Fetching battery stats
            is ReaderStateMachine.ReaderState.FetchingBatteryStats -> {
                // Sent on every entry, both after a completed transaction and after the update
                // check; onTerminalInfo then moves the state on.
                val batterySequence = toCommand(
                    app.cardreader.session.KeyMask, context.next()
                )
                store.dispatch(
                    SocketController.SocketAction.Send(
                        payload = batterySequence
                    )
                )
            }

            ///////////////////////////// Fetching card presence stats
            is ReaderStateMachine.ReaderState.FetchingCardPresenceStats -> {
                // A 0x102 frame is also sent on entering TransactionInitializing and
                // WaitingCardStatus; onCardPresence tells the replies apart by the current state.
                val cardPresenceSequence =
                    FrameWriter(
                        context.next(),
                        0x102
                    ).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        payload = cardPresenceSequence
                    )
                )
            }
            is ReaderStateMachine.ReaderState.SwitchingToReady -> {
                // The reason text goes out in a 0x501 frame, and the reply through onCommand0501
                // gives Ready. Re-entry sends nothing.
                if (from !is ReaderStateMachine.ReaderState.SwitchingToReady) {
                    val waitingForCommandFlow =
                        FrameWriter(
                            context.next(),
                            0x501
                        )
                            .withPayload(encodeText(to.reason, align = 3))
                            .build()
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            waitingForCommandFlow
                        )
                    )
                }
            }
            ////////////////////////////// Switching to waiting for amount
            is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount -> if (from !is ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount) {

                // Sends the same frame as SwitchingToReady with this state's reason; the reply
                // gives WaitingForAmount.
                val amountCommand = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(encodeText(to.reason, align = 3))
                    .build()
                store.dispatch(
                    SocketController.SocketAction.Send(
                        payload = amountCommand
                    )
                )
            }

            is ReaderStateMachine.ReaderState.TransactionInitializing -> {
                // Asks for card presence before TransactionInitializingAlt sends the stored init
                // frame.
                if (from !is ReaderStateMachine.ReaderState.TransactionInitializing) {
                    val checkCardStatsCommand = FrameWriter(
                        context.next(),
                        0x102
                    ).build()
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            checkCardStatsCommand
                        )
                    )
                }
            }
            is ReaderStateMachine.ReaderState.ConfigurationStarting -> {
                // Sent on each entry; the reply through onCommand0501 gives ConfigurationStarted.
                val startCommand = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(encodeText(to.name, align = 3))
                    .build()
                store.dispatch(
                    SocketController.SocketAction.Send(
                        payload = startCommand
                    )
                )
            }
            is ReaderStateMachine.ReaderState.ConfigurationFailing -> {
                // Sent on each entry; the reply through onCommand0501 gives ConfigurationFailed.
                val failureCommand = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(encodeText(to.message, align = 3)).build()
                store.dispatch(
                    SocketController.SocketAction.Send(
                        payload = failureCommand
                    )
                )
            }
            
            is ReaderStateMachine.ReaderState.SignatureCollecting -> {
                // A null message is sent as empty text, so the frame goes out on every entry.
                val clearUpPOS = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(
                    encodeText(to.message ?: "", align = 3)
                )
                    .build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        payload = clearUpPOS
                    )
                )
            }
            
            
   
            // Part for accepting gratuity
            is ReaderStateMachine.ReaderState.WaitingForGratuity -> {
                // The prompt frame was prebuilt by applyGratuityRequest. A null command, as set by
                // applyTransactionAccepted, sends nothing.
                if (from !is ReaderStateMachine.ReaderState.WaitingForGratuity) {
                    val gratuityAccept =
                        to.command
                    // This is sent with isAcknowledged false, unlike the other sends here.
                    if (gratuityAccept != null) store.dispatch(
                        SocketController.SocketAction.Send(
                            gratuityAccept,
                            isAcknowledged = false
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.CancelingGratuity -> {
                // 0x406 is sent once, when canceling starts; onCommand0405 then declines
                // CancelingGratuity with its stored cause.
                when (from) {
                    is ReaderStateMachine.ReaderState.CancelingGratuity -> null
                    else -> {
                        FrameWriter(
                            context.next(),
                            0x406
                        ).build()
                    }
                }?.let {
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            it
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage -> {
                // The reply through onCommand0501 gives GratuityErrorMessageShown, or a decline
                // when the state holds a cause.
                if (from !is ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage) {
                    val displayExitMessage =
                        FrameWriter(
                            context.next(),
                            0x501
                        ).withPayload(
                            encodeText(to.message, align = 3)
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            displayExitMessage
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.ShowingWaitingForInstallmentMessage -> {
                // The reply through onCommand0501 gives WaitingForInstallment or, when a reason is
                // set, a decline.
                if (from !is ReaderStateMachine.ReaderState.ShowingWaitingForInstallmentMessage) {
                    val displayExitMessage =
                        FrameWriter(
                            context.next(),
                            0x501
                        ).withPayload(
                            encodeText(to.message, align = 3)
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            displayExitMessage
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionInitializingAlt -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionInitializingAlt) {
                    // Like SelectingPaymentApp, this sends the state's command directly without
                    // wrapping it in a FrameWriter frame.
                    to.command?.let {
                        // A null command sends nothing.
                        store.dispatch(
                            SocketController.SocketAction.Send(
                                it
                            )
                        )
                    }
                }
            }

            is ReaderStateMachine.ReaderState.SelectingPaymentApp -> {

                // The frame was built in applyConfirmed and goes out without a new sequence
                // number.
                if (from !is ReaderStateMachine.ReaderState.SelectingPaymentApp) {
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            to.command
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting) {
                    // The frame is built here with the next sequence number, and the !! relies on
                    // advanceToCompleted having stored a command. Re-entering from the waiting
                    // state, as reduceDiagnosticsSession does for a queued reply, sends nothing.
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            apdu.buildPacket(
                                to.pendingCommand!!,
                                context.next()
                            )
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp,
            is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp,
                -> {
                // Both app-side PIN cancellations send the same 0x403 frame once: a status byte
                // that rebuilds either cancel state sends nothing.
                if (from !is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp && from !is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp) {
                    // The reply through onCommand0403 returns to the matching PIN entry state with
                    // the same status byte.
                    FrameWriter(
                        context.next(),
                        0x403
                    ).build().let {
                        store.dispatch(
                            SocketController.SocketAction.Send(
                                it
                            )
                        )
                    }
                }
            }

            is ReaderStateMachine.ReaderState.WaitingCardStatus -> {
                // The one-byte reply, through onCardPresence, gives CardPresentStatus.
                if (from !is ReaderStateMachine.ReaderState.WaitingCardStatus) {
                    val batterySequence =
                        FrameWriter(
                            context.next(),
                            0x102
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            payload = batterySequence
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.ShowingRemoveCardMessage -> {
                if (from !is ReaderStateMachine.ReaderState.ShowingRemoveCardMessage) {

                    // The message is the event status set by withPaymentStarted; the reply through
                    // onCommand0501 gives RemoveCardMessageShown.
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            FrameWriter(
                                context.next(),
                                0x501
                            ).withPayload(encodeText(to.message, align = 3)).build()
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.DisplayApprovedMessage -> {
                // Sent on every entry. DisplayApprovedMessage is also the one state that neither a
                // failed send nor a timeout disconnects.
                val displayExitMessage =
                    FrameWriter(
                        context.next(),
                        0x501
                    ).withPayload(
                        encodeText(to.message, align = 3)
                    ).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        displayExitMessage
                    )
                )
            }

            is ReaderStateMachine.ReaderState.ShowingPaymentCanceledMessage -> {
                // Sent on every entry; the reply through onCommand0501 gives
                // PaymentCanceledMessageShown.
                val showingExitMessage =
                    FrameWriter(
                        context.next(),
                        0x501
                    ).withPayload(
                        encodeText(to.message, align = 3)
                    ).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        showingExitMessage
                    )
                )
            }

            is ReaderStateMachine.ReaderState.ShowingThankYouMessage -> {
                // Sent on every entry; the reply through onCommand0501 gives ThankYouMessageShown.
                val displayThankYou = FrameWriter(
                    context.next(),
                    0x501
                ).withPayload(encodeText(to.message, align = 3)).build()

                store.dispatch(
                    SocketController.SocketAction.Send(
                        displayThankYou
                    )
                )
            }

            is ReaderStateMachine.ReaderState.TransactionAuthBatchDone, is ReaderStateMachine.ReaderState.TransactionAuthFastContactlessApproveOnHold -> {
                // Responses held by the previous state are replayed as ResponseActions with
                // sent = null, one per element and in list order. Only TransactionAuthBatch and
                // TransactionAuthBatchStandby carry such responses. Any other origin dispatches
                // nothing.
                when (from) {
                    is ReaderStateMachine.ReaderState.TransactionAuthBatch -> from.commands
                        .map {
                            // Each queued packet becomes a reply with no sent frame. Neither
                            // target state is a batch state, so the reply passes the validity test
                            // and goes through the tag switch. Example: a queued 1154 reply turns
                            // TransactionAuthBatchDone into TransactionValidating, and
                            // TransactionAuthFastContactlessApproveOnHold into
                            // TransactionValidated with its approval.
                            Action2.ResponseAction(
                                sent = null,
                                received = it
                            )
                        }

                    is ReaderStateMachine.ReaderState.TransactionAuthBatchStandby -> from.commands
                        .map {
                            Action2.ResponseAction(
                                sent = null,
                                received = it
                            )
                        }

                    else -> null
                }?.forEach {
                    // Posted rather than applied, so each reply is reduced after this update,
                    // against the state current then, in the order posted.
                    postAction(it)
                }
            }

            is ReaderStateMachine.ReaderState.TransactionCanceling -> {
                // 0x403 is sent once. Replies routed to onCommand0481 or onCommand0482 then update
                // the canceling state in place.
                if (from !is ReaderStateMachine.ReaderState.TransactionCanceling) {
                    val cancelCurrentAction =
                        FrameWriter(
                            context.next(),
                            0x403
                        ).build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            cancelCurrentAction
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionStoppingToSelectAccessibilityMode -> {
                // The reader is asked to stop with 0x403; the reply through onCommand0482 gives
                // SelectingAccessibilityMode.
                if (from !is ReaderStateMachine.ReaderState.TransactionStoppingToSelectAccessibilityMode) {
                    val stoppingModes = FrameWriter(
                        context.next(),
                        0x403
                    ).build()
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            stoppingModes
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionCanceled -> {
                // Only a TransactionCanceling that recorded a reply passes it on. Replayed with no
                // sent frame, that reply reaches onCommand0482 and takes TransactionCanceled to
                // TransactionCompleted with the cause.
                val responseAction =
                    (from as? ReaderStateMachine.ReaderState.TransactionCanceling)?.response?.let {
                        Action2.ResponseAction(
                            sent = null,
                            received = it
                        )
                    }
                responseAction?.let {
                    postAction(it)
                }
            }

            is ReaderStateMachine.ReaderState.SwitchingToUpdating -> {
                if (from !is ReaderStateMachine.ReaderState.SwitchingToUpdating) {
                    // The reply through onCommand0501 gives UpdateStarted.
                    val updatingCommand = FrameWriter(
                        context.next(),
                        0x501
                    ).withPayload(encodeText(to.message, align = 3))
                        .build()

                    store.dispatch(
                        SocketController.SocketAction.Send(
                            payload = updatingCommand
                        )
                    )
                }
            }

            is ReaderStateMachine.ReaderState.UpdateBatching -> {
                if (from !is ReaderStateMachine.ReaderState.UpdateBatching) {

                    val updateAction = apdu.buildPacket(
                        to.command!!,
                        context.next()
                    )

                    // The update frame is the only one here sent with a timeout argument.
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            updateAction,
                            timeout = 10
                        )
                    )

                }
            }

            is ReaderStateMachine.ReaderState.UpdateRebooting ->
                if (from !is ReaderStateMachine.ReaderState.UpdateRebooting) {
                    // The reboot frame was built, with its sequence number, in reduceResumeAction.
                    store.dispatch(
                        SocketController.SocketAction.Send(
                            to.command
                        )
                    )
                }

            is ReaderStateMachine.ReaderState.TransactionCompletedDetachedFromReader -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionCompletedDetachedFromReader) {
                    // Posting the disconnect lets resumeTransaction move the detached state on to
                    // Disconnected after this update.
                    postAction(
                        Action2.TransportDisconnectedAction
                    )
                }
            }

            is ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader -> {
                if (from !is ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader) {
                    // Works the same as the completed case: the posted disconnect leads to
                    // Disconnected.
                    postAction(
                        Action2.TransportDisconnectedAction
                    )
                }
            }

            is card.reader.ReaderState.Waiting -> {
                // Asks the socket controller to disconnect on every entry.
                store.dispatch(
                    SocketController.SocketAction.Disconnect
                )
            }

            is card.reader.ReaderState.Processing, is card.reader.ReaderState.Reset -> {
                // Removing the observer stops transport changes from reaching the machine until
                // AttachedToTransport registers it again.
                store.state.removeObserver(stateHolder2)
            }
        }
    }


    /*
     * State machine for the reader whose transitions are computed by reduce. scope is a factory, so a
     * scope is fetched each time it is invoked rather than fixed at construction. initialState is a
     * plain constructor parameter, not a property.
     */
    // Routes each action to its handler, which returns the next state.
    fun reduce(state: ReaderState, action: Action2): ReaderState {
        // This when over the sealed Action2 is the return value, so it must be exhaustive: a new
        // Action2 subclass does not compile until it gets a handler here.
        return when (action) {
            is Action2.ConnectAction -> ignoreAfterCompletion(state, action)
            is Action2.CommandNotSent -> applyCommandNotSent(state, action)
            is Action2.CommandTimeoutAction -> ignoreUnlessActive(state, action)
            is Action2.RequestAction -> sendIfConditionMet(state, action)
            is Action2.ResponseAction -> reduceCommand(state, action)
            is Action2.TransportReadyAction -> resetState(state, action)
            is Action2.TransportDisconnectedAction -> resumeTransaction(state, action)
            is Action2.Disconnect -> reduceResetAction(state, action)
            is Action2.InvalidTransportAction -> reduceIdleAction(state, action)
            is Action2.ConfigurationFailed -> startProcessing(state, action)
            is Action2.ConfigurationDoneAction -> applyDecision(state, action)
            is Action2.SetNotConfiguredStateAction -> finalizeState(state, action)
            is Action2.ConfigurationStartAction -> applyTransactionMetadata(state, action)
            is Action2.ConfigurationBatchAction -> startAuthorization(state, action)
            is Action2.ConfigurationBatchResultAction -> advanceAuthorization(state, action)
            is Action2.FinishConfigurationAction -> reduceFinishAction(state, action)
            is Action2.UpdateDescriptorsBatchAction -> beginVerification(state, action)
            is Action2.UpdateDescriptorsDoneAction -> applyCardDetails(state, action)
            is Action2.UpdateDescriptorsFailedAction -> reprocessTransaction(state, action)
            is Action2.StartTransactionAction -> applyFinishAction(state, action)
            is Action2.TransactionApprovedAction -> applyTransactionResult(state, action)
            is Action2.DescriptorFetcherBatchAction -> applyPinResult(state, action)
            is Action2.DescriptorFetcherFailedAction -> reduceCommitAction(state, action)
            is Action2.SetHasDescriptorsAction -> applyAbort(state, action)
            is Action2.RequestGratuityAction -> applyGratuityRequest(state, action)
            is Action2.RequestInAppGratuity -> applyTransactionAccepted(state, action)
            is Action2.CancelGratuity -> applyConfirmResult(state, action)
            is Action2.FailGratuity -> reduceAckAction(state, action)
            is Action2.SetGratuityValue -> applyReversal(state, action)
            is Action2.ShowGratuityErrorMessage -> withTransactionCancelled(state, action)
            is Action2.FailInstallment -> reduceRollbackAction(state, action)
            is Action2.WaitForInstallment -> reduceTimeoutAction(state, action)
            is Action2.SelectInstallment -> applyRefundResult(state, action)
            is Action2.SetFinalAmount -> applyDeclined(state, action)
            is Action2.InitTransaction -> reduceRetryAction(state, action)
            is Action2.SelectExtApp -> applyConfirmed(state, action)
            is Action2.CompleteTransaction -> reduceCompletion(state, action)
            is Action2.CancelTransaction -> onTransactionUpdated(state, action)
            is Action2.RequestAuth -> handleTransactionRequest(state, action)
            is Action2.RequestValidation -> applyTransactionCompleted(state, action)
            is Action2.InitTransactionFailed -> reduceConfirmAction(state, action)
            is Action2.ConfigureAccessibilityMode -> applyTransactionUpdate(state, action)
            is Action2.StartSelectingAccessibilityMode -> reduceAccessibilityMode(state, action)
            is Action2.CancelAccessibilityModeConfiguration -> applyCancelAction(state, action)
            is Action2.TransactionAuthorizerBatch -> applyConfigUpdate(state, action)
            is Action2.TransactionAuthorizerBatchDone -> applyCompletion(state, action)
            is Action2.TransactionAuthorizerRunCommand -> advanceToCompleted(state, action)
            is Action2.TransactionAuthorizerFailed -> applyStartAction(state, action)
            is Action2.GetCardStatus -> reduceCompleteAction(state, action)
            is Action2.TransactionSignatureCollected -> applySignatureStep(state, action)
            is Action2.TransactionSignatureFailed -> applySignatureFailure(state, action)
            is Action2.TransactionRequireSignature -> applyPaymentDetails(state, action)
            is Action2.SetApprovedMessageShown -> applyApprovedMessageDisplayed(state, action)
            is Action2.SetTransactionValidated -> withTransactionSigned(state, action)
            is Action2.SetValidationFailed -> withPinEntered(state, action)
            is Action2.ShowPaymentCanceledMessage -> withTransactionCompleted(state, action)
            is Action2.ShowThankYouMessage -> applyTransactionAction(state, action)
            is Action2.TransactionValidationRestart -> applyCardConfirmation(state, action)
            is Action2.RemoveCard -> reduceCancelAction(state, action)
            is Action2.ShowApprovedMessage -> withCardDetected(state, action)
            is Action2.ShowRemoveCardMessage -> withPaymentStarted(state, action)
            is Action2.SetReady -> withCardholderResult(state, action)
            is Action2.StopTransaction -> applyEjectedAction(state, action)
            is Action2.SetWaitingForAmountAction -> withCancelRequest(state, action)
            is Action2.UpdateRunCommand -> reduceStartAction(state, action)
            is Action2.UpdateReconnect -> reduceDisconnectAction(state, action)
            is Action2.UpdateRebootTimeout -> abortOnError(state, action)
            is Action2.UpdateRestart -> reduceSettleAction(state, action)
            is Action2.UpdateSetBatch -> reduceSuspendAction(state, action)
            is Action2.UpdateSetFailed -> reduceHoldAction(state, action)
            is Action2.UpdateSetInProgress -> reduceRefreshAction(state, action)
            is Action2.UpdateSetRebooting -> reduceResumeAction(state, action)
            is Action2.UpdateTransaction -> reduceUpdateAction(state, action)
            is Action2.SetUpdating -> withErrorResult(state, action)
        }
    }

    /**
     * The private constructor keeps every subclass inside this class, so reduce can list them all.
     * Object actions carry no data.
     */
    sealed class Action2 private constructor() {
        /**
         * toString prints only the action's name, so the log in applyAction never shows the
         * message text.
         */
        class SetUpdating(val message: String) : Action2() {
            override fun toString(): String = "SetUpdating"
        }

        /**
         * transactionId is printed by toString; advanceToCompleted does not compare it with the
         * batch's transaction.
         */
        class TransactionAuthorizerRunCommand(private val transactionId: UUID, val command: TlvBuilder) : Action2() {
            override fun toString(): String {
                return "TransactionAuthorizerRunCommand[$transactionId]"
            }
        }

        class ConfigurationStartAction(val id: String, val config: TerminalConfig) : Action2() {
            override fun toString(): String = "ConfigurationStart"
        }

        object TransportReadyAction : Action2() {
            override fun toString(): String = "TransportReady"
        }

        object InvalidTransportAction : Action2() {
            override fun toString(): String = "InvalidTransport"
        }

        /**
         * id becomes the context of ConfigurationBatch and may be null.
         */
        class ConfigurationBatchAction(val messages: List<TlvMessage>, val id: String?) : Action2() {
            override fun toString(): String {
                return "ConfigurationBatch"
            }
        }

        class ConfigurationBatchResultAction(val results: List<ByteArray>, val id: String?) : Action2() {
            override fun toString(): String {
                return "ConfigurationBatchResult"
            }
        }

        /**
         * The three values are stored in ConfigurationCommunicationFinished as they are.
         */
        class FinishConfigurationAction(
            val messages: Map<String, Message2>,
            val softwareUpdate: SoftwareUpdateState,
            val pinBypass: PinBypassSupport
        ) : Action2() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val configuration: ConfigError, val message: String) : Action2() {
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDoneAction(val entry: ConfigEntry) : Action2() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredStateAction : Action2() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        object TransportDisconnectedAction : Action2() {
            override fun toString(): String = "TransportDisconnected"
        }

        /**
         * messages become the descriptors of the update batch, and id becomes its context.
         */
        class UpdateDescriptorsBatchAction(val id: String, val messages: List<TlvMessage>) : Action2() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDoneAction(val result: DescriptorUpdateResult) : Action2() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        /**
         * id is used as the message of ConfigurationFailing.
         */
        class UpdateDescriptorsFailedAction(val error: ConfigError, val id: String) : Action2() {
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        object Disconnect : Action2() {
            override fun toString(): String = "Disconnect"
        }

        /**
         * reason is the text that SwitchingToReady sends to the reader.
         */
        class SetReady(val reason: String) : Action2() {
            override fun toString(): String = "SetReady"
        }

        /**
         * id is stored as the reason of SwitchingToWaitingForAmount, which is the text that
         * state's entry sends.
         */
        class SetWaitingForAmountAction(val id: String) : Action2() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        /**
         * configuration is applied directly, without effectMapper.
         */
        class ConfigureAccessibilityMode(
            val transactionId: UUID,
            val mode: AccessibilityMode,
            val configuration: ContrastOption
        ) : Action2() {
            override fun toString(): String {
                return "ConfigureAccessibilityMode[$transactionId]"
            }
        }

        class CancelGratuity(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "CancelGratuity[$transactionId]"
        }

        class TransactionApprovedAction(val transactionId: UUID, val request: TransactionRequest) : Action2() {
            override fun toString(): String = "TransactionApproved[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        /**
         * cardId is compared with the transaction id in reduceCancelAction.
         */
        class RemoveCard(val cardId: UUID) : Action2() {
            override fun toString(): String = "RemoveCard[$cardId]"
        }

        class StartTransactionAction(val transaction: PaymentTransaction) : Action2() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class SetHasDescriptorsAction(val descriptors: List<ByteArray>) : Action2() {
            override fun toString(): String = "SetHasDescriptors"
        }

        /**
         * options is built into the prompt frame in applyGratuityRequest, with the next sequence
         * number.
         */
        class RequestGratuityAction(
            val transaction: PaymentTransaction,
            val timing: AmountTiming,
            val index: Int,
            val enabled: Boolean,
            val options: TlvBuilder
        ) : Action2() {
            override fun toString(): String {
                return "RequestGratuity[${transaction.id}]"
            }
        }

        /**
         * sent is null for replies that transition replays; the batch reducers compare sent's type
         * with received's.
         */
        class ResponseAction(val sent: Packet?, val received: Packet) : Action2() {
            override fun toString(): String = "Response"
        }

        /**
         * Wraps any event that onEvent has no branch for; sendIfConditionMet decides whether it
         * goes out.
         */
        class RequestAction(val request: ReaderEvent) : Action2() {
            override fun toString(): String = "Request"
        }

        object CommandTimeoutAction : Action2() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action2() {
            override fun toString(): String = "CommandNotSent"
        }

        object ConnectAction : Action2() {
            override fun toString(): String = "Connect"
        }

        class DescriptorFetcherBatchAction(val messages: List<TlvMessage>) : Action2() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        class DescriptorFetcherFailedAction(val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        // The actions below carry the reader events onEvent maps (each named as reduce dispatches it).
        class RequestInAppGratuity(
            val transaction: PaymentTransaction,
            val timing: AmountTiming,
            val index: Int,
            val enabled: Boolean
        ) : Action2() {
            override fun toString(): String = "RequestInAppGratuity[${transaction.id}]"
        }

        class SetGratuityValue(val transaction: PaymentTransaction) : Action2() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(
            val transactionId: UUID,
            val message: String,
            val error: com.torlatro.sdk.feature.cardreader.payment.GratuityLimit
        ) : Action2() {
            override fun toString(): String = "ShowGratuityErrorMessage[$transactionId]"
        }

        class FailGratuity(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "FailGratuity[$transactionId]"
        }

        class WaitForInstallment(
            val transactionId: UUID,
            val installments: List<InstallmentOption>,
            val message: String
        ) : Action2() {
            override fun toString(): String = "WaitForInstallment[$transactionId]"
        }

        class SelectInstallment(val transactionId: UUID, val installment: InstallmentOption) : Action2() {
            override fun toString(): String = "SelectInstallment[$transactionId]"
        }

        class SetFinalAmount(val transaction: PaymentTransaction) : Action2() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class FailInstallment(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "FailInstallment[$transactionId]"
        }

        /**
         * parameters is built into the init frame in reduceRetryAction.
         */
        class InitTransaction(val parameters: TlvBuilder, val message: String) : Action2() {
            override fun toString(): String = "InitTransaction"
        }

        class SelectExtApp(
            val transactionId: UUID,
            val value: ReaderCommandResult.ReaderCommandOutcome
        ) : Action2() {
            override fun toString(): String = "SelectExtApp[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action2() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        class RequestAuth(
            val transactionId: UUID,
            val config: PaymentContext,
            val payloads: List<ByteArray>
        ) : Action2() {
            override fun toString(): String = "RequestAuth[$transactionId]"
        }

        class RequestValidation(
            val transactionId: UUID,
            val config: PaymentContext,
            val payloads: List<ByteArray>
        ) : Action2() {
            override fun toString(): String = "RequestValidation[$transactionId]"
        }

        class InitTransactionFailed(val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "InitTransactionFailed"
        }

        class StartSelectingAccessibilityMode(val transactionId: UUID, val mode: AccessibilityMode) : Action2() {
            override fun toString(): String = "StartSelectingAccessibilityMode[$transactionId]"
        }

        class CancelAccessibilityModeConfiguration(val transactionId: UUID) : Action2() {
            override fun toString(): String = "CancelAccessibilityModeConfiguration[$transactionId]"
        }

        /**
         * request and result are held as approval and onHold by the authorizer batch.
         */
        class TransactionAuthorizerBatch(
            val transactionId: UUID,
            val payloads: List<TlvMessage>,
            val context: PaymentContext,
            val request: TransactionRequest?,
            val result: emv.HoldInfo?
        ) : Action2() {
            override fun toString(): String = "TransactionAuthorizerBatch[$transactionId]"
        }

        class TransactionAuthorizerBatchDone(val transactionId: UUID) : Action2() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        class TransactionAuthorizerFailed(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "TransactionAuthorizerFailed[$transactionId]"
        }

        class GetCardStatus(val transactionId: UUID) : Action2() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class TransactionSignatureCollected(val transactionId: UUID, val records: CardRecordGroups) : Action2() {
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }

        class TransactionSignatureFailed(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        class TransactionRequireSignature(
            val transactionId: UUID,
            val tag: String,
            val signature: Label,
            val request: TransactionRequest
        ) : Action2() {
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action2() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class SetTransactionValidated(val transactionId: UUID, val request: TransactionRequest) : Action2() {
            override fun toString(): String = "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailed(val transactionId: UUID, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action2() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action2() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class TransactionValidationRestart(val transaction: PaymentTransaction, val cause: PaymentFailure) : Action2() {
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action2() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        /**
         * The event's id is matched against the transaction, and its status becomes the message
         * shown.
         */
        class ShowRemoveCardMessage(val event: app.cardpayment.TransactionEvent.TransactionStatusChanged) : Action2() {
            override fun toString(): String = "ShowRemoveCardMessage[${event.id}]"
        }

        object StopTransaction : Action2() {
            override fun toString(): String = "StopTransaction"
        }

        class UpdateRunCommand(val command: TlvBuilder) : Action2() {
            override fun toString(): String = "UpdateRunCommand"
        }

        object UpdateReconnect : Action2() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action2() {
            override fun toString(): String = "UpdateRebootTimeout"
        }

        object UpdateRestart : Action2() {
            override fun toString(): String = "UpdateRestart"
        }

        object UpdateSetBatch : Action2() {
            override fun toString(): String = "UpdateSetBatch"
        }

        /**
         * error is stored in UpdateFailed.
         */
        class UpdateSetFailed(val error: UpdateError) : Action2() {
            override fun toString(): String = "UpdateSetFailed"
        }

        /**
         * batch and command become the steps and reader of the InProgress session.
         */
        class UpdateSetInProgress(val batch: List<TlvMessage>, val command: ReaderCommand) : Action2() {
            override fun toString(): String = "UpdateSetInProgress"
        }

        /**
         * command is built into the reboot frame with the next sequence number.
         */
        class UpdateSetRebooting(val command: TlvBuilder) : Action2() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        /**
         * This transaction replaces the held one when TransactionMessageFromReader returns to
         * TransactionInitialized.
         */
        class UpdateTransaction(val transaction: PaymentTransaction) : Action2() {
            override fun toString(): String = "UpdateTransaction[${transaction.id}]"
        }
    }

}
