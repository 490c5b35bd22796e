package app.cardpayment.statemachine

import app.cardpayment.statemachine.SocketController.ConnectionState
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import apdu.AttemptState
import apdu.Packet
import apdu.parseApplications
import apdu.toAttemptState
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import card.reader.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.c0_2
import com.torlatro.sdk.feature.cardreader.payment.r0_2
import payment.state.ReaderStateMachine
import payment.state.SequenceGenerator

/**
 * Turns reader packets and app actions into the next ReaderState. Each helper takes the current
 * state and returns a new one without changing its input. A packet with a non-zero status usually
 * leads to Disconnecting instead of a normal transition. Actions that carry a transaction id act
 * only when the id matches the current transaction. A mismatch usually leaves the state unchanged,
 * but for the gratuity error it fails as unsupported. A packet or action that arrives in a state
 * it does not fit throws an AssertionError subclass. These are Errors rather than Exceptions, so a
 * catch of Exception does not stop them.
 */
internal class CardPaymentStateMachine(
	private val name: String,
	getModes: () -> List<AccessibilityMode>,
	private val effectMapper: (AccessibilityMode) -> List<ContrastOption>,
	private val scope: Dispatcher,
	private val store: SocketController,
	initialState: ReaderStateMachine.ReaderState,
) : ReaderStateMachine, AccessibilityProvider {

	private val logger = instance(Logger2)
	private val sequenceGenerator = SequenceGenerator()

	/**
	 * The callback logs each new state value. The initial state comes straight from the
	 * constructor.
	 */
	final override val state: MutableValue<ReaderState> = MutableValue.create(initialState) { logger.log("New state: $it") }

	/**
	 * This holds the function itself, not a list. Callers invoke it to get the modes at the time
	 * of the call, so later changes to the source are seen.
	 */
	override val modes = getModes

	/**
	 * Bridges the transport to the state machine. Each connection state is logged and then sent on
	 * as exactly one action. A Response also carries its request, so the handler can match the
	 * reply to the command it answers.
	 */
	private val transportObserver = object : Observer<ConnectionState> {
		override fun onEvent(connectionState: ConnectionState) {
			logger.log("New transport state: $connectionState")
			when (connectionState) {
				is ConnectionState.Ready -> dispatch(Action2.TransportReadyAction)
				is ConnectionState.Disconnected -> dispatch(Action2.TransportDisconnectedAction)
				is ConnectionState.Timeout -> dispatch(Action2.CommandTimeoutAction)
				is ConnectionState.Response -> dispatch(Action2.ResponseAction(connectionState.request, connectionState.response))
				is ConnectionState.Invalid -> dispatch(Action2.InvalidTransportAction)
				is ConnectionState.NotSent -> dispatch(Action2.CommandNotSent)
			}
		}
	}

	/**
	 * Not supported action exception.
	 */
	class UnsupportedActionError(state: ReaderState, action: Action2) : AssertionError("Action $action is not supported in state $state")

	/**
	 * Unexpected command exception.
	 */
	class UnexpectedCommandError(state: ReaderState, packet: Packet) : AssertionError("Command $packet is not expected in state $state")

	/**
	 * A packet of the same type as the previous one adds its bytes to the applications, any other packet is queued.
	 */
	private fun withAmount(
		state: ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting,
		previous: Packet?,
		current: Packet
	) = if (previous?.type == current.type) {
		/**
		 * Same packet type as the previous one: the packet's bytes are appended to applications
		 * and the state becomes TransactionAuthBatch. The queued commands are copied over, but
		 * flags is not passed to this state. Whether previous may be null or the type comparison
		 * is enough depends on how the caller tracks packets.
		 */
		ReaderStateMachine.ReaderState.TransactionAuthBatch(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.options,
			state.applications + current.bytes,
			state.commands
		)
	} else {
		// Different packet type: applications stay as they are, the packet is appended to the
		// command queue and the state stays waiting. For example, commands [A] followed by a
		// packet B of another type gives [A, B].
		ReaderStateMachine.ReaderState.TransactionAuthBatchWaiting(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.options,
			state.applications,
			state.commands + current,
			state.flags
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
	private fun withReaderEvent(state: ReaderState, packet: Packet) = when (state) {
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
	 * Marks the validating transaction as validated when the transaction ids match.
	 */
	private fun withTransactionSigned(state: ReaderState, action: Action2.SetTransactionSigned) = when (state) {
		is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.TransactionValidated(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			action.validation,
			state.options
		) else state

		else -> state
	}

	/**
	 * Payment app selected, continue with the extended application selection.
	 */
	private fun withCompletion(state: ReaderState, packet: Packet) = if (packet.valid && packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.SelectingPaymentApp -> ReaderStateMachine.ReaderState.SelectingExtApplication(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.attempts,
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
	private fun withResponseData(state: ReaderState, packet: Packet) = if (packet.status == 0 && packet.size == 1) {
		// Only a response with status 0 and exactly one byte gets here. Any other response sends
		// the machine to Disconnecting. That single byte takes the place of the stored retry
		// count, and every other field is copied unchanged.
		val digits = packet[0]

		// Only the four PIN entry states accept this response. In any other state, even a
		// well-formed one-byte response throws UnexpectedCommandError.
		when (state) {
			is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntrance(
				state.card,
				state.session,
				state.result,
				state.transaction,
				digits,
				state.attempts,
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
				state.attempts,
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
		is ReaderStateMachine.ReaderState.TransactionValidating -> if (state.transaction.id == action.transactionId) if (state.options) ReaderStateMachine.ReaderState.TransactionFailedDetachedFromReader(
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
	private fun withStatusUpdate(state: ReaderState, packet: Packet) = if (packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.PinEntrance -> ReaderStateMachine.ReaderState.PinEntranceCanceledByReader(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.retryCount,
			state.attempts,
			state.context
		)

		is ReaderStateMachine.ReaderState.OnlinePinEntrance -> ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByReader(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.retryCount,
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
			action.reason
		)

		is ReaderStateMachine.ReaderState.Ready -> ReaderStateMachine.ReaderState.SwitchingToWaitingForAmount(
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
	 * Starts PIN entry, or handles the result of an entered PIN.
	 */
	private fun withRetry(state: ReaderState, packet: Packet) = if (packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.attempts,
			state.context
		)

		is ReaderStateMachine.ReaderState.TransactionMessageFromReader -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.attempts,
			state.context
		)

		is ReaderStateMachine.ReaderState.SelectingExtApplication -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.attempts,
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

		is ReaderStateMachine.ReaderState.PinEntrance -> when (packet.toAttemptState()) {
			// A wrong PIN with retries left. The false flag tells WrongPinEntered that this was
			// not the last attempt.
			AttemptState.Retry -> ReaderStateMachine.ReaderState.WrongPinEntered(
				state.card,
				state.session,
				state.result,
				state.transaction,
				false,
				state.attempts,
				state.context
			)

			// A wrong PIN on the last attempt, marked with true. Any other attempt state falls
			// through to the branch below and restarts PIN entry with a count of 0.
			AttemptState.LastAttempt -> ReaderStateMachine.ReaderState.WrongPinEntered(
				state.card,
				state.session,
				state.result,
				state.transaction,
				true,
				state.attempts,
				state.context
			)

			else -> ReaderStateMachine.ReaderState.PinEntrance(
				state.card,
				state.session,
				state.result,
				state.transaction,
				0,
				state.attempts,
				state.context
			)
		}
		else -> throw UnexpectedCommandError(state, packet)
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * Moves the matching transaction to card removal with the approval message.
	 */
	private fun withCardDetected(state: ReaderState, action: Action2.ShowApprovedMessage) = when {
		// Only a state of this type whose transaction id matches the action moves to RemoveCard,
		// carrying the action's message. Any other id or state is returned as is, without an
		// error.
		state is r0_2.a_2 -> if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.RemoveCard(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			state.d(),
			action.message
		) else state
		else -> state
	}

	/**
	 * After a wrong PIN, PIN entry starts again.
	 */
	private fun withReset(state: ReaderState, packet: Packet) = if (packet.status != 0) ReaderStateMachine.ReaderState.Disconnecting else when (state) {
		is ReaderStateMachine.ReaderState.WrongPinEntered -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			0,
			state.attempts,
			state.context
		)

		else -> state
	}

	/**
	 * Shows the gratuity error for the matching transaction, any other state or transaction is not supported.
	 */
	private fun withTransactionCancelled(state: ReaderState, action: Action2.ShowGratuityErrorMessage) = when (state) {
		is ReaderStateMachine.ReaderState.GratuityProvided -> if (state.transaction.id == action.transactionId) ReaderStateMachine.ReaderState.ShowingGratuityErrorMessage(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.options,
			state.attempts,
			state.context,
			action.error,
			action.errorMessage
		) else failUnsupported(state, action)

		else -> failUnsupported(state, action)
	}

	/**
	 * Applications received, switch to payment app selection.
	 */
	private fun withApproval(state: ReaderState, packet: Packet) = if (packet.valid && packet.status == 0) when (state) {
		is ReaderStateMachine.ReaderState.TransactionInitialized -> ReaderStateMachine.ReaderState.SelectPaymentApp(
			state.card,
			state.session,
			state.result,
			state.transaction,
			packet.parseApplications(),
			state.attempts,
			state.context
		)

		else -> throw UnexpectedCommandError(state, packet)
	} else ReaderStateMachine.ReaderState.Disconnecting

	/**
	 * The matching declined transaction was canceled.
	 */
	private fun withTransactionCompleted(state: ReaderState, action: Action2.ShowPaymentCanceledMessage) = when (state) {
		is ReaderStateMachine.ReaderState.TransactionDeclined -> if (state.transaction.id == action.transactionId) if (state.options) ReaderStateMachine.ReaderState.ShowingPaymentCanceledMessage(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig,
			action.message
		) else ReaderStateMachine.ReaderState.TransactionCanceled(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.transactionConfig
		) else state

		else -> state
	}

	/**
	 * Command acknowledged, move on to the state that follows.
	 */
	private fun withDisplayUpdate(state: ReaderState, packet: Packet) = when (state) {
		is ReaderStateMachine.ReaderState.TransactionAuthBatchDone -> ReaderStateMachine.ReaderState.Unknown
		is ReaderStateMachine.ReaderState.PinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.PinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.retryCount,
			state.attempts,
			state.context
		)

		is ReaderStateMachine.ReaderState.OnlinePinEntranceCanceledByApp -> ReaderStateMachine.ReaderState.OnlinePinEntrance(
			state.card,
			state.session,
			state.result,
			state.transaction,
			state.retryCount,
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
	 * Moves the matching payment in progress on, keeping the action's data.
	 */
	private fun withPaymentStarted(state: ReaderState, action: Action2.RemoveCardAction) = if (state is c0_2 && state.transaction.id == action.display.transactionId) ReaderStateMachine.ReaderState.PaymentStarted(
		state.card,
		state.session,
		state.result,
		state.transaction,
		state.transactionConfig,
		state.d(),
		action.display
	) else state
}
