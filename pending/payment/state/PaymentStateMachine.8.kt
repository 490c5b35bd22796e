package payment.state

import apdu.Packet
import card.reader.ReaderState
import timeout.TransportTimeoutController

/**
 * Reducer that maps each Action2 to its next ReaderState. The when in reduce is an expression with
 * no else branch, so the compiler makes it cover every Action2 subtype. Adding a new action type
 * breaks the build until a branch is added here. Each branch passes the current state and the
 * action unchanged to one handler, and the handler's result becomes the new state. Handler names
 * do not follow the action names, so trace the branch, not the name. The timeout controller and
 * the two command senders are only held here; reduce does not call them itself.
 */
public class PaymentStateMachine(
    private val logger: card.reader.logger.Logger,
    private val tag: String,
    private val timeoutController: TransportTimeoutController,
    private val sendCommand: CommandSender,
    private val sendCommandForResult: ReaderStateMachine.RunWithResultUseCase,
) : ReaderStateMachine {
    /** Routes an action to the handler for its type. */
    override fun reduce(state: ReaderState, action: Action2): ReaderState =
        when (action) {
            is Action2.Response -> reduceResponse(state, action)
            is Action2.Request -> onCommandDispatched(state, action)
            is Action2.Connect -> reduceAcknowledged(state, action)
            is Action2.TransportReady -> reduceDismissed(state, action)
            is Action2.CommandTimeout -> reduceAbort(state, action)
            is Action2.CommandNotSent -> reduceCancelRequest(state, action)
            is Action2.TransportDisconnected -> reduceReset(state, action)
            is Action2.InvalidTransport -> onTransactionFinished(state, action)
            is Action2.Disconnect -> reduceIgnore(state, action)

            is Action2.ConfigurationStart -> reduceStart(state, action)
            is Action2.ConfigurationBatch -> reduceSignatureRequired(state, action)
            is Action2.ConfigurationBatchResult -> reduceCompleted(state, action)
            is Action2.FinishConfigurationCommand -> onPaymentStarted(state, action)
            is Action2.ConfigurationFailed -> reduceConfigurationFailed(state, action)
            is Action2.ConfigurationDone -> reduceDeclined(state, action)
            is Action2.SetNotConfiguredState -> applyTransactionCancel(state, action)

            is Action2.UpdateDescriptorsBatch -> reduceFinish(state, action)
            is Action2.UpdateDescriptorsDone -> reduceRetryScheduled(state, action)
            is Action2.UpdateDescriptorsFailed -> reduceDisplay(state, action)

            is Action2.SetReady -> applyReceipt(state, action)
            is Action2.SetWaitingForAmount -> applyVerification(state, action)
            is Action2.StartTransaction -> onResultReceived(state, action)
            is Action2.TransactionApproved -> applyTransactionResult(state, action)

            is Action2.DescriptorFetcherBatch -> reduceApprove(state, action)
            is Action2.SetHasDescriptors -> applyTransactionStarted(state, action)
            is Action2.DescriptorFetcherFailed -> reduceSend(state, action)

            is Action2.RequestGratuity -> onTransactionAccepted(state, action)
            is Action2.ShowGratuityErrorMessage -> applyPinEntry(state, action)
            is Action2.CancelGratuity -> applyTransactionComplete(state, action)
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

            is Action2.TransactionAuthorizerFastContactLessRequest -> applyRetry(state, action)
            is Action2.TransactionAuthorizerFastContactlessAbort -> applyCardResult(state, action)
            is Action2.TransactionAuthorizerFcCompletedDetachedFromReader -> reduceAuthorizationResult(state, action)
            is Action2.TransactionAuthorizerFastContactlessFailed -> applyDeclined(state, action)
            is Action2.TransactionAuthorizerFailed -> applyAuthorizerFailed(state, action)
            is Action2.TransactionAuthorizerBatch -> onTransactionEnded(state, action)
            is Action2.TransactionAuthorizerBatchDone -> resetState(state, action)
            is Action2.TransactionAuthorizerRunCommand -> reduceRetry(state, action)

            is Action2.TransactionAuthorizerFastContactlessApproveOnHold -> applyFastContactlessApproveOnHold(state, action)
            is Action2.TransactionAuthorizerFastContactlessDeclinedOnHold -> applyFastContactlessDeclinedOnHold(state, action)
            is Action2.TransactionAuthorizerFastContactlessRestart -> reduceConfirmRequest(state, action)
            is Action2.GetCardStatus -> onTransactionAuthorized(state, action)
            is Action2.ShowRemoveCardMessage -> applyCardSelection(state, action)

            is Action2.SetTransactionValidated -> applyCardholderChoice(state, action)

            is Action2.TransactionValidationRestart -> reduceReaderEvent(state, action)
            is Action2.SetValidationFailed -> applyCancel(state, action)

            is Action2.TransactionRequireSignature -> reduceSignatureCaptured(state, action)

            is Action2.TransactionSignatureCollected -> reduceCardDataReceived(state, action)
            is Action2.TransactionSignatureFailed -> reduceRefund(state, action)
            is Action2.RemoveCard -> onTransactionRefunded(state, action)
            is Action2.ShowApprovedMessage -> applyReversal(state, action)
            is Action2.SetApprovedMessageShown -> applyTransactionCompleted(state, action)

            is Action2.ShowPaymentCanceledMessage -> applyPartialApproval(state, action)
            is Action2.ShowThankYouMessage -> applyReceiptPrint(state, action)
            is Action2.CompleteTransaction -> reduceReversal(state, action)
            is Action2.CancelTransaction -> applyAbort(state, action)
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
     * Thrown when an action arrives in a state that cannot handle it. It extends AssertionError,
     * so it is an Error rather than an Exception, and a catch of Exception will not stop it. The
     * state and action are plain constructor parameters, not properties, so they survive only as
     * their toString text in the message.
     */
    class UnsupportedActionError(
        state: ReaderState,
        action: Action2,
    ) : AssertionError("Action $action is not supported in state $state")

    /**
     * Thrown when a reader command arrives in a state that is not waiting for it. Like
     * UnsupportedActionError, it is an AssertionError, so handlers that catch only Exception let
     * it through. The packet and state appear only in the message; a caller cannot read them back
     * as fields.
     */
    class UnexpectedCommandError(
        state: ReaderState,
        command: Packet,
    ) : AssertionError("Command $command is not expected in state $state")
}
