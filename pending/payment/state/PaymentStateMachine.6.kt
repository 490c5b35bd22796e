package payment.state

import apdu.Packet
import apdu.readAuthCode
import apdu.readCvmResult
import app.logging.Logger2
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.payment.c0_2
import payment.state.ReaderStateMachine.State
import transaction.TransactionState

// Reducers that move the reader state forward for each action, command and response.
class PaymentStateMachine(
    private val device: BluetoothSocket2,
    private val transactionId: String,
    private val config: Dispatcher,
    private val logger: Logger2,
    private val buffer: SequenceGenerator,
) : ReaderStateMachine {

    /**
     * Extends AssertionError, so it is a Throwable Error rather than an Exception, and catch
     * blocks for Exception do not stop it.
     */
    class UnexpectedCommandError(
        state: PaymentState,
        command: Packet
    ) : AssertionError("Command $command is not expected in state $state")

    private fun applyReceipt(
        state: PaymentState,
        action: Action2.SetReady
    ): PaymentState {
        /**
         * SetReady starts the switch to Ready from Configured or WaitingForAmount. A state already
         * switching, in either direction, is returned unchanged, so a repeated action does not
         * restart the switch.
         */
        return when (state) {
            is State.Configured -> State.SwitchingToReady(
                state.device,
                state.info,
                state.activationId,
                action.readyId,
            )

            is State.WaitingForAmount -> State.SwitchingToReady(
                state.device,
                state.info,
                state.activationId,
                action.readyId,
            )

            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state

            else -> rejectUnsupported(state, action)
        }
    }

    private fun advance(state: PaymentState, response: Packet): PaymentState {
        return when {
            // A nonzero status moves to Disconnecting before any state is examined, so no Showing
            // or Switching state completes on a failed response. States not listed below pass
            // through unchanged.
            response.status != 0 -> State.Disconnecting
            state is State.ConfigurationStarting -> State.ConfigurationStarted(
                state.device,
                state.configuration,
            )

            state is State.ConfigurationFailing -> State.ConfigurationFailed(
                state.device,
                state.error,
            )

            state is State.SwitchingToReady -> State.Ready(
                state.device,
                state.info,
                state.activationId,
            )

            state is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(
                state.device,
                state.info,
                state.activationId,
            )

            state is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.reason,
            )

            state is State.ShowingApprovedMessage -> State.ApprovedMessageShown(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.details,
            )

            state is State.ShowingThankYouMessage -> State.ThankYouMessageShown(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.details,
            )

            state is State.SwitchingToUpdating -> State.UpdateStarted(
                state.device,
                state.info,
                state.activationId,
            )

            // A stored reason turns the finished gratuity error screen into a decline with a null
            // config, instead of GratuityErrorMessageShown.
            state is State.ShowingGratuityErrorMessage -> when (val reason = state.reason) {
                null -> State.GratuityErrorMessageShown(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.amount,
                    state.result,
                )

                else -> State.TransactionDeclined(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    null,
                    reason,
                )
            }

            // As with the gratuity message, a stored reason ends in a decline instead of
            // WaitingForInstallment.
            state is State.ShowingWaitingForInstallmentMessage -> when (val reason = state.reason) {
                null -> State.WaitingForInstallment(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.installmentOptions,
                )

                else -> State.TransactionDeclined(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    null,
                    reason,
                )
            }

            state is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.details,
            )

            else -> state
        }
    }

    private fun applyCardholderChoice(
        state: PaymentState,
        action: Action2.SetTransactionValidated
    ): PaymentState {
        return when {
            // Only TransactionValidating with the same transaction id moves on. Other states and
            // other ids are left as they are, so a late or stale action has no effect.
            state !is State.TransactionValidating -> state
            state.transaction.id == action.transactionId -> State.TransactionValidated(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                action.approval,
                state.isFinal,
            )

            else -> state
        }
    }

    private fun applyAmountChange(
        state: TransactionState,
        command: Packet?,
        response: Packet
    ): PaymentState {
        return when {
            // With no pending command, or a response of another type, the state is kept. A
            // matching response in TransactionReading is appended, e.g. two collected responses
            // become three.
            command?.type != response.type -> state
            state is State.TransactionReading -> State.TransactionReading(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.request,
                state.responses + response.bytes,
            )

            // An aborting transaction ends as declined once the matching response arrives, with a
            // null transaction config and the reason stored at abort time.
            state is State.TransactionAborting -> State.TransactionDeclined(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                null,
                state.reason,
            )

            else -> state
        }
    }

    private fun applyCurrency(
        state: PaymentState,
        action: Action2.SetUpdating
    ): PaymentState {
        // SetUpdating is accepted only from Configured.
        return when (state) {
            is State.Configured -> State.SwitchingToUpdating(
                state.device,
                state.info,
                state.activationId,
                action.status,
            )

            else -> rejectUnsupported(state, action)
        }
    }

    private fun applyAuthStandby(
        state: State.TransactionStarting,
        command: Packet?,
        response: Packet
    ): PaymentState {
        return when {
            // Responses of the pending command's type are appended and the state stays
            // TransactionStarting; others are dropped.
            command?.type != response.type -> state
            else -> State.TransactionStarting(
                state.device,
                state.activationId,
                state.request,
                state.responses + response.bytes,
                state.context,
            )
        }
    }

    private fun applyCancel(
        state: PaymentState,
        action: Action2.SetValidationFailed
    ): PaymentState {
        return when {
            state !is State.TransactionValidating -> state
            state.transaction.id == action.transactionId -> when {
                // For a matching transaction, isFinal picks TransactionFailedDetachedFromReader
                // over TransactionDeclined, both with the action's reason.
                state.isFinal -> State.TransactionFailedDetachedFromReader(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.transactionConfig,
                    action.reason,
                )

                else -> State.TransactionDeclined(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.transactionConfig,
                    action.reason,
                )
            }

            else -> state
        }
    }

    private fun finishPayment(state: PaymentState, command: Packet): PaymentState {
        // Any state other than TransactionInitializing throws.
        if (state !is State.TransactionInitializing) {
            throw UnexpectedCommandError(state, command)
        }
        // Here the status of the command decides. With status 0, a cancellation recorded during
        // initialization turns into TransactionCanceling once initialization succeeds; with none,
        // the transaction is initialized. Any other status gives TransactionInitializationFailed.
        return when (command.status) {
            0 -> when (val cancellation = state.cancellation) {
                null -> State.TransactionInitialized(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.reader,
                    state.context,
                )

                else -> State.TransactionCanceling(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    cancellation,
                    false,
                )
            }

            else -> State.TransactionInitializationFailed(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
            )
        }
    }

    private fun applyVerification(
        state: PaymentState,
        action: Action2.SetWaitingForAmount
    ): PaymentState {
        // SetWaitingForAmount starts from Configured or Ready. A state already switching is kept,
        // so repeated actions are absorbed.
        return when (state) {
            is State.Configured -> State.SwitchingToWaitingForAmount(
                state.device,
                state.info,
                state.activationId,
                action.amountId,
            )

            is State.Ready -> State.SwitchingToWaitingForAmount(
                state.device,
                state.info,
                state.activationId,
                action.amountId,
            )

            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state

            else -> rejectUnsupported(state, action)
        }
    }

    private fun processResult(state: PaymentState, response: Packet): PaymentState {
        return when {
            // A response with no identifier or with a nonzero status always ends in Disconnecting,
            // before the current state is looked at. Only after both checks pass does the state
            // pick the next step.
            !response.hasIdentifier || response.status != 0 -> State.Disconnecting

            // The four accepting states all converge on TransactionConfirmedByReader. The auth
            // code is merged into the transaction, the CVM result is read from the same response,
            // and the response list restarts with this single response.
            state is State.TransactionInitialized -> State.TransactionConfirmedByReader(
                state.device,
                state.info,
                state.activationId,
                state.transaction.updatedWith(response.readAuthCode()),
                state.reader,
                response.readCvmResult(),
                listOf(response.bytes),
                state.context,
            )

            state is State.TransactionMessageFromReader -> State.TransactionConfirmedByReader(
                state.device,
                state.info,
                state.activationId,
                state.transaction.updatedWith(response.readAuthCode()),
                state.reader,
                response.readCvmResult(),
                listOf(response.bytes),
                state.context,
            )

            state is State.PinEntrance -> State.TransactionConfirmedByReader(
                state.device,
                state.info,
                state.activationId,
                state.transaction.updatedWith(response.readAuthCode()),
                state.reader,
                response.readCvmResult(),
                listOf(response.bytes),
                state.context,
            )

            state is State.PinEntranceCanceledByReader -> State.TransactionConfirmedByReader(
                state.device,
                state.info,
                state.activationId,
                state.transaction.updatedWith(response.readAuthCode()),
                state.reader,
                response.readCvmResult(),
                listOf(response.bytes),
                state.context,
            )

            // TransactionCanceling comes back as the same state object whatever the response
            // carries, while every other accepted state moves on to TransactionConfirmedByReader.
            state is State.TransactionCanceling -> {
                state.transaction.updatedWith(response.readAuthCode())
                state
            }

            else -> throw UnexpectedCommandError(state, response)
        }
    }

    private fun applyApprovedMessage(
        state: PaymentState,
        action: Action2.ShowApprovedMessage
    ): PaymentState {
        return when {
            // Only TransactionAuthorized with a matching id moves on, carrying the receipt across.
            state !is State.TransactionAuthorized -> state
            state.transaction.id == action.transactionId -> State.ShowingApprovedMessage(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.details,
                action.message,
                receipt = state.receipt,
            )

            else -> state
        }
    }

    private fun applyRetry(
        state: State.TransactionAuthBatch,
        request: Packet?,
        blob: Packet
    ): PaymentState {
        // The request is not consulted. Each blob is appended to commands, and retry and recovery
        // carry over into the standby state.
        return State.TransactionAuthBatchStandby(
            state.device,
            state.info,
            state.activationId,
            state.transaction,
            state.transactionConfig,
            state.request,
            state.responses,
            state.commands + blob,
            state.retry,
            state.recovery,
        )
    }

    private fun applyGratuityErrorMessage(
        state: PaymentState,
        action: Action2.ShowGratuityErrorMessage
    ): PaymentState {
        // Accepted only from GratuityFailed with the same transaction id. Anything else goes to
        // rejectUnsupported, whereas the other Show reducers here return the state unchanged.
        if (state is State.GratuityFailed && state.transaction.id == action.transactionId) {
            return State.ShowingGratuityErrorMessage(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.amount,
                state.gratuity,
                state.gratuityLimit,
                action.message,
                action.content,
            )
        }
        return rejectUnsupported(state, action)
    }

    private fun applyTipAdjust(
        state: State.TransactionAuthBatchStandby,
        request: Packet?,
        blob: Packet
    ): PaymentState {
        // The state stays in standby with the blob appended to commands; the request is not
        // consulted.
        return State.TransactionAuthBatchStandby(
            state.device,
            state.info,
            state.activationId,
            state.transaction,
            state.transactionConfig,
            state.request,
            state.responses,
            state.commands + blob,
        )
    }

    private fun applyPartialApproval(
        state: PaymentState,
        action: Action2.ShowPaymentCanceledMessage
    ): PaymentState {
        return when {
            state !is State.TransactionDeclined -> state
            state.transaction.id == action.transactionId -> when {
                // When showCanceledMessage is false, the reducer goes straight to
                // PaymentCanceledMessageShown and the action's message is not used.
                state.showCanceledMessage -> State.ShowingPaymentCanceledMessage(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.reason,
                    action.message,
                )

                else -> State.PaymentCanceledMessageShown(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.reason,
                )
            }

            else -> state
        }
    }

    private fun applyChargeRecovery(
        state: State.TransactionAuthBatchWaiting,
        request: Packet?,
        blob: Packet
    ): PaymentState {
        return when {
            // A blob whose type does not match the request is queued on commands and the state
            // keeps waiting. A matching blob is added to responses and moves to
            // TransactionAuthBatch, which does not carry pendingCommand.
            request?.type != blob.type -> State.TransactionAuthBatchWaiting(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.request,
                state.responses,
                state.commands + blob,
                state.pendingCommand,
                state.retry,
                state.recovery,
            )

            else -> State.TransactionAuthBatch(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.request,
                state.responses + blob.bytes,
                state.commands,
                state.retry,
                state.recovery,
            )
        }
    }

    private fun applyCardSelection(
        state: PaymentState,
        action: Action2.ShowRemoveCardMessage
    ): PaymentState {
        return when {
            // The transaction id is compared with the one on the action's prompt, and the prompt
            // is carried into the new state.
            state is c0_2 &&
                    state.transaction.id == action.prompt.transactionId -> {
                State.ShowingRemoveCardMessage(
                    state.device,
                    state.info,
                    state.activationId,
                    state.transaction,
                    state.transactionConfig,
                    state.details,
                    action.prompt,
                )
            }

            else -> state
        }
    }

    private fun applyTerminalResult(
        state: PaymentState,
        blob: Packet
    ): PaymentState {
        // TransactionValidationRestart and TransactionAuthBatchDone both end in
        // TransactionTerminated with this blob as the only response; the batch path also passes
        // true. Validating and Validated states are kept, and any other state throws.
        return when (state) {
            is State.TransactionValidationRestart -> State.TransactionTerminated(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                listOf(blob.bytes),
            )

            is State.TransactionAuthBatchDone -> State.TransactionTerminated(
                state.device,
                state.info,
                state.activationId,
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

    private fun applyReceiptPrint(
        state: PaymentState,
        action: Action2.ShowThankYouMessage
    ): PaymentState {
        return when {
            // Only TransactionApproved with a matching id moves on to ShowingThankYouMessage.
            state !is State.TransactionApproved -> state
            state.transaction.id == action.transactionId -> State.ShowingThankYouMessage(
                state.device,
                state.info,
                state.activationId,
                state.transaction,
                state.transactionConfig,
                state.details,
                action.message,
            )

            else -> state
        }
    }
}
