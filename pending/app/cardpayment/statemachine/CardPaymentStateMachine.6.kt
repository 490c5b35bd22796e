package app.cardpayment.statemachine

import apdu.Packet
import apdu.readCvmResult
import apdu.readExpiryDate
import apdu.select
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ReaderEvent
import card.reader.ReaderState
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import payment.state.ReaderStateMachine
import payment.state.ReaderStateMachine.State.*
import payment.state.SequenceGenerator
import payment.transaction.TransactionState

// Transition functions of the card payment state machine: each turns a reader state and an
// incoming packet or action into the next reader state.
internal class CardPaymentStateMachine(
    private val name: String,
    private val commandsFlow: () -> List<AccessibilityMode>,
    private val effectMapper: (mode: AccessibilityMode) -> List<ReaderEvent?>,
    private val context: SequenceGenerator
) : ReaderStateMachine, AccessibilityProvider {

    /**
     * This extends AssertionError, so a catch of Exception does not stop it; reduceFinished and
     * reduceInProgress throw it for a state with no rule for the packet.
     */
    internal class UnexpectedCommandError(state: ReaderState, command: Packet) : AssertionError("Command $command is not expected in state $state")

    // A packet with a non-zero status sends the reader back to ready; states without a follow-up stay as they are.
    private fun reduceCommand(state: ReaderState, command: Packet): ReaderState = if (command.status != 0) SwitchingToReady else when (state) {
        is ConfigurationBatch -> ConfigurationStarted(state.id, state.sequence)
        is FetchUpdateDescriptorsBatch -> HasDescriptors(state.id, state.descriptors)
        is UpdateBatch -> UpdateStarted(state.id, state.sequence, state.attempt)
        is RebootBatch -> Rebooting(state.id, state.sequence, state.attempt)
        is TransactionStartBatch -> TransactionStarting(state.id, state.sequence, state.attempt, state.transaction, state.payload)
        is ApprovedMessageBatch -> {
            DisplayApprovedMessage(state.id, state.sequence, state.attempt, state.transaction, state.transactionConfig, state.details)
        }
        is DeclinedMessageBatch -> {
            DisplayDeclinedMessage(state.id, state.sequence, state.attempt, state.transaction, state.transactionConfig, state.details)
        }
        is PowerOffBatch -> PoweringOff(state.id, state.sequence, state.attempt)
        is AmountConfirmationBatch -> if (state.gratuity != null) {
            // A gratuity in the batch wins over the amount, and the receipt slot starts as null.
            GratuityProvided(state.id, state.sequence, state.attempt, state.transaction, null, state.gratuity)
        } else {
            AmountConfirmed(state.id, state.sequence, state.attempt, state.transaction, state.amount, state.details)
        }
        is InstallmentRequestBatch -> if (state.gratuity == null) {
            // The test is the reverse of the one above, but the outcome matches: a present
            // gratuity always gives GratuityProvided.
            WaitingForInstallment(state.id, state.sequence, state.attempt, state.transaction, state.installments)
        } else {
            GratuityProvided(state.id, state.sequence, state.attempt, state.transaction, null, state.gratuity)
        }
        is CanceledMessageBatch -> {
            PaymentCanceledMessageShown(state.id, state.sequence, state.attempt, state.transaction, state.transactionConfig, state.details)
        }
        else -> state
    }

    /**
     * Only SelectingExtApplication with the same transaction id moves on. Building the select
     * packet calls context.next(), so each accepted action uses up one sequence value.
     */
    private fun applyConfirmed(state: ReaderState, action: Action.TransactionAmountAddonUpdated): ReaderState = if (state is SelectingExtApplication && state.transaction.aid == action.transactionId) {
        SelectingPaymentApp(state.id, state.sequence, state.attempt, state.transaction, action.amount.select(context.next()), state.descriptors, state.context)
    } else failUnsupported(state, action)

    // Only a packet of the same type as the previous one is appended.
    private fun applyAmountChange(state: TransactionState, oldAmount: Packet?, newAmount: Packet): ReaderState = if (oldAmount == null || oldAmount.type != newAmount.type) {
        state
    } else {
        // WaitingForAmount appends the new body to the amount gathered so far. WaitingForGratuity
        // ignores the new body and moves on with its stored value.
        when (state) {
            is WaitingForAmount -> WaitingForAmount(state.id, state.sequence, state.attempt, state.transaction, state.request, state.amount + newAmount.body)
            is WaitingForGratuity -> GratuityProvided(state.id, state.sequence, state.attempt, state.transaction, null, state.value)
            else -> state
        }
    }

    private fun applyRefundResult(state: ReaderState, action: Action.TransactionUpdated): ReaderState = if (state is WaitingForInstallment && state.transaction.aid == action.transactionId) {
        InstallmentSelected(state.id, state.sequence, state.attempt, state.transaction, action.attribute)
    } else failUnsupported(state, action)

    private fun applyTipUpdate(state: FetchDescriptorsBatchWithMethod, oldTip: Packet?, newTip: Packet): ReaderState = if (oldTip == null || oldTip.type != newTip.type) {
        state
    } else {
        FetchDescriptorsBatchWithMethod(state.id, state.attempt, state.sequence, state.amount + newTip.body, state.context)
    }

    /**
     * A mismatched state or transaction id leaves the state unchanged here instead of calling
     * failUnsupported, so a repeated or late action does nothing.
     */
    private fun applyApprovedMessageDisplayed(state: ReaderState, action: Action.ApprovedMessageDisplayed): ReaderState = when {
        state is DisplayApprovedMessage && state.transaction.aid == action.transactionId -> {
            Approved(state.id, state.sequence, state.attempt, state.transaction, state.transactionConfig, state.details)
        }

        // An already authorized payment also accepts the message and moves to Approved with the
        // same fields.
        state is PaymentState.Authorized && state.transaction.aid == action.transactionId -> {
            Approved(state.id, state.sequence, state.attempt, state.transaction, state.transactionConfig, state.details)
        }

        else -> state
    }

    private fun reduceFinished(state: ReaderState, command: Packet): ReaderState = when (state) {
        is TransactionMessageFromReader -> {
            when {
                // The status check comes first, so a failed packet gives
                // TransactionInitializationFailed even when a card is pending. A failed packet
                // here does not go back to ready, unlike in reduceCommand and reduceInProgress.
                command.status != 0 -> TransactionInitializationFailed(state.id, state.sequence, state.attempt, state.transaction)
                state.pendingCard != null -> TransactionDeclined(state.id, state.sequence, state.attempt, state.transaction, state.pendingCard, false)
                else -> TransactionInitialized(state.id, state.sequence, state.attempt, state.transaction, state.receipt, state.context)
            }
        }
        else -> throw UnexpectedCommandError(state, command)
    }

    /**
     * Both source states must hold the transaction whose id is in the action's attribute; the
     * attribute itself becomes the final amount.
     */
    private fun applyDeclined(state: ReaderState, action: Action.FinalAmountCalculated): ReaderState = when {
        state is HasGratuityValue && state.transaction.aid == action.attribute.aid -> HasFinalAmount(state.id, state.sequence, state.attempt, action.attribute)
        state is InstallmentSelected && state.transaction.aid == action.attribute.aid -> HasFinalAmount(state.id, state.sequence, state.attempt, action.attribute)
        else -> failUnsupported(state, action)
    }

    /**
     * Every accepted state gives the same result: the CVM result and expiry date are both read
     * from this packet, and its body becomes the only entry of the new body list.
     */
    private fun reduceInProgress(state: ReaderState, command: Packet): ReaderState {
        // A failed packet returns before the state is checked, so it never throws
        // UnexpectedCommandError, even in a state with no rule below.
        if (command.status != 0) return SwitchingToReady
        return when (state) {
            is TransactionInitialized -> TransactionConfirmedByReader(
                state.id,
                state.sequence,
                state.attempt,
                state.transaction.updateWith(command.readCvmResult()),
                state.receipt,
                command.readExpiryDate(),
                listOf(command.body),
                state.context
            )
            is TransactionAuthorizing -> TransactionConfirmedByReader(
                state.id,
                state.sequence,
                state.attempt,
                state.transaction.updateWith(command.readCvmResult()),
                state.receipt,
                command.readExpiryDate(),
                listOf(command.body),
                state.context
            )
            is PinEntrance -> TransactionConfirmedByReader(
                state.id,
                state.sequence,
                state.attempt,
                state.transaction.updateWith(command.readCvmResult()),
                state.receipt,
                command.readExpiryDate(),
                listOf(command.body),
                state.context
            )
            is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                state.id,
                state.sequence,
                state.attempt,
                state.transaction.updateWith(command.readCvmResult()),
                state.receipt,
                command.readExpiryDate(),
                listOf(command.body),
                state.context
            )
            is PaymentAppSelected -> TransactionConfirmedByReader(
                state.id,
                state.sequence,
                state.attempt,
                state.transaction.updateWith(command.readCvmResult()),
                state.receipt,
                command.readExpiryDate(),
                listOf(command.body),
                state.context
            )
            // A declined transaction only records the result and keeps its state.
            is TransactionDeclined -> {
                state.transaction.updateWith(command.readCvmResult())
                state
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    }

    private fun applyReversal(state: ReaderState, action: Action.TransactionGratuityUpdated): ReaderState = when {
        // The id is taken from the action's attribute, and that attribute replaces the transaction
        // in the new state.
        state is TransactionStarted && state.transaction.aid == action.attribute.aid -> HasGratuityValue(state.id, state.sequence, state.attempt, action.attribute)

        state is TransactionInitializingAlt && state.transaction.aid == action.attribute.aid -> HasGratuityValue(state.id, state.sequence, state.attempt, action.attribute)

        state is GratuityPrompted && state.transaction.aid == action.attribute.aid -> HasGratuityValue(state.id, state.sequence, state.attempt, action.attribute)

        else -> failUnsupported(state, action)
    }

    /**
     * The standby packet is added to the end of the collected packets, and every other field
     * carries over.
     */
    private fun startNewAttempt(state: TransactionAuthBatch, restart: Packet, standby: Packet): ReaderState = TransactionAuthBatchStandby(
        state.id,
        state.sequence,
        state.attempt,
        state.transaction,
        state.transactionConfig,
        state.batch,
        state.context,
        state.packets + standby
    )

    /**
     * From WaitingForGratuity the given amount is not used; the stored gratuity value moves on and
     * the receipt slot stays null.
     */
    private fun applyProvidedAmount(state: ReaderState, action: Action.ProvideAmount): ReaderState = when (state) {
        is WaitingForGratuity -> GratuityProvided(state.id, state.sequence, state.attempt, state.transaction, null, state.value)
        is WaitingForAmount -> AmountProvided(state.id, state.sequence, state.attempt, state.transaction, action.amount)
        else -> failUnsupported(state, action)
    }

    private fun updateAttempt(state: TransactionAuthBatchStandby, restartCompleted: Packet, standby: Packet): ReaderState = TransactionAuthBatchStandby(
        state.id,
        state.sequence,
        state.attempt,
        state.transaction,
        state.transactionConfig,
        state.batch,
        state.context,
        state.packets + standby
    )

    /**
     * Only HasDescriptors can be finalized. The result keeps nothing but the id, so the
     * descriptors are dropped.
     */
    private fun finalizeState(state: ReaderState, action: Action.FinalizeTransactionAction): ReaderState = when {
        state is HasDescriptors -> NotConfigured(state.id)

        else -> failUnsupported(state, action)
    }

    /**
     * This hands back the supplied function itself, so each call to modes() runs commandsFlow
     * again.
     */
    override val modes: () -> List<AccessibilityMode> get() = commandsFlow
}
