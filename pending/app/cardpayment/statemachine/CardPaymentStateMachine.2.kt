package app.cardpayment.statemachine

import apdu.Packet
import apdu.readPaymentMethod
import app.cardpayment.CardEntryMode
import app.cardreader.state.PaymentAction
import app.connection.ReaderConfigs
import app.reader.update.ReaderUpdateStatus
import app.thread.Dispatcher
import card.reader.AccessibilityMode
import card.reader.AccessibilityOption
import card.reader.AccessibilityProvider
import card.reader.CardReaderState
import com.torlatro.sdk.feature.cardreader.payment.PaymentStateBase
import payment.state.PosController
import payment.state.ReaderStateMachine
import payment.state.ReaderStateMachine.ReaderState

// Turns a reader state and an incoming command, or a payment action, into the next reader state.
public class CardPaymentStateMachine(
    private val name: String,
    private val accessibilityModes: () -> List<AccessibilityMode>,
    private val accessibilityOptions: (AccessibilityMode) -> List<AccessibilityOption>,
    private val scope: Dispatcher,
    private val store: SocketController,
    private val posController: PosController,
) : ReaderStateMachine, AccessibilityProvider {

    /**
     * The reader's cancel command ends the transaction in any state it can arrive in. Unlisted
     * states throw UnexpectedCommandError. Chip-flow states read the payment method as Chip entry,
     * while PIN states use readPaymentMethod's default. Online PIN and auth-batch-done states
     * become declines, not reader cancels. Only the reader-canceled online PIN state resets the
     * transaction there.
     */
    private fun onTransactionCanceledCommand(state: CardReaderState, command: Packet): CardReaderState =
        when (state) {
            is ReaderState.ResetState -> state
            is ReaderState.TransactionInitialized ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(cardEntryMode = CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.TransactionMessageFromReader ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(cardEntryMode = CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.SelectPaymentApp ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(cardEntryMode = CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.SelectingPaymentApp ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(cardEntryMode = CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.SelectingExtApplication ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(cardEntryMode = CardEntryMode.Chip),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.PinEntrance ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.PinEntranceCanceledByReader ->
                ReaderState.TransactionCanceledByReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.applicationData,
                    command.readPaymentMethod(),
                    listOf(command.bytes),
                    state.context
                )
            is ReaderState.OnlinePinEntrance ->
                ReaderState.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.transactionConfig,
                    listOf(command.bytes),
                    false
                )
            is ReaderState.OnlinePinEntranceCanceledByReader ->
                ReaderState.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction.reset(),
                    state.transactionConfig,
                    listOf(command.bytes),
                    false
                )
            is ReaderState.TransactionAuthBatchDone ->
                ReaderState.TransactionDeclined(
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
                    state.gratuity,
                    state.command
                )
            is ReaderState.TransactionStoppingToSelectAccessibilityMode ->
                ReaderState.SelectingAccessibilityMode(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    state.batch,
                    state.progress
                )
            is ReaderState.SelectingAccessibilityMode,
            is ReaderState.TransactionDeclined,
            is ReaderState.TransactionValidated -> state
            is ReaderState.TransactionAuthRequired -> {
                // In the auth-required state only a non-zero status counts as a cancel. A zero
                // status here is treated as a protocol error.
                if (command.status == 0) throw UnexpectedCommandError(state, command)
                ReaderState.TransactionAuthCanceled(
                    state.card, state.session, state.result, state.transaction.reset(),
                    state.transactionConfig, command
                )
            }
            else -> throw UnexpectedCommandError(state, command)
        }

    /**
     * A thank-you message only applies after card removal for the same transaction. Stale or early
     * messages leave the state unchanged.
     */
    private fun onShowThankYouMessage(
        state: CardReaderState,
        action: Action.ShowThankYouMessage
    ): CardReaderState = when {
        state is ReaderState.CardIsRemoved &&
            state.transaction.id == action.transactionId ->
            ReaderState.ShowingThankYouMessage(
                state.card,
                state.session,
                state.result,
                state.transaction,
                state.transactionConfig,
                state.applicationData,
                action.message
            )
        else -> state
    }

    /**
     * A non-zero status is ignored. Unlike insert-card, this prompt only replaces
     * TransactionInitialized, so an existing reader message is kept.
     */
    private fun onUseAnotherCardCommand(
        state: CardReaderState,
        command: Packet
    ): CardReaderState =
        if (command.status != 0) state else when (state) {
            is ReaderState.TransactionInitialized ->
                ReaderState.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    PaymentAction.CardPrompt.UseAnotherCard,
                    state.applicationData,
                    state.context
                )
            else -> state
        }

    /**
     * Finishing configuration starts the transaction from idle and update states. During
     * UpdateBatching the transaction is only stored, so the running update is not interrupted.
     * Other states go to failUnsupported.
     */
    private fun onFinishConfiguration(
        state: CardReaderState,
        action: Action.FinishConfigurationAction
    ): CardReaderState = when (state) {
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
            state.card, state.session, state.result, state.batch, action.transaction
        )
        else -> failUnsupported(state, action)
    }

    /**
     * A non-zero status is ignored. The prompt is also re-applied over an existing reader message,
     * so the latest prompt wins.
     */
    private fun onInsertCardCommand(
        state: CardReaderState,
        command: Packet
    ): CardReaderState =
        if (command.status != 0) state else when (state) {
            is ReaderState.TransactionInitialized ->
                ReaderState.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    PaymentAction.CardPrompt.InsertCard,
                    state.applicationData,
                    state.context
                )
            is ReaderState.TransactionMessageFromReader ->
                ReaderState.TransactionMessageFromReader(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    PaymentAction.CardPrompt.InsertCard,
                    state.applicationData,
                    state.context
                )
            else -> state
        }

    /**
     * Stopping is only valid once the transaction has finished. Battery stats are fetched next.
     */
    private fun onStopTransaction(
        state: CardReaderState,
        action: Action.StopTransaction
    ): CardReaderState = when (state) {
        is ReaderState.TransactionFinished -> ReaderState.FetchingBatteryStats(
            state.card, state.result, state.session
        )
        else -> failUnsupported(state, action)
    }

    private fun onUpdateBatchCommand(
        state: ReaderState.UpdateBatching,
        previousCommand: Packet?,
        command: Packet
    ): CardReaderState {
        // Only a command of the same type as the previous one counts as a reply to the batch. A
        // null previous command or a different type leaves the state unchanged.
        return if (previousCommand?.type == command.type) {
            val currentState = state.session.subtype
            // The update session must already be in progress. Any other status means the state and
            // session disagree.
            if (currentState !is ReaderUpdateStatus.InProgress) {
                throw AssertionError("Not expected update state [$currentState] for current state [$state]")
            }

            // Sent packets accumulate. For example, 3 earlier packets plus this one gives 4, while
            // steps and reader are carried over unchanged.
            val bytes = currentState.sentPackets + command.bytes
            val updateState = ReaderUpdateStatus.InProgress(
                bytes, currentState.steps, currentState.reader
            )
            val updateSession = ReaderConfigs.create(
                state.session, updateStatus = updateState
            )
            // A transaction parked by onFinishConfiguration during batching resumes as
            // TransactionStarted once the packet is acknowledged. Without one, the update returns
            // to UpdateBatch for the next packet.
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
     * Approval only applies to the matching transaction id, and the gratuity is carried over. A
     * stale id leaves the state unchanged, but any other state fails.
     */
    private fun onTransactionApproved(
        state: CardReaderState,
        action: Action.TransactionApprovedAction
    ): CardReaderState =
        when (state) {
            is ReaderState.TransactionValidated ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.TransactionApproved(
                        state.card,
                        state.session,
                        state.result,
                        state.transaction,
                        state.transactionConfig,
                        action.approval,
                        state.gratuity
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
                        action.approval,
                        state.gratuity
                    )
                } else state
            else ->
                failUnsupported(state, action)
        }

    /**
     * The action goes through scope.post instead of calling dispatch inline from the caller.
     */
    private fun postAction(action: Action) {
        scope.post {
            dispatch(action)
        }
    }

    /**
     * A mismatched id or any other state is ignored rather than failed, because a configuration
     * result may arrive after the transaction has moved on.
     */
    private fun onConfigurationBatch(state: CardReaderState, action: Action.ConfigurationBatchAction): CardReaderState =
        when {
            // The stored cancel command's bytes become the decline's payload. This pairs with
            // onTransactionCanceledCommand, which records that command in TransactionAuthCanceled.
            state is ReaderState.TransactionAuthCanceled &&
                state.transaction.id == action.transactionId ->
                ReaderState.TransactionDeclined(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.configuration,
                    listOf(state.command.bytes),
                    false
                )
            // Authorization starts with both packet lists empty.
            state is ReaderState.TransactionAuthRequired &&
                state.transaction.id == action.transactionId ->
                ReaderState.TransactionAuthBatch(
                    state.card,
                    state.session,
                    state.result,
                    state.transaction,
                    action.configuration,
                    action.batch,
                    emptyList(),
                    emptyList()
                )
            else -> state
        }

    /**
     * Cancelling returns to TransactionStarted only for the matching transaction. Anything else is
     * a no-op, so repeated cancels are harmless.
     */
    private fun onCancelAccessibilityModeConfiguration(
        state: CardReaderState,
        action: Action.CancelAccessibilityModeConfiguration
    ): CardReaderState = when {
        state !is ReaderState.SelectingAccessibilityMode -> state
        state.transaction.id != action.transactionId -> state
        else -> ReaderState.TransactionStarted(
            state.card, state.session, state.result, state.transaction
        )
    }

    /**
     * Batch and standby both finish. OnlinePinEntrance and an already finished batch absorb late
     * or repeated signals without failing.
     */
    private fun onTransactionAuthorizerBatchDone(
        state: CardReaderState,
        action: Action.TransactionAuthorizerBatchDone
    ): CardReaderState =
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
     * Both a wrong state and a mismatched transaction id fail, rather than being ignored as in
     * most handlers here.
     */
    private fun onCancelGratuity(
        state: CardReaderState,
        action: Action.CancelGratuity
    ): CardReaderState =
        if (state !is ReaderState.CancelGratuityRequested) failUnsupported(
            state,
            action
        ) else if (state.transaction.id != action.transactionId) {
            failUnsupported(state, action)
        } else {
            // cancelGratuity is called on the same transaction object the completed state then
            // carries, so it must run before the state is built.
            state.transaction.cancelGratuity()
            ReaderState.TransactionCompleted(
                state.card,
                state.session,
                state.result,
                state.transaction,
                null,
                action.cause
            )
        }

    /**
     * States that are not PaymentStateBase, or that belong to another transaction id, are left
     * unchanged.
     */
    private fun onTransactionAuthorizerFailed(
        state: CardReaderState,
        action: Action.TransactionAuthorizerFailed
    ): CardReaderState = if (state !is PaymentStateBase) state else when {
        state.transaction.id != action.transactionId -> state
        // `&&` binds tighter than `||`, so this reads as (AuthRequired and isEnabled()) or
        // AuthCanceled. Those states complete at once with the failure cause. Every other payment
        // state goes to TransactionCanceling with shouldRetry true and no command yet.
        state is ReaderState.TransactionAuthRequired && state.isEnabled() ||
            state is ReaderState.TransactionAuthCanceled -> ReaderState.TransactionCompleted(
            state.card, state.session, state.result, state.transaction, state.transactionConfig,
            action.cause
        )
        else -> ReaderState.TransactionCanceling(
            state.card, state.session, state.result, state.transaction, action.cause,
            true, null
        )
    }

    /**
     * Both errors extend AssertionError, so a catch of Exception does not catch them.
     */
    public class UnsupportedActionError(state: CardReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    public class UnexpectedCommandError(state: CardReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")
}
