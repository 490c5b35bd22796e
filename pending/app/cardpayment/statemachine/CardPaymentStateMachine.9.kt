package app.cardpayment.statemachine

import app.cardpayment.PaymentTransaction
import app.cardpayment.TransactionRequest
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.TerminalConfig
import app.cardreader.session.readersCache
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import app.amount.AmountTiming
import app.thread.Dispatcher
import apdu.Packet
import card.reader.AccessibilityMode
import card.reader.AccessibilityProvider
import card.reader.ContrastOption
import card.reader.Message2
import card.reader.ReaderEvent
import card.reader.ReaderState
import card.reader.TlvMessage
import card.reader.TlvMessage.TlvBuilder
import com.torlatro.sdk.feature.cardreader.payment.m0_2
import kotlinx.coroutines.CoroutineScope
import payment.state.ReaderStateMachine
import java.util.UUID

/**
 * State machine for the reader whose transitions are computed by reduce. scope is a factory, so a
 * scope is fetched each time it is invoked rather than fixed at construction. initialState is a
 * plain constructor parameter, not a property.
 */
class CardPaymentStateMachine(
    private val name: String,
    private val scope: () -> CoroutineScope,
    private val effectMapper: (AccessibilityMode) -> List<ContrastOption>,
    private val dispatcher: Dispatcher = Dispatcher.readersCache,
    private val socketController: SocketController,
    initialState: ReaderStateMachine.State = ReaderStateMachine.State.Initial
) : ReaderStateMachine, AccessibilityProvider {
    // Routes each action to its handler, which returns the next state.
    fun reduce(state: ReaderState, action: Action2): ReaderState {
        // Action2 is sealed and this when has no else branch, so an action added without a branch
        // here fails to compile. Each handler is picked only by the type test, not by any match
        // between the action and handler names.
        return when (action) {
            is Action2.ConnectAction -> state.ignoreAfterCompletion(action)
            is Action2.CommandNotSent -> state.applyCommandNotSent(action)
            is Action2.CommandTimeoutAction -> state.ignoreUnlessActive(action)
            is Action2.RequestAction -> state.sendIfConditionMet(action)
            is Action2.ResponseAction -> state.dispatchCommand(action)
            is Action2.TransportReadyAction -> state.resetState(action)
            is Action2.TransportDisconnectedAction -> state.resumeTransaction(action)
            is Action2.Disconnect -> state.reduceResetAction(action)
            is Action2.InvalidTransportAction -> state.reduceIdleAction(action)
            is Action2.ConfigurationFailed -> state.startProcessing(action)
            is Action2.ConfigurationDoneAction -> state.applyDecision(action)
            is Action2.SetNotConfiguredStateAction -> state.finalizeState(action)
            is Action2.ConfigurationStartAction -> state.applyTransactionMetadata(action)
            is Action2.ConfigurationBatchAction -> state.startAuthorization(action)
            is Action2.ConfigurationBatchResultAction -> state.advanceAuthorization(action)
            is Action2.FinishConfigurationAction -> state.reduceFinishAction(action)
            is Action2.UpdateDescriptorsBatchAction -> state.beginVerification(action)
            is Action2.UpdateDescriptorsDoneAction -> state.applyCardDetails(action)
            is Action2.UpdateDescriptorsFailedAction -> state.reprocessTransaction(action)
            is Action2.StartTransactionAction -> state.applyFinishAction(action)
            is Action2.TransactionApprovedAction -> state.applyTransactionResult(action)
            is Action2.DescriptorFetcherBatchAction -> state.applyPinResult(action)
            is Action2.DescriptorFetcherFailedAction -> state.reduceCommitAction(action)
            is Action2.SetHasDescriptorsAction -> state.applyAbort(action)
            is Action2.RequestGratuityAction -> state.applyGratuityRequest(action)
            is Action2.RequestInAppGratuity -> state.applyTransactionAccepted(action)
            is Action2.CancelGratuity -> state.applyConfirmResult(action)
            is Action2.FailGratuity -> state.reduceAckAction(action)
            is Action2.SetGratuityValue -> state.applyReversal(action)
            is Action2.ShowGratuityErrorMessage -> state.withTransactionCancelled(action)
            is Action2.FailInstallment -> state.reduceRollbackAction(action)
            is Action2.WaitForInstallment -> state.reduceTimeoutAction(action)
            is Action2.SelectInstallment -> state.applyRefundResult(action)
            is Action2.SetFinalAmount -> state.applyDeclined(action)
            is Action2.InitTransaction -> state.reduceRetryAction(action)
            is Action2.SelectExtApp -> state.applyConfirmed(action)
            is Action2.CompleteTransaction -> state.finishTransaction(action)
            is Action2.CancelTransaction -> state.onTransactionUpdated(action)
            is Action2.RequestAuth -> state.handleTransactionRequest(action)
            is Action2.RequestValidation -> state.applyTransactionCompleted(action)
            is Action2.InitTransactionFailed -> state.reduceConfirmAction(action)
            is Action2.ConfigureAccessibilityMode -> state.applyTransactionUpdate(action)
            is Action2.StartSelectingAccessibilityMode -> state.applyApplicationsChanged(action)
            is Action2.CancelAccessibilityModeConfiguration -> state.applyCancelAction(action)
            is Action2.TransactionAuthorizerBatch -> state.applyConfigUpdate(action)
            is Action2.TransactionAuthorizerBatchDone -> state.applyCompletion(action)
            is Action2.TransactionAuthorizerRunCommand -> state.advanceToCompleted(action)
            is Action2.TransactionAuthorizerFailed -> state.applyStartAction(action)
            is Action2.GetCardStatus -> state.reduceCompleteAction(action)
            is Action2.TransactionSignatureCollected -> state.applySignatureStep(action)
            is Action2.TransactionSignatureFailed -> state.applySignatureFailure(action)
            is Action2.TransactionRequireSignature -> state.applyPaymentDetails(action)
            is Action2.SetApprovedMessageShown -> state.applyCancellation(action)
            is Action2.SetTransactionValidated -> state.withTransactionSigned(action)
            is Action2.SetValidationFailed -> state.withPinEntered(action)
            is Action2.ShowPaymentCanceledMessage -> state.withTransactionCompleted(action)
            is Action2.ShowThankYouMessage -> state.applyTransactionAction(action)
            is Action2.TransactionValidationRestart -> state.applyCardConfirmation(action)
            is Action2.RemoveCard -> state.reduceCancelAction(action)
            is Action2.ShowApprovedMessage -> state.withCardDetected(action)
            is Action2.ShowRemoveCardMessage -> state.withPaymentStarted(action)
            is Action2.SetReady -> state.withCardholderResult(action)
            is Action2.StopTransaction -> state.applyEjectedAction(action)
            is Action2.SetWaitingForAmountAction -> state.withCancelRequest(action)
            is Action2.UpdateRunCommand -> state.reduceStartAction(action)
            is Action2.UpdateReconnect -> state.reduceDisconnectAction(action)
            is Action2.UpdateRebootTimeout -> state.abortOnError(action)
            is Action2.UpdateRestart -> state.reduceSettleAction(action)
            is Action2.UpdateSetBatch -> state.reduceSuspendAction(action)
            is Action2.UpdateSetFailed -> state.reduceHoldAction(action)
            is Action2.UpdateSetInProgress -> state.reduceRefreshAction(action)
            is Action2.UpdateSetRebooting -> state.reduceResumeAction(action)
            is Action2.UpdateTransaction -> state.reduceUpdateAction(action)
            is Action2.SetUpdating -> state.withErrorResult(action)
        }
    }

    /**
     * Extending AssertionError makes this an Error rather than an Exception, so a catch (e:
     * Exception) does not stop it. The message is built from the action's toString, which for most
     * actions is just a fixed name.
     */
    class UnsupportedActionError(state: ReaderState, action: Action2) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Also an Error, not an Exception, raised for an unexpected packet instead of an action. Its
     * text depends on the Packet's string form.
     */
    class UnexpectedCommandError(state: ReaderState, command: Packet) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * The private constructor lets only the classes nested in this body extend Action2. That keeps
     * the set of actions closed, so the when in reduce stays exhaustive.
     */
    sealed class Action2 private constructor() {
        /**
         * Like most actions, toString drops the carried data, here the message, so log or error
         * text shows only the action name.
         */
        class SetUpdating(val message: String) : Action2() {
            override fun toString(): String = "SetUpdating"
        }

        /**
         * transactionId is private, so only toString can read it. Handlers get the command but not
         * this id.
         */
        class TransactionAuthorizerRunCommand(private val transactionId: UUID, val command: TlvBuilder) : Action2() {
            override fun toString(): String {
                return "TransactionAuthorizerRunCommand[$transactionId]"
            }
        }

        class ConfigurationStartAction(val id: String, val config: TerminalConfig) : Action2() {
            override fun toString(): String = "ConfigurationStart"
        }

        /**
         * Actions that carry no data are objects, so each has one shared instance. Matching with
         * is or == gives the same result.
         */
        object TransportReadyAction : Action2() {
            override fun toString(): String = "TransportReady"
        }

        object InvalidTransportAction : Action2() {
            override fun toString(): String = "InvalidTransport"
        }

        class ConfigurationBatchAction(val messages: List<TlvMessage>, val id: String) : Action2() {
            override fun toString(): String {
                return "ConfigurationBatch"
            }
        }

        class ConfigurationBatchResultAction(val results: List<ByteArray>, val id: String) : Action2() {
            override fun toString(): String {
                return "ConfigurationBatchResult"
            }
        }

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

        class UpdateDescriptorsBatchAction(val id: String, val messages: List<TlvMessage>) : Action2() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDoneAction(val result: DescriptorUpdateResult) : Action2() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailedAction(val error: ConfigError, val id: String) : Action2() {
            /**
             * Unlike the other failure actions, this text includes the error. The id is still left
             * out.
             */
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        object Disconnect : Action2() {
            override fun toString(): String = "Disconnect"
        }

        class SetReady(val reason: String) : Action2() {
            override fun toString(): String = "SetReady"
        }

        class SetWaitingForAmountAction(val id: String) : Action2() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        class ConfigureAccessibilityMode(
            val transactionId: UUID,
            val mode: AccessibilityMode,
            val configuration: ContrastOption
        ) : Action2() {
            override fun toString(): String {
                return "ConfigureAccessibilityMode[$transactionId]"
            }
        }

        class CancelGratuity(val transactionId: UUID, val cause: m0_2) : Action2() {
            override fun toString(): String = "CancelGratuity[$transactionId]"
        }

        class TransactionApprovedAction(val transactionId: UUID, val request: TransactionRequest) : Action2() {
            override fun toString(): String = "TransactionApproved[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val cause: m0_2) : Action2() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        class RemoveCard(val cardId: UUID) : Action2() {
            override fun toString(): String = "RemoveCard[$cardId]"
        }

        class StartTransactionAction(val transaction: PaymentTransaction) : Action2() {
            /**
             * toString reads transaction.id through the transaction, while the other id-bearing
             * actions print an id they store directly.
             */
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class SetHasDescriptorsAction(val descriptors: List<ByteArray>) : Action2() {
            override fun toString(): String = "SetHasDescriptors"
        }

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
         * toString leaves out both packets, so the sent and received bytes never appear in text
         * built from this action.
         */
        class ResponseAction(val sent: Packet, val received: Packet) : Action2() {
            override fun toString(): String = "Response"
        }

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

        class DescriptorFetcherFailedAction(val cause: m0_2) : Action2() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }
    }
}
